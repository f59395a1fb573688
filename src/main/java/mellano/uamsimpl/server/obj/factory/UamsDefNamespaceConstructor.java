package mellano.uamsimpl.server.obj.factory;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsNamespaceImpl;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.impl.UamsDefNamespaceUpdator;

/**
 * Default constructor of Namespace objects.
 */
public class UamsDefNamespaceConstructor implements UamsObjectConstructor {

    public UamsDefNamespaceConstructor() { }

    /** 
   * Creates an instance of Namespace object by <code> name </code> name/key
   * Namespace spec could include other than name attributes that should be initialized as well.
   * 
   * @param name String a name of new namespace.
   * @param spec UamsObjectSpec an object spec that contains other attributes of 
   *             Namespace object.
   * 
   * @return Object an instance of namespace object.
   */
  public UamsObject newObject(String name, UamsObjectSpec spec)
      throws UamsIllegalArgumentException, UamsException {
    // checks name
    if (name == null || name.trim().equals("")) {
      throw new UamsIllegalArgumentException("Illegal namespace name.");
    }

    UamsNamespaceImpl uamsNamespace = new UamsNamespaceImpl(name);
    if (spec instanceof UamsObjectHashtableSpec) {
      // Extracts additional namespace attributes.
      UamsDefNamespaceUpdator updator = new UamsDefNamespaceUpdator();
      updator.update(uamsNamespace, spec);
    }
    return uamsNamespace;
  } //end of newObject() method
} //end of UamsDefNamespaceConstructor class
