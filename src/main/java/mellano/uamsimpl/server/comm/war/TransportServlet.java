package mellano.uamsimpl.server.comm.war;

import mellano.uams.UamsException;
import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.utils.Tracer;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet which is used to receive messages from client stub and pass 
 * them to the module assemblies.
 * Every incoming message gets a response in return to it.
 */
public class TransportServlet extends GenericServlet {

    /**
     * Handle the client requests.
     * @param request the client request
     * @param response the server response
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void service (ServletRequest request, ServletResponse response) throws ServletException, IOException {
		
    	ObjectInputStream input = new ObjectInputStream (request.getInputStream()) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class c = super.resolveClass(desc);
				if (!CheckedObjectInputStream.isAllowedClass(c) && !UamsSerializable.class.isAssignableFrom(c))
					throw new InvalidClassException(desc.getName(), "class not allowed in request");
				return c;
			}
		};
		UamsGenericRequest genRequest = null;
		UamsGenericResponse uamsResponse = null;
		try {
			genRequest = (UamsGenericRequest)input.readObject();
			uamsResponse = genRequest.invokeServerRequestHandler();
		} catch (ClassNotFoundException e) {
			Tracer.TRACE (" ClassNotFoundException "+e);
			String msg = UamsException.getNestedMessage(null, e);
			System.out.println (msg);
			uamsResponse = new UamsErrorResponse (msg);
		} catch (Exception e) {
			String msg = UamsException.getNestedMessage(null, e);
			System.out.println (msg);
			uamsResponse = new UamsErrorResponse (msg);
		} finally {
			input.close();
		}

		
		ObjectOutputStream output = new ObjectOutputStream (response.getOutputStream());
		output.writeObject(uamsResponse);
		output.flush();
		output.close();
    	
    }
    
}
