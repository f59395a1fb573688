package mellano.uamsimpl.shared.utils;

/**
 * All overloads end in empty bodies, so nothing is ever printed.
 */
public class Tracer {

	public final static String TRACE_HEADER = ">>>UAMS>>> ";
	
	/**
	 * Traces under the class name of the given source object.
	 */
	public static void TRACE(Object source, String method, Object obj) {
		// A null source throws NullPointerException here, before the no-op.
		TRACE(source.getClass().getName(), method, obj);
	}
	
	// Tracing is disabled
	public static void TRACE(String className, String method, Object obj) {
	}
	
	// Tracing is disabled
	public static void TRACE(String msg) {
	}

}
