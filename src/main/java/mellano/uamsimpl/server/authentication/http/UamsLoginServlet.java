/*
 * Turns an HTTP GET into one authentication call and reports the outcome. Request parameters with
 * known names become the user name, password, target and request flags. A new password becomes a
 * credential, and every other parameter is collected into a Hashtable that is passed on as the
 * call's input data. The resulting context's status, user status, profile, exception message and
 * ticket are written both as response headers and as plain-text lines in the body.
 */
package mellano.uamsimpl.server.authentication.http;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UamsLoginServlet extends HttpServlet{



  public void doGet(
    HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    String      username = "";
    String      password = "";
    String      target = null;
    long        req_flags = 0L;
    UamsCredential new_pass = null;
    Object      in_data = null;
    PrintWriter out = response.getWriter();

    // Each name is read with getParameter, so only the first value of a repeated parameter counts.
    // Parameters that are absent keep their initial values: empty user name and password, null
    // target, flags 0.
    Enumeration names = request.getParameterNames();
    while(names.hasMoreElements()) {
      String name = (String)names.nextElement();
      String tmp = request.getParameter(name);
      if(name.equals("username"))
        username = tmp;
      else if(name.equals("password"))
        password = tmp;
      else if(name.equals("new_password"))
        //New password is a special one - put it separately as a UamsPasswordCredential ..
        new_pass = new UamsPasswordCredential (tmp);
      else if(name.equals("target"))
        target = tmp;
      else if(name.equals("req_flags"))
        req_flags = Long.parseLong(tmp);
      else {
        // The table is created only when an unrecognised parameter appears, so in_data stays null
        // when there are none.
        if(in_data == null)
          in_data = new Hashtable();
        ((Hashtable)in_data).put(name, tmp);
      }
    }

    //Put new password into "in_data"
    if (new_pass != null) {
      // in_data ends up null, the bare new credential, or a Hashtable holding it under
      // new_credential; the simplified authentication service accepts the last two shapes.
      if (in_data != null)
        ((Hashtable)in_data).put("new_credential",new_pass);
      else
        //Just new password stand-alone...
        in_data = new_pass;
    }

    UamsAuthenticationService as = UamsAuthentication.getAuthenticationService(null);
    UamsAuthenticationContext ac = as.authenticate(null, username,
          new UamsPasswordCredential(password), target, req_flags, 0L, in_data);
    int status = ac.getStatus();
    StringBuffer sb = new StringBuffer();
    String uams_exp = "";
    String ticket = "";
    // Ticket and profile are read only for status 1. Each profile entry becomes key=value;, so
    // {a=1, b=2} gives a=1;b=2; in the Hashtable's enumeration order.
    if(status == 1) {
      ticket = ac.getTicket();
      // get the profile: UamsProperties, or the Hashtable of a login SP's profile
      Hashtable uamsProp = (Hashtable)ac.getOutData();
      Enumeration keys = null;
      if (uamsProp != null) {
        keys =  uamsProp.keys();

        String key   = null;
        String value = null;

        while (keys.hasMoreElements()) {
          key   = (String) keys.nextElement();
          value = uamsProp.get(key).toString();
          sb.append(key).append("=").append(value).append(";");
        }
      }
    }
    else if(ac.getOutData() instanceof UamsException)
      uams_exp = ((UamsException)ac.getOutData()).getMessage();
    String props = sb.toString();
    if(props == null)
      props = "";
    response.setContentType("text/plain");
    response.addIntHeader("uams-status", status);
    response.addHeader("uams-userstatus", Long.toString(ac.getUserStatus()));
    response.addHeader("uams-profile", props);
    response.addHeader("uams-exception", uams_exp);
    response.addHeader("uams-ticket", ticket);
    out.println("uams-status: " + status);
    out.println("uams-ticket: " + ticket);
    out.println("uams-userstatus: " + Long.toString(ac.getUserStatus()));
    out.println("uams-props: "  + props);
    out.println("uams-exeption: " + uams_exp);
  }

}
