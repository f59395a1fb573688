/*
 * Puts a ticket length check in front of a configured session-attributes service. init first runs
 * the parent module's init, then resolves the delegate by the name under PN_SESSION_ATTR_DELEGATE.
 * The inner service, built by createService, checks the ticket before passing setAttributes and
 * removeAttributes on to that delegate. terminate clears the delegate, so the service must not be
 * used after it.
 */
package mellano.uamsimpl.server.sessionctrl.attr;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionAttribute;
import mellano.uams.sessionctrl.UamsSessionAttributesService;
import mellano.uamsimpl.shared.utils.FieldLengthValidator;

public class CombinedSessionAttributesModule extends UamsSessionAttributesModule {

  public CombinedSessionAttributesModule() {}

  public static final String PN_SESSION_ATTR_DELEGATE = "session.attributes.delegate";

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {

    // The parent init runs first, so a parent configuration failure stops init before the delegate
    // is looked up.
    super.init(ctx,props);

    String name = props.getString(PN_SESSION_ATTR_DELEGATE, null);
    if (name == null) {
      throw new UamsConfigurationException("Not configured: " +
          PN_SESSION_ATTR_DELEGATE);
    }

    // A missing property raises UamsConfigurationException, but a name with no registered service
    // raises UamsOperationException.
    m_delegator = (UamsSessionAttributesService) (ctx.lookup(name));
    if (m_delegator == null) {
      throw new UamsOperationException("Session Attributes service not found: " +
          name);
    }
  }

  /**
   * Release resources
   */

  public void terminate() throws UamsOperationException {
    // The parent is terminated before the delegate reference is dropped.
    super.terminate();
    m_delegator = null;
  }

  /**
   * @see mellano.uamsimpl.server.sessionctrl.attr.UamsSessionAttributesModule#createService()
   */
  protected UamsService createService() {
    // The inner class reads the outer m_delegator on each call, so it sees the delegate that init
    // set.
    return new CombinedSessionAttributesImpl();
  }

  /**
   * Only setAttributes and removeAttributes are overridden here; other calls keep the behaviour of
   * SessAttrService.
   */
  protected class CombinedSessionAttributesImpl extends SessAttrService {

    protected CombinedSessionAttributesImpl() {}

    public void setAttributes(Object sessCtxt, String ticket, UamsSessionAttribute[] setAttr)
        throws UamsSecurityException, UamsIllegalArgumentException, UamsNotFoundException,
        UamsOperationException {
      // Check that the ticket string is not too large
      FieldLengthValidator.verifyStringParameter("ticket", ticket);

      // The delegate receives the caller's ticket unchanged; only its length has been checked.
      m_delegator.setAttributes(sessCtxt, ticket, setAttr);
    }

    /**
     * @see mellano.uams.sessionctrl.UamsSessionAttributesService#removeAttributes(java.lang.Object,
     *      java.lang.String, java.lang.String[])
     */
    public void removeAttributes(Object sessCtxt, String ticket, String[] attrNames)
        throws UamsSecurityException, UamsIllegalArgumentException, UamsNotFoundException,
        UamsOperationException {
      // Check that the ticket string is not too large
      FieldLengthValidator.verifyStringParameter("ticket", ticket);
      
      // A ticket rejected by the validator never reaches the delegate, so no attributes are
      // removed.
      m_delegator.removeAttributes(sessCtxt, ticket, attrNames);
    }
  }

  /**
   * Null until init succeeds and again after terminate.
   */
  protected UamsSessionAttributesService m_delegator = null;
}
