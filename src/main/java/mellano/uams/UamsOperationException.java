package mellano.uams;

import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;

/**
 * Unexpectional UAMS exception.
 * 
<b>UamsOperationException</b> denotes an exception thrown by UAMS API and SPI, when general 
 * internal exceptional condition occurred during operation. <b>UamsOperationException</b> 
 * is not a specific exception and can be generated for many reasons (IO, Security, DB,...).
 * It is used to announce about exeptional condition and delivers the failure exact 
 * reason and the type of error in the <b>getErrorType</b> method.
 *
 * 
 */
public class UamsOperationException extends UamsException implements Serializable{

        private static final long serialVersionUID = -3251474537174310234L;

        /**
         * Constant indicating the lack of actual error.
         */
        public final static transient int NO_ERROR = 0;

        /**
         * Constant indicating IO error
         */
        public final static transient int IO_ERROR = 1;

        /**
         * Constant indicating JDBC error 
         */
        public final static transient int JDBC_ERROR = 2;

        /**
         * Constant indicating the error in communication with the remote site or process.
         */
        public final static transient int COMMUNICATION_ERROR = 3;

        /**
         * Constant indicating the error in during the process of initialisation
         */
        public final static transient int INITIATION_ERROR = 4;

        /**
         * Constant indicating unknown error.
         */
        public final static transient int UNKNOWN_ERROR = -1;
        
        /**
         * Constant indicating the error from the RAC clients
         */
        public final static transient int RAC_ERROR = 5;

        /**
         * Error type indicator
         */
        protected int errorType = UNKNOWN_ERROR;

	/**
	 * Creates new UamsOperationException.
	 */
    public UamsOperationException(){
	
    }

	/**
	 * Creates new UamsOperationException.
	 * @param msg the message describing the exception.
	 */
    public  UamsOperationException(String msg){
        super(msg);
    }

  /**
   * Creates a new UamsOperationException with the given detail message and cause.
   *
   * @param message the detail message
   * @param cause   the cause of the exception
   */
  public UamsOperationException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates a new UamsOperationException with the error code
   *
   * @param errorCode the error code of the exception
   */
  public UamsOperationException(int errorCode) {
    super(errorCode);
  }


  /**
   * Creates a new UamsOperationException with the error code
   *
   * @param errorCode the error code of the exception
   */
  public UamsOperationException(int errorCode, String[] message_params) {
    super(errorCode, message_params);
  }

  /**
   * Creates a new UamsOperationException with the error code
   *
   * @param errorCode the error code of the exception
   * @param errorType the error type of the exception
   */
  public UamsOperationException(int errorCode, int errorType) {
    super(errorCode);
    this.errorType = errorType;
  }

  /**
   * Creates a new UamsOperationException with the error code
   *
   * @param errorCode the error code of the exception
   * @param cause     the cause of the exception
   */
  public UamsOperationException(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }


  /**
   * Creates a new UamsOperationException with the error code
   *
   * @param errorCode the error code of the exception
   */
  public UamsOperationException(int errorCode, String[] message_params, Throwable cause) {
    super(errorCode, message_params, cause);
  }

  /**
   * Creates a new UamsOperationException with the error code
   *
   * @param errorCode the error code of the exception
   * @param errorType the type of the exception
   * @param cause     the cause of the exception
   */
  public UamsOperationException(int errorCode, int errorType, String[] message_params, Throwable cause) {
    super(errorCode, message_params, cause);
    this.errorType = errorType;
  }

  /**
   * Creates a new UamsOperationException with the error code
   *
   * @param errorCode the error code of the exception
   * @param errorType the type of the exception
   * @param cause     the cause of the exception
   */
  public UamsOperationException(int errorCode, int errorType, Throwable cause) {
    super(errorCode, cause);
    this.errorType = errorType;
  }

  /**
   * Creates a new UamsOperationException with the error code
   *
   * @param errorType the type of the exception
   * @param message   the detail message
   */
  public UamsOperationException(int errorType, String message) {
    super(message);
    this.errorType = errorType;
  }


    /**
    * Method provides information about error type
    *
    * @return int error type indicator
    * 
    */
    public int getErrorType() {
        return errorType;
    }

        public void writeExternal(UamsObjectOutput out) throws IOException {
                super.writeExternal(out);
                out.writeCode(UamsObjectStreamConstans.TC_INT);
                out.writeInt(errorType);
        }

        public Object readExternal(UamsObjectInput in) throws IOException {
                super.readExternal(in);
                int code = in.readCode();
                if (code != UamsObjectStreamConstans.TC_INT)
                        throw new EOFException("unexpected code: " + code);
                errorType = in.readInt();
                return this;
        }

}
