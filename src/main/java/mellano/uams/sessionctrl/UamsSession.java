/*
 * Declares a user session that is also a role player, property owner and expirable object, can be
 * serialized and cloned, and tracks idle and start times and flags.
 */
package mellano.uams.sessionctrl;

import mellano.uams.UamsExpirable;
import mellano.uams.UamsObject;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsRolePlayer;

import java.io.Serializable;

/** A user's session: owner, timeouts, flags and properties. */
public interface UamsSession extends UamsObject, UamsRolePlayer, UamsPropertiesOwner, UamsExpirable, Serializable, Cloneable
{
public String getUserName();
public long getIdleTime();
public long getIdleTimeout();
public void resetIdleTime();
public long getStartTime();
/**
 * Flags are passed as long values: setFlags, clearFlags and getFlags each take one, and
 * flagsToLong returns them all as one long.
 */
public void setFlags(long flags);
public void clearFlags(long flags);
public boolean getFlags(long flags);
public boolean getUpdatedFlags(long flags);
public long flagsToLong();
public boolean isInRole(java.security.Principal role);
}
