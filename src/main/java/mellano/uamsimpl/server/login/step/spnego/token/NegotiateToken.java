package mellano.uamsimpl.server.login.step.spnego.token;

import mellano.uams.UamsException;
import mellano.uams.UamsVerificationException;

import java.io.IOException;


/**
 * This Class encapsulates a token used in the Negotiate/SPNEGO
 * authentication dance.
 *
 * This class is used in reading an InitContext Token and generating a response
 */
public class NegotiateToken {
   
    /** Indicates that the token type is Unknown */
    public final static int TOKEN_TYPE_UNKNOWN = 0;
    
    /** Indicates that the token type is SPNEGO */
    public final static int TOKEN_TYPE_SPNEGO = 1;

    /** Indicates that the token type is NTLM */
    public final static int TOKEN_TYPE_NTLM = 2;
    
    /** Reference to the <code>int</code> constant indicating the token type */
    protected int tokenType;
    
    /** Reference to the <code>String</code> version of this token */
    protected String base64EncodedBytes = null;
    
    /** Reference to the decoded base64 <code>byte[]</code> of this token */
    protected byte[] rawBytes = null;
   
    /**
     * Decode the base64 encoded string and determine what type of
     * client token it is
     * 
     * @param base64Token Base64 encoded client token
     * @return Returns a <code>NegotiateToken</code> that represents 
     *   the parsed form of base64Token, or null if it cannot be decoded
     */
    public static NegotiateToken getInstance(String base64Token) throws UamsException
    {
        // Bad base64 does not raise an error. A null or undecodable string makes getInstance
        // return null.
        byte[] decodedBytes = base64Decode(base64Token);
        if (decodedBytes == null) {
            return null;
        }
        // A token that is not SPNEGO does not come back as null. SPNEGONegotiateToken.discriminate
        // throws instead, and that exception propagates from here.
        return discriminateAndCreate(decodedBytes, base64Token);
    }
    
    /**
     * Retrieve a String representation of the tokenType
     * @return Returns the name of the token type
     */
    public String getTokenTypeName() {
        // Any value outside the three constants, such as 7, falls through to the final "UNKNOWN".
        switch (tokenType) {
            case TOKEN_TYPE_UNKNOWN:
                return "UNKNOWN";
                
            case TOKEN_TYPE_SPNEGO:
                return "SPNEGO";
                
            case TOKEN_TYPE_NTLM:
                return "NTLM";
        }
        return "UNKNOWN";
    }
    
    /**
     * Construct a NegotiateToken from the type of the token passed, the base64
     * encoded bytes, and the raw bytes
     * 
     * @param tokenType Type of the Token this represents
     * @param base64EncodedToken Base64 encoded bytes of the token
     * @param rawToken The decoded Base64 bytes of the token
     * @throws UamsVerificationException Indicates the token is invalid
     */
    protected NegotiateToken(int tokenType, String base64EncodedToken, byte[] rawToken) throws UamsVerificationException {
        // validate runs inside this constructor, so an instance with a null raw or encoded form
        // never reaches the caller.
        this.tokenType = tokenType;
        setBase64EncodedAndRaw(base64EncodedToken, rawToken);
    }

    /**
     * Default constructor, creating a token of unknown type
     */
    protected NegotiateToken() {
        // Both forms stay null here, so validate would fail until one of the setBase64Encoded
        // variants has run.
        this.tokenType = TOKEN_TYPE_UNKNOWN;
    }
    
    /**
     * Decodes and validates the string. A string that does not decode leaves rawBytes null, and
     * validate then throws.
     */
    public void setBase64TokenValue(String token) throws Exception {
        setBase64Encoded(token);
    }
    
    /**
     * 
     * @return Returns the Base64 Encoded representation of the token.
     */
    public String getBase64Encoded() {
        return base64EncodedBytes;
    }
    
    /**
     * 
     * @return Returns the base64 decoded <code>byte[]</code> of the Client's token.
     */
    public byte[] getRawBytes() {
        return rawBytes; 
    }
    /**
     * 
     * @return Returns the type of the client token
     */
    public int getTokenType() {
        return tokenType;    
    }
    
    /**
     * Stores the pair as given. Nothing checks that the string actually decodes to these bytes.
     */
    private void setBase64EncodedAndRaw(String base64EncodedToken, byte[] rawToken) throws UamsVerificationException {
        base64EncodedBytes = base64EncodedToken;
        rawBytes = rawToken;
        validate();
    }

    protected void setBase64Encoded(String base64EncodedToken) throws Exception {
        base64EncodedBytes = base64EncodedToken;
        // base64Decode returns null on failure, which turns into a UamsVerificationException from
        // validate.
        rawBytes = base64Decode(base64EncodedBytes);
        validate();
    }

    protected void setBase64Encoded(byte[] rawToken) throws Exception {
        rawBytes = rawToken;
        // A null rawToken yields a null encoded form, so validate throws.
        base64EncodedBytes = base64Encode(rawToken);
        validate();
    }

    /**
     * Convert from a base64 token back into a usable form
     * @param base64EncodedToken Base64 encoded form of the token
     * @return Returns a usable form of the base64EncodedToken
     */
    public static byte[] base64Decode(String base64EncodedToken) {
        /* Handle the case where base64EncodedToken is null */
        if (base64EncodedToken == null) {
            // Null input gives null output rather than an exception.
            return null;
        }
        
        try {
            return java.util.Base64.getMimeDecoder().decode(base64EncodedToken);
        } catch(IllegalArgumentException ioe) {
            // A decoding failure is reported as null, never as an exception.
            return null;
        }
        
    }
    
    /**
     * 
     * @param rawBytes Raw bytes to encode
     * @return Returns the base64 encoded form of rawBytes, or null if rawBytes is null
     */
    public static String base64Encode(byte[] rawBytes) {
        if (rawBytes == null) {
            return null;
        }
        
        return java.util.Base64.getEncoder().encodeToString(rawBytes);
    }
    
    /**
     * Checks that both the raw and the encoded forms of the token are present
     * 
     * @throws UamsVerificationException
     */
    protected void validate() throws UamsVerificationException {
        // Only presence is checked here, not whether the two forms agree.
        if ((rawBytes == null) || (base64EncodedBytes == null)) {
            throw new UamsVerificationException(
                    "The internal state of the token is not consistent, possibly due to a failure during encoding/decoding the token");
        }
    }
    
    private static NegotiateToken discriminateAndCreate(byte[] rawBytes, String base64EncodedBytes) throws UamsException {
        Object o = null;
        NegotiateToken token = null;
        
        
        /* Only SPNEGO tokens are recognized */
        SPNEGONegotiateToken spnegoToken = null;
        // discriminate either returns a state or throws, so the token is SPNEGO or this method
        // throws.
        o = SPNEGONegotiateToken.discriminate(rawBytes);
        if (o != null) {
            spnegoToken = new SPNEGONegotiateToken(rawBytes, base64EncodedBytes, o);
        } 
        token = spnegoToken;
         
        return token;
    }

}
