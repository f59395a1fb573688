// Stand-in for WebSphere's JNDI client factory (com.ibm.websphere.naming.WsnInitialContextFactory).
// WebSphere's naming server cannot run here: like the WebLogic stand-in it serves the one in-process
// naming tree, where the host's part (a driver) binds what the server would deploy.
package com.ibm.websphere.naming;

import weblogic.jndi.WLInitialContextFactory;

public class WsnInitialContextFactory extends WLInitialContextFactory {
}
