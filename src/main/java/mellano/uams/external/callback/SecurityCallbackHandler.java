/*
 * Exposes one configured SecurityCallback with its name, a long flags value, a per-activity flag
 * test, a login-input filter switch and an allowed list.
 */
package mellano.uams.external.callback;

import mellano.uamsx.external.callback.SecurityCallback;

/** A configured security callback and its settings. */
public interface SecurityCallbackHandler
{
public SecurityCallback getCallback();
public String getName();
public long getFlags();
public boolean getFlags(long activities);
public boolean getFilterLoginInputData();
public String[] getAllowedList();
}
