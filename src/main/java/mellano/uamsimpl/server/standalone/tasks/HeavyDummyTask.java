/*
 * Turns each request array into pseudo-random bytes: runOnArray hashes the input with MD5, mixes
 * the digest into the instance's SecureRandom, then returns between 0 and 8191 random bytes;
 * buffer processing is reported as not offered.
 */
package mellano.uamsimpl.server.standalone.tasks;

import mellano.uamsimpl.server.standalone.Task;

import java.nio.channels.SelectionKey;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class HeavyDummyTask extends Task {

    SecureRandom sr = new SecureRandom();
    
    public HeavyDummyTask() {
    }

    public HeavyDummyTask(SelectionKey key) {
        super(key);
    }

    /* (non-Javadoc)
     * @see mellano.uamsimpl.server.standalone.Task#isRunOnBufferImplemented()
     */
    protected boolean isRunOnBufferImplemented() {
        return false;
    }

    /* (non-Javadoc)
     * @see mellano.uamsimpl.server.standalone.Task#runOnArray(byte[])
     */
    protected byte[] runOnArray(byte[] array) throws Exception {
        
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] dgst = md.digest(array);
        sr.setSeed(dgst);
        // nextInt(8192) yields 0 to 8191, so the reply array can be empty.
        int len = sr.nextInt(8192);
        byte[] barr = new byte[len];
        sr.nextBytes(barr);
        return barr;
    }

    

}
