// Stand-in for JDMK's com.sun.jdmk.comm.HtmlAdaptorServerMBean (Java Dynamic Management Kit, not on Maven Central).
package com.sun.jdmk.comm;

public interface HtmlAdaptorServerMBean {
	int getPort();
	boolean isActive();
	void start();
	void stop();
}
