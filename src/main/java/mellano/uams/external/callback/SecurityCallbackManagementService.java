/*
 * Looks up handlers all at once, by a single name, or by an array of names, where the last form
 * returns an array.
 */
package mellano.uams.external.callback;

import mellano.uams.UamsService;

/** Finds the configured security callback handlers. */
public interface SecurityCallbackManagementService extends UamsService
{
public SecurityCallbackHandler[] getHandlers();
public SecurityCallbackHandler getHandler(String name);
public SecurityCallbackHandler[] getHandlers(String[] names);
}
