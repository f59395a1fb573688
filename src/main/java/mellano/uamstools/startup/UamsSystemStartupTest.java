/*
 * Tries UAMS startup by looking up the UamsDirectLogin service; "Success" prints only when that
 * lookup returns without throwing.
 */
package mellano.uamstools.startup;

import mellano.uams.UamsSystem;

public class UamsSystemStartupTest {
	public static void main (String args[]) throws Exception {
		System.out.println("Starting...");
		UamsSystem.getService(null,"UamsDirectLogin");
		System.out.println("Success");
	}
}
