package mellano.uamsimpl.client.manager.http;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.login.UamsLoginSP;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server side of HTTPUamsManager: runs the request named by the UamsRequest header (add, del, get,
 * set, enum) for the UamsObjType (user, role) on the body's object, through the UamsManager of this
 * JVM in a session of the UamsTicket holder; a ticket that the login SP (UamsLoginSP) does not hold
 * valid is refused with FAIL_STATUS. The result status goes into the UamsStatus header
 * (HTTPUamsManager's *_STATUS codes), a failure's text into UamsErrMessage; get and enum write the
 * result object as the body.
 */
public class UamsObjectManagerServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String op = request.getHeader("UamsRequest");
		boolean user = "user".equals(request.getHeader("UamsObjType"));
		String filter = request.getHeader("UamsGetFilter");
		int max = request.getIntHeader("UamsGetMax");
		Object result = null;
		int status = HTTPUamsManager.SUCCESS_STATUS;
		String msg = null;
		try {
			String ticket = request.getHeader("UamsTicket");
			if (ticket == null || !((UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP")).isValidTicket(ticket))
				throw new SecurityException("ticket not valid: " + ticket);
			UamsObject obj = (UamsObject) new CheckedObjectInputStream(request.getInputStream()).readObject();
			UamsManager manager = UamsSystem.getUamsManager();
			Object session = manager.openUamsSession(new UamsPrincipalImpl(ticket));
			try {
				if ("add".equals(op)) {
					if (user) manager.addUser(session, (UamsUser) obj); else manager.addRole(session, (UamsRole) obj);
				} else if ("del".equals(op)) {
					if (user) manager.removeUser(session, obj.getName()); else manager.removeRole(session, obj.getName());
				} else if ("get".equals(op)) {
					result = user ? (Object) manager.getUser(session, obj.getName()) : manager.getRole(session, obj.getName());
				} else if ("set".equals(op)) {
					if (user) manager.setUser(session, (UamsUser) obj); else manager.setRole(session, (UamsRole) obj);
				} else if ("enum".equals(op)) {
					UamsEnumeration e = user ? manager.getUsers(session, filter, max < 0 ? 0 : max)
						: manager.getRoles(session, filter, max < 0 ? 0 : max);
					result = new UamsSerializableEnumeration(e);
				} else {
					status = HTTPUamsManager.FAIL_STATUS;
					msg = "unknown request: " + op;
				}
			} finally {
				manager.closeUamsSession(session);
			}
		} catch (UamsNotFoundException e) {
			status = HTTPUamsManager.NOT_FOUND_STATUS;
			msg = e.getMessage();
		} catch (UamsDuplicationException e) {
			status = HTTPUamsManager.DUPLICATION_STATUS;
			msg = e.getMessage();
		} catch (UamsVerificationException e) {
			status = HTTPUamsManager.NOT_VERIFIED_STATUS;
			msg = e.getMessage();
		} catch (UamsException e) {
			status = HTTPUamsManager.UAMS_FAIL_STATUS;
			msg = UamsException.getNestedMessage(e);
		} catch (Exception e) {
			status = HTTPUamsManager.FAIL_STATUS;
			msg = e.toString();
		}
		response.setIntHeader("UamsStatus", status);
		if (msg != null)
			response.setHeader("UamsErrMessage", msg.replaceAll("[\\r\\n]+", " "));
		if (result != null) {
			ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
			out.writeObject(result);
			out.flush();
		}
	}
}
