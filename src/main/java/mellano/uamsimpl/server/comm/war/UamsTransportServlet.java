package mellano.uamsimpl.server.comm.war;

import mellano.uams.UamsException;
import mellano.uamscore.io.UamsObjectInputStream;
import mellano.uamscore.io.UamsObjectOutputStream;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.utils.Tracer;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet which is used to receive messages from client stub and pass 
 * them to the module assemblies.
 * Every incoming message gets a response in return to it.
 */
public class UamsTransportServlet extends GenericServlet {

    /**
     * Handle the client requests.
     * @param request the client request
     * @param response the server response
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void service (ServletRequest request, ServletResponse response) throws ServletException, IOException {
    	
    	UamsObjectInputStream input = new UamsObjectInputStream (request.getInputStream());
		UamsGenericRequest genRequest = null;
		UamsGenericResponse uamsResponse = null;
		try {
			genRequest = (UamsGenericRequest)input.readObject();
			uamsResponse = genRequest.invokeServerRequestHandler();
		} catch (IOException e) {
			Tracer.TRACE (" IOException "+e);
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

		
		UamsObjectOutputStream output = new UamsObjectOutputStream (response.getOutputStream());
		output.writeObject(uamsResponse);
		output.flush();
		output.close();
    	
    }
    
}
