package mellano.uamsimpl.crypto;

import mellano.uams.UamsSystem;

import java.security.Provider;
import java.security.Security;
import java.util.StringTokenizer;

/**
 * Initializes the crypto system when loaded: installs the JCE providers listed (class names,
 * comma separated) in the "crypto.system.providers" property, unless already installed.
 */
public class CryptoSystem
{
	public static final String PN_PROVIDERS = "crypto.system.providers";

	static
	{
		StringTokenizer st = new StringTokenizer(UamsSystem.getProperty(PN_PROVIDERS, ""), ", ");
		while (st.hasMoreTokens())
		{
			String cn = st.nextToken();
			try
			{
				Provider p = (Provider)Class.forName(cn).newInstance();
				if (Security.getProvider(p.getName()) == null)
					Security.addProvider(p);
			}
			catch (Exception e)
			{
				throw new ExceptionInInitializerError("crypto provider " + cn + ": " + e);
			}
		}
	}
}
