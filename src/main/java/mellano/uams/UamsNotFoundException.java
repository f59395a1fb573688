package mellano.uams;

import java.io.Serializable;

/**
 *
 * Unexceptional UAMS exception.
 * 
 *UamsNotFoundException denotes an exception thrown by UAMS API or SPI calls, when 
 * an object requested during the call is not found.
 *
 * This exception is thrown when UamsManager, UamsGroupManager or UamsSession is searched 
 * on a nonexistent user, role or user to role association. Use of the exception is application 
 * specific. For instance, I&BB can catch and handle this exception, or allow to rethrow to  
 * their Operation layer.
 *
 */
public class UamsNotFoundException extends UamsException implements Serializable {

        /**
         * Creates new UamsNotFoundException.
         */
        public UamsNotFoundException(){
        }

        /**
         * Creates new UamsNotFoundException.
         * @param  msg the message describing the exception.
         *
         */
        public  UamsNotFoundException(String msg){
                super(msg);
        }
           
}
