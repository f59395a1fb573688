package mellano.uams;

import java.security.Principal;

/** A UAMS role: a named group of users and roles with properties. */
public interface UamsRole extends Principal, UamsObject, UamsRolePlayer, UamsPropertiesOwner {
}
