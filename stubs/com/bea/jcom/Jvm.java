// Stand-in for BEA jCOM's com.bea.jcom.Jvm: register names this JVM to the COM bridge; no bridge here, the name is only checked.
package com.bea.jcom;

import java.io.IOException;

public class Jvm {
	public static void register(String jvmName) throws IOException {
		if (jvmName == null || jvmName.length() == 0)
			throw new IOException("No JVM name");
	}
}
