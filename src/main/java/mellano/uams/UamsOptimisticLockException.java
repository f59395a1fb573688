package mellano.uams;

/**
 * The UamsOptimisticLockException is a subclass of UamsVerificationException.
 *
 * This exception is thrown by UAMS SPI in case when an operation was generated
 * on an object which is not in the same state as it was when it was last 
 * committed.
 * Use of the UamsOptimisticLockException is application specific. The Uams layer 
 * can catch this exception.
 */
public class UamsOptimisticLockException extends UamsVerificationException{

        /**
         * Creates an UamsOptimisticLockException with no message and no root cause.
         */
        public UamsOptimisticLockException(){

        }

        /**
        * Creates an UamsOptimisticLockException with a message describing the exception.
        *
        * @param msg  the message describing the exception.
        *
        */
        public UamsOptimisticLockException(String msg){
                super(msg);
        }

        /**
         * Creates a new UamsOptimisticLockException with the error code
         *
         * @param errorCode the error code of the exception
         */
        public UamsOptimisticLockException(int errorCode) {
          super(errorCode);
        }

        /**
         * Creates new UamsOptimisticLockException.
         * @param errorCode    exception error code;
         * @param msgParams    array of message parameters
         *
         */
        public UamsOptimisticLockException(int errorCode, String[] msgParams) {
                super(errorCode, msgParams);
        }

}
