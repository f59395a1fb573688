/*
 * Feeds encoded requests straight to the server task classes and decodes their replies, with no
 * socket in between. boot sets up a server home on a free port and publishes the services. request
 * fills in the service index, service name and method id. viaJava and viaUams encode a request
 * with Java or UAMS object streams, run it through SerializedServiceRequest or
 * UamsSerializedServiceRequest, and read the reply with the matching input stream.
 */
package mellano.uamsimpl.server.standalone.tasks;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsSystem;
import mellano.uamscore.io.UamsObjectInputStream;
import mellano.uamscore.io.UamsObjectOutputStream;
import mellano.uamsimpl.client.comm.impl.RemoteAccessTest;
import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.impl.UamsLocalPropertiesManagerRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSystemPropertiesReaderRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server tasks' rules: a frame is a request in Java or UAMS serialization, served by the handler its class
 * was given (by name when the index is -1); lookup failures come back as UamsErrorResponse, service exceptions
 * as a failure response holding the exception, and an unreadable frame as UamsErrorResponse.
 */
public class WireRulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		RemoteAccessTest.serverHome(RemoteAccessTest.freePort());
		// Services are published so that the tasks can resolve their handlers by index or by name.
		UamsSystem.publishServices(null);
	}

	/**
	 * Sets the routing fields. The method id setter is on UamsAbstractRequest, hence the cast, so
	 * r must be of that type.
	 */
	static UamsGenericRequest request(UamsGenericRequest r, int method, int index, String name) {
		r.setServiceIndex(index);
		r.setServiceName(name);
		((mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest) r).setMethodId(method);
		return r;
	}

	static Object viaJava(UamsGenericRequest r) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(b);
		o.writeObject(r);
		o.close();
		// runOnArray takes the whole encoded request and returns the encoded reply.
		byte[] reply = new SerializedServiceRequest().runOnArray(b.toByteArray());
		return new ObjectInputStream(new ByteArrayInputStream(reply)).readObject();
	}

	static Object viaUams(UamsGenericRequest r) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		UamsObjectOutputStream o = new UamsObjectOutputStream(b);
		o.writeObject(r);
		o.close();
		byte[] reply = new UamsSerializedServiceRequest().runOnArray(b.toByteArray());
		return new UamsObjectInputStream(new ByteArrayInputStream(reply)).readObject();
	}

	@Test
	public void bothEncodingsReachTheService() throws Exception {
		int index = UamsSystem.getServiceIndex(null, "UamsSystemProperties");
		Object[] args = { null, "policy.account.lockout.count", "none" };
		// The UAMS encoding routes by index with no name, while the Java encoding below routes by
		// name with index -1. Both must give the response 3.
		UamsAbstractAppResponse r = (UamsAbstractAppResponse) viaUams(request(new UamsSystemPropertiesReaderRequest(args), 3, index, null));
		assertEquals("3", r.getResponse());
		r = (UamsAbstractAppResponse) viaJava(request(new UamsSystemPropertiesReaderRequest(args), 3, -1, "UamsSystemProperties"));
		assertEquals("3", r.getResponse());
	}

	@Test
	public void failuresComeBackAsResponses() throws Exception {
		Object[] args = { null, "k", null };
		// A lookup by an unknown service name comes back as a UamsErrorResponse rather than a
		// thrown exception.
		Object r = viaJava(request(new UamsSystemPropertiesReaderRequest(args), 3, -1, "NoSuchService"));
		assertTrue(String.valueOf(r), r instanceof UamsErrorResponse);
		int index = UamsSystem.getServiceIndex(null, "UamsLocalPropertiesManager");
		// When method 1 of the local properties manager fails on these arguments, the failure
		// arrives as a response with UAMS_FAILURE set and the UamsIllegalArgumentException as its
		// payload.
		UamsAbstractAppResponse f = (UamsAbstractAppResponse) viaJava(request(new UamsLocalPropertiesManagerRequest(args), 1, index, null));
		assertTrue(f.UAMS_FAILURE);
		assertTrue(String.valueOf(f.getResponse()), f.getResponse() instanceof UamsIllegalArgumentException);
		// Bytes that are not a serialized request also produce a UamsErrorResponse.
		r = new ObjectInputStream(new ByteArrayInputStream(new SerializedServiceRequest().runOnArray("junk".getBytes()))).readObject();
		assertTrue(String.valueOf(r), r instanceof UamsErrorResponse);
	}
}
