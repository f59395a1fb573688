/*
 * Starts a JMX agent that exposes UAMS administration over an HTML adaptor. It creates an MBean
 * server and registers the adaptor. It then registers a UamsServer MBean, whose registration
 * starts UAMS, and one ModuleContextAdmin MBean for each module context returned by the
 * UamsAdminManager service. The adaptor is started only after all of these are registered, and a
 * failed registration returns early without starting it.
 */
package mellano.uamsimpl.tools.admin.mm.jmx;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.module.UamsModuleContext;

import com.sun.jdmk.comm.HtmlAdaptorServer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * JMX administration server for the UAMS module contexts
 * 
 */
public class AdminServer {
  
  public static void main(String[] args) 
    throws Exception {

    // Create an MBeanServer.
    //
    System.out.println("\n\tCREATE the MBeanServer.");
    MBeanServer server = MBeanServerFactory.createMBeanServer("UAMS Module");

    // Register a UAMS HTML Adaptor.
    //
    System.out.println("\n\tCREATE, REGISTER and START a new HTML adaptor:");
    HtmlAdaptorServer html = new HtmlAdaptorServer();
    ObjectName html_name = null;
    try {
      html_name = new ObjectName("Adaptor:name=html,port=8082");
      System.out.println("\tOBJECT NAME           = " + html_name);
      server.registerMBean(html, html_name);
    } catch(Exception e) {
      System.out.println("\t!!! Could not create the HTML adaptor !!!");
      e.printStackTrace();
      return;
    }

    // Register and start a UAMS Server.
    //
    System.out.println("\n\tCREATE, REGISTER and START a new UAMS server:");
    UamsServer uams_server = new UamsServer();
    ObjectName uams_server_name = null;
    try {
      uams_server_name = new ObjectName("Uams Server:name=server");
      System.out.println("\tOBJECT NAME           = " + uams_server_name + "\n");
      // Registration runs UamsServer.preRegister, which creates a credential and starts UAMS, so
      // this step must come before the service lookup below.
      server.registerMBean(uams_server, uams_server_name);
    } catch(Exception e) {
      System.out.println("\t!!! Could not create the UAMS server !!!");
      e.printStackTrace();
      return;
    }
 
    // Register all UAMS Module Contexts.
    //
    
    System.out.println("\n\tCREATE, REGISTER and START UAMS Modules:");
    UamsObjectManager m_man = (UamsObjectManager) UamsSystem.getService(null, "UamsAdminManager");
    UamsEnumeration objs = m_man.getObjects(null, null, Long.MAX_VALUE);
    int i = 1;
    while (objs.hasMore()) {
      UamsModuleContext context = (UamsModuleContext) objs.next();
      ModuleContextAdmin mb = new ModuleContextAdmin(context);
      ObjectName mb_name = null;
      try {
        // ModuleContextAdmin.preRegister reads the "name" key and rejects a value that differs
        // from the context's name.
        mb_name = new ObjectName("UAMS Module:name=" + context.getName());
        System.out.println("\tOBJECT " + i++ + " NAME           = " + mb_name);
        server.registerMBean(mb, mb_name);
      } catch(Exception e) {
        System.out.println("\t!!! Could not create the ModuleContextAdmin !!!");
        e.printStackTrace();
        // One failure ends main, so the contexts already registered stay registered but the
        // adaptor is never started.
        return;
      }
    }
    //
    // Start the HTML adaptor.
    //
    System.out.println("\n\tUAMS Modules Loaded.");
    html.start();
  }

}
