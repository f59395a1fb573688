/*
 * Runs one request the same way as the plain serialized task, but reads and writes through
 * UamsObjectInputStream and UamsObjectOutputStream: the request bytes become a UamsGenericRequest,
 * its server handler is invoked, and the response, or a UamsErrorResponse built from any
 * Throwable, is serialized into the returned array.
 */
package mellano.uamsimpl.server.standalone.tasks;

import mellano.uams.UamsException;
import mellano.uamscore.io.UamsObjectInputStream;
import mellano.uamscore.io.UamsObjectOutputStream;
import mellano.uamsimpl.server.standalone.Task;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * This simple task assumes that the incoming array is a java-serialized
 * <code>UamsGenericRequest</code>: it reads it, deserializes, invokes method
 * <code>invokeServerRequestHandler</code> and returns result to the client.
 * Using improved object input/output stream
 * 
 *  
 */
public class UamsSerializedServiceRequest extends Task {

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uamsimpl.server.standalone.Task#isRunOnBufferImplemented()
     */
    protected boolean isRunOnBufferImplemented() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uamsimpl.server.standalone.Task#runOnArray(byte[])
     */
    protected byte[] runOnArray(byte[] array) throws Exception {
        UamsGenericRequest genRequest = null;
        UamsGenericResponse uamsResponse = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Created outside the try so the catch branch can write the error response into the same
        // byte buffer.
        UamsObjectOutputStream output = new UamsObjectOutputStream(baos);
        try {
            UamsObjectInputStream input = new UamsObjectInputStream(bais);
            genRequest = (UamsGenericRequest) input.readObject();
            uamsResponse = genRequest.invokeServerRequestHandler();
            output.writeObject(uamsResponse);
            output.flush();
            output.close();
        }
        catch (Throwable th) {
            String msg = UamsException.getNestedMessage(null, th);
            System.out.println(msg);
            uamsResponse = new UamsErrorResponse(msg);
            output.writeObject(uamsResponse);
            output.flush();
            output.close();
        }
        return baos.toByteArray();
    }

}
