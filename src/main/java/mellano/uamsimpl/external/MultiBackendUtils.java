package mellano.uamsimpl.external;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.log.UamsLog;
import mellano.uams.login.UamsLoginInputData;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.SecurityLoginInputData;

import java.util.Hashtable;
import java.util.Map;

/**
 * Helpers shared by the multi-backend login steps and services.
 */
public class MultiBackendUtils
{
    public static final String DUMMY_TOKEN_PREFIX = "DummyNativeToken";

    /**
     * Converts UAMS login input for a backend. On the first call the input's indata and hosts are
     * added to the accumulated data; the backend gets a copy of the accumulated data, only the keys
     * of the allowed list when filtering is on.
     */
    public static SecurityLoginInputData convertLoginData(String ticket, UamsLoginInputData data,
        Hashtable accumData, boolean filter, String[] allowedList)
    {
        if (accumData.isEmpty())
        {
            if (data.getIndata() != null)
                accumData.putAll(data.getIndata());
            if (data.getClientHost() != null)
                accumData.put("client.host", data.getClientHost());
            if (data.getAccessPointHost() != null)
                accumData.put("access.point.host", data.getAccessPointHost());
        }
        Hashtable props = new Hashtable();
        if (!filter)
            props.putAll(accumData);
        else if (allowedList != null)
        {
            for (int i = 0; i < allowedList.length; i++)
            {
                Object value = accumData.get(allowedList[i]);
                if (value != null)
                    props.put(allowedList[i], value);
            }
        }
        char[] password = null;
        UamsCredential cred = data.getCredential();
        if (cred instanceof UamsPasswordCredential && ((UamsPasswordCredential)cred).getPassword() != null)
            password = ((UamsPasswordCredential)cred).getPassword().toCharArray();
        return new SecurityLoginInputData(data.getName(), password, ticket, props);
    }

    /**
     * The token kept for a backend that logged in without issuing one.
     */
    public static String createDummyToken(String name)
    {
        return DUMMY_TOKEN_PREFIX + name;
    }

    /**
     * Logs the native tokens out of their backends, except dummy tokens and the master's token when
     * it came in with a token login.
     */
    public static void cleanTokens(Map tokens, SecurityCallbackHandler[] handlers, String master,
        Boolean tokenLogin)
    {
        if (tokens == null || handlers == null)
            return;
        for (int i = 0; i < handlers.length; i++)
        {
            if (handlers[i] == null)
                continue;
            String name = handlers[i].getName();
            String token = (String)tokens.get(name);
            if (token == null)
                continue;
            if (tokenLogin != null && tokenLogin.booleanValue() && name.equals(master))
                continue;
            if (token.startsWith(DUMMY_TOKEN_PREFIX))
                continue;
            try
            {
                SecurityCallback callback = handlers[i].getCallback();
                boolean done = callback.logout(token);
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Callback " + name + ": logout of native token: " + done);
            }
            catch (Exception e)
            {
                DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE, "Callback " + name + ": logout of native token failed: " + e);
            }
        }
    }
}
