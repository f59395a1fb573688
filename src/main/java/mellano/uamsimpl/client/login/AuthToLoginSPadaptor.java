/*
 * Adapts a UamsLoginSP to the UamsAuthenticationService interface. init finds the login service by
 * the configured name, records the local host name and reads the correction flag; authenticate
 * then packs its arguments into LoginInputData, calls the login service and converts the returned
 * login context into an AuthContext. A multi-step login is carried by passing the previous
 * AuthContext back in: its out data holds the previous login response, and the login context is
 * taken from that response.
 */
package mellano.uamsimpl.client.login;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.AuthContext;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Exposes a configured {@link UamsLoginSP} as a {@link UamsAuthenticationService}.
 */
public class AuthToLoginSPadaptor extends UamsAbstractModule {

    /**
     * Configuration key that switches on the conversion of some "continue" results into failures;
     * it is read in init.
     */
    public static final String PN_APPLY_CORRECTION_FOR_CONT_NEED =  "cont_needed.to.reject.conversion" ;

    /**
     * Used when the key above is not configured.
     */
    protected boolean DEFAULT_APPLY_CORRECTION_FOR_CONT_NEED =  true ;

    protected String    localHost ;
    protected UamsLoginSP loginSP = null ;
    /**
     * Created during field initialization, before init runs, so getService returns an instance
     * even before init.
     */
    protected UamsService service = createService () ;
    protected boolean applyContNeededCorrection ;

    public UamsModuleDescriptor   introduce()
    {
        return (  null )  ;
    }


    public void                   init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        // The name of the login service is required; if it is not configured, init fails before
        // any lookup.
        String loginSPName = props.getString("loginsp.service", null);
        if (loginSPName == null)
            throw new UamsConfigurationException("not configured: loginsp.service");
        // The cast requires the looked-up service to implement UamsLoginSP; another type causes a
        // ClassCastException.
        loginSP = (UamsLoginSP) ctx.lookup(loginSPName);
        if (loginSP == null)
            throw new UamsOperationException("LoginSP service not found: " + loginSPName);

        try
        {
            // Resolved once and reused for every authenticate call; if the name cannot be
            // resolved, init fails.
            localHost =  InetAddress.getLocalHost().getHostName() ;
        }
        catch  (   Exception  ex  )
        {
            String   msg =  UamsException.getNestedMessage(  "failed: " , ex   ) ;
            System.out.println(  msg    ) ;
            throw ( new UamsOperationException(  msg   )    ) ;
        }

        applyContNeededCorrection = props.getBoolean(PN_APPLY_CORRECTION_FOR_CONT_NEED,  DEFAULT_APPLY_CORRECTION_FOR_CONT_NEED);
    }

    public void                   terminate() throws UamsOperationException
    {
        // After terminate, getService returns null and authenticate can no longer reach a login
        // service.
        loginSP = null;
        service = null ;
    }

    public UamsService            getService()
    {
        return ( service ) ;
    }

    protected  UamsService        createService()
    {
        return (  new AuthToLoginSPservice ()   ) ;
    }


    protected class  AuthToLoginSPservice  implements UamsAuthenticationService {

        public UamsAuthenticationContext  authenticate(  UamsAuthenticationContext ctx,
                                                         String                    name,
                                                         UamsCredential            cred,
                                                         String                    target_name,
                                                         long                      req_flags,
                                                         long                      req_time,
                                                         Object                    in_data
                                                     )
        {
            int     status =  -1 ;
            long    uStatus =  -1 ;
            String  ticket =  null ;
            Object  outObject =  null ;


            Hashtable  props =  null ;
            // A null in_data leaves props null. A Hashtable is passed on as it is, and a
            // credential is wrapped under the key "new_credential". Any other type throws an
            // Error.
            if  (  in_data  !=  null  )
            {
                if  ( in_data  instanceof Hashtable  )
                    props =  (  Hashtable   )  in_data   ;
                else
                if  ( in_data  instanceof UamsCredential)
                {
                    props =  new Hashtable( 1 ) ;
                    props.put(  "new_credential", in_data  ) ;
                }
                else
                {
                    System.out.println(  "unexpected in_data class: " + in_data.getClass().getName()    ) ;
                    throw(  new Error(  "unexpected in_data class: " + in_data.getClass().getName()   )   ) ;
                }
            }

            // The local host name fills both host arguments.
            LoginInputData  lid =  new LoginInputData ( name,
              cred,
              target_name,
              req_flags,
              localHost,
              localHost,
              props
            ) ;

            // Requires that a non-null ctx has a UamsLoginSPResponse as its out data; case 2 below
            // stores exactly that, so a continuation call can pass the returned context straight
            // back in.
            UamsLoginContext   lCtx =  ctx == null  ?  null  :  (  (UamsLoginSPResponse)ctx.getOutData()    ).getLoginCtx() ;

            UamsLoginSPResponse  spResp =  loginSP.login(  lCtx,  lid   ) ;

            // User status is copied for every outcome, not only for success.
            uStatus =  spResp.getLoginCtx().getUserStatus() ;

            switch  (  spResp.getLoginCtx().getStatus()  )
            {
                // Success: the profile becomes the out data and the ticket is passed on.
                case   1 :
                {
                    status =  1;
                    outObject =  spResp.getLoginCtx().getProfile() ;
                    ticket =   spResp.getLoginCtx().getTicket() ;
                    break ;
                }
                case   2 :
                {
                    // optionally turn a "continue" carrying the 0x200 user status flag into a failure
                    status =   applyContNeededCorrection &&   (  uStatus  &  0x200L  )  !=  0  ?   4 : 2 ;
                    outObject =  spResp ;
                    break ;
                }
                case   3 :
                {
                    status =   3 ;
                    break ;
                }
                case   4 :
                {
                    status =   4 ;
                    break ;
                }
                // Any other login status leaves status at -1 with no ticket or out data.
                default :
                {
                    ;
                }
            }

            return  (  UamsAuthenticationContext )   new  AuthContext(  status,
              uStatus,
              ticket,
              outObject
                                                                     )   ;
        }
    }

}
