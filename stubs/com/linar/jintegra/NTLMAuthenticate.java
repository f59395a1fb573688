// Stand-in for J-Integra's com.linar.jintegra.NTLMAuthenticate (NTLM check against a Windows domain
// controller); it checks against the domain controllers registered with the jCOM stand-in
// (com.bea.jcom.NTLMAuthenticate.addDomainController).
package com.linar.jintegra;

import java.io.IOException;

public class NTLMAuthenticate {
	public static void validate(String host, String domain, String user, String password) throws IOException, SecurityException {
		com.bea.jcom.NTLMAuthenticate.validate(host, domain, user, password);
	}
}
