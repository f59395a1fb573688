/*
 * Runs one request given as Java-serialized bytes: runOnArray deserializes a UamsGenericRequest
 * through a class-filtering ObjectInputStream, calls its server handler, and serializes the
 * response back to bytes. A failure at any of these steps is turned into a serialized
 * UamsErrorResponse carrying the nested message, so in the usual case the caller receives response
 * bytes instead of an exception.
 */
package mellano.uamsimpl.server.standalone.tasks;

import mellano.uams.UamsException;
import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.server.standalone.Task;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * This simple task assumes that the incoming array is a java-serialized
 * <code>UamsGenericRequest</code>: it reads it, deserializes, invokes method
 * <code>invokeServerRequestHandler</code> and returns result to the client.
 * 
 *  
 */
public class SerializedServiceRequest extends Task {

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
        // The output stream is built before the try block so that the catch branch can write the
        // error response into the same buffer.
        ObjectOutputStream output = new ObjectOutputStream(baos);
        try {
            ObjectInputStream input = new ObjectInputStream(bais) {
                protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    Class c = super.resolveClass(desc);
                    // Each class named in the stream is resolved, then rejected unless
                    // CheckedObjectInputStream allows it or it implements UamsSerializable; the
                    // InvalidClassException lands in the catch below and becomes an error
                    // response.
                    if (!CheckedObjectInputStream.isAllowedClass(c) && !UamsSerializable.class.isAssignableFrom(c)) {
                        throw new InvalidClassException(desc.getName(),
                                "class not allowed in request");
                    }
                    return c;
                }
            };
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
