package mellano.uams;

/**
 * Unexceptional UAMS exception.
 * 
 * UamsNotImplementedException denotes an exception thrown by UAMS API or SPI calls, when 
 * an object, object method, or object property is requested during the call 
 * that is not implemented by the runtime. At runtime, this object is thrown
 * only because the runtime is compatible with the API, but the vendor has 
 * not implemented an object, method or property.
 * Use of the exception is application specific.
 *
 */
public class UamsNotImplementedException extends UamsException {

	/**
	 * Creates new UamsNotImplementedException.
	 */
    public UamsNotImplementedException(){
        
    }

	/**
	 * Creates new UamsNotImplementedException and prints its stack trace to System.err.
	 * @param msg the message describing the exception.
	 */
    public  UamsNotImplementedException(String msg){
        super(msg);
        System.err.println("This part of Uams is not implemented yet.");
        printStackTrace();
    }
    
}
