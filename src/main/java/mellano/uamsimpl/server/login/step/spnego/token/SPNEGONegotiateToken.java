package mellano.uamsimpl.server.login.step.spnego.token;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Class encapsulating the client token for Negotiate/SPNEGO
 */
public class SPNEGONegotiateToken extends NegotiateToken {
    /**
     * The user name that will result from the authentication process
     */
    private String         username     = null;

    /**
     * Holds what was discriminated out during the creation of this token
     */
    private SPNEGODiscriminateState parseInfo = null;

    private GSSManager gssManager = null;

    /**
     * Some constant values used in the SPNEGO Token
     */
    final static private byte[] SPNEGO_OID              = { 0x06, 0x06, 0x2b,
            0x06, 0x01, 0x05, 0x05, 0x02                };

    /**
     * DER form with tag 0x06 and length 0x09, followed by nine content bytes. It is written
     * verbatim into the supportedMech element.
     */
    final static private byte[] MS_KERBEROS_OID         = { 0x06, 0x09, 0x2a,
            (byte) 0x86, 0x48,
                                    (byte) 0x82, (byte) 0xf7, 0x12, 0x01, 0x02,
                                                                0x02            };

    /**
     * Context tag [0] with length 3, then ENUMERATED tag 0x0a with length 1. encodeNegTokenTarg
     * appends the single result byte.
     */
    final static private byte[] NEGOTIATE_RESULT_ELEMENT = { (byte) 0xa0, 0x03,
        0x0a, 0x01                              };

    /**
     * Does the token require more data
     */
    private boolean requiresMore = true;

    /**
     * Output token for client
     */
    private String outputToken = null;

    /**
     * Create an instance of this class
     * 
     * @param rawToken
     * @param base64EncodedToken
     * @param o
     * @throws UamsVerificationException
     */
    protected SPNEGONegotiateToken(byte[] rawToken,
            String base64EncodedToken, Object o) throws UamsVerificationException
    {
        // The super constructor validates first, so a null raw or encoded form fails before
        // parseInfo is checked.
        super(TOKEN_TYPE_SPNEGO, base64EncodedToken, rawToken);
        // Only the state object produced by discriminate is accepted.
        if ((o != null) && (o instanceof SPNEGODiscriminateState)) {
            parseInfo = (SPNEGODiscriminateState) o;
        } else {
            throw new UamsVerificationException(
                    "While trying to construct SPNEGO token, invalid parsed information encountered.");
        }
    }

    /**
     * The discrimination method uses the information in the token to determine
     * if it is a SPNEGO NegTokenInit token, and extracts its context flags
     * and mechanism token
     * 
     * @param rawToken
     * @return object containing information of discrimination
     * @throws UamsVerificationException
     * @throws UamsOperationException
     */
    public static Object discriminate(byte[] rawToken)
            throws UamsVerificationException, UamsOperationException
    {
        ByteArrayInputStream in = null;
        StringBuffer result = null;
        byte[] derMechToken = null;
        
        ByteArrayInputStream mechListStream = null;
        Oid mechoid = null;
        
        int startMechListPos = 0; // position where mechList starts
        
        SPNEGODiscriminateState state = null;

        // This check and the 0x60 check sit outside the try, so they surface as
        // UamsVerificationException. Other failures inside the try are rewrapped.
        if (rawToken == null) {
            throw new UamsVerificationException(
                    "SPNEGONegotiateToken.discriminate: no bytes to discriminate, not SPNEGO");
        }

        in = new ByteArrayInputStream(rawToken);

        // 0x60 is the DER application-constructed tag that wraps an initial context token.
        if (in.read() != 0x60) {
            throw new UamsVerificationException(
                    "SPNEGONegotiateToken.discriminate: not Application Constructed Object, not SPNEGO NegTokenInit token");
        }
        try {

            int data = -1;
            // The outer length is read only to move past it. It is not compared with
            // rawToken.length.
            int length = getLengthDER(in);

            // Reads tag, length and content of the OID together: 2 + 6 = 8 bytes.
            byte[] objArr = new byte[SPNEGO_OID.length];
            if (in.read(objArr, 0, SPNEGO_OID.length) == -1) {
                throw new UamsVerificationException(
                        "SPNEGONegotiateToken.discriminate: OID array not found, not SPNEGO");
            }
            if (!Arrays.equals(objArr, SPNEGO_OID)) {
                throw new UamsVerificationException(
                        "SPNEGONegotiateToken.discriminate: SPNEGO OID not found, not SPNEGO");
            }
            if ((in.read()) != 0xa0) {
                throw new UamsVerificationException(
                        "SPNEGONegotiateToken.discriminate: Not a NegTokenInit");
            }
            length = getLengthDER(in);

            /* The next byte should be a sequence */
            if (in.read() != 0x30) {
                throw new UamsVerificationException(
                        "SPNEGONegotiateToken.discriminate: Invalid token format, sequence not found");
            }
            length = getLengthDER(in);

            /* Look for tag 0, representing the (mechType list) */
            if ((data = in.read()) == -1) {
                throw new UamsVerificationException(
                        "SPNEGONegotiateToken.discriminate: Invalid token format, choice not found");
            }
            
            // mechTypes [0] is optional. When it is absent, data already holds the next tag.
            if (data == 0xa0) {
                length = getLengthDER(in);

                // verify mechList is a sequence
                if (in.read() != 0x30) {
                    throw new UamsVerificationException(
                            "SPNEGONegotiateToken.discriminate: Mech list invaid, not a sequence");
                }
                
                length = getLengthDER(in);
                
                /** Get the underlying stream of the byte array so I can give 
                 * it to the Oid constructor */
                startMechListPos = rawToken.length - in.available();
                // Bounding the view by the list length stops OID parsing from running into the
                // fields that follow.
                mechListStream = new ByteArrayInputStream(rawToken,
                        startMechListPos, length);
                
                // we wont be using returned oids, so tossing them into trace only.
                while (mechListStream.available() > 0) {
                    // Each Oid constructor consumes one DER OID. A malformed entry throws and ends
                    // up wrapped in the catch below.
                    mechoid = new Oid(mechListStream);
                    DebugLog.log("", "SPNEGONegotiateToken", "discriminate", "Mech list oid "+mechoid);
                }

                /**
                 * Move past this sequence to the next tagged element
                 */
                in.skip(length);

                if ((data = in.read()) == -1) {
                    throw new UamsVerificationException(
                            "SPNEGONegotiateToken.discriminate: Invalid token format, invalid choice");
                }
            }

            // The state is created before the optional fields. A token without [1] or [2]
            // therefore still yields a state, with all flags false and mechToken null.
            state = new SPNEGODiscriminateState();

            /* Now look for tag 1, representing the flags */
            if (data == 0xa1) {
                /* Skip the length tag */
                if (in.read() != 0x04) {
                    throw new UamsVerificationException(
                            "SPNEGONegotiateToken.discriminate: Context flags not a bit string");
                }

                // skip the BIT STRING tag, its length and its unused-bits count
                in.skip(3);
                if ((data = in.read()) == -1) {
                    throw new UamsVerificationException(
                            "SPNEGONegotiateToken.discriminate: Context flags not found");
                }
                
                /* Sort out what flags are set/not set. */
                if ((data & 128) != 0) {
                    state.contextFlagDeleg = true;
                }
                if ((data & 64) != 0) {
                    state.contextFlagMutual = true;
                }
                if ((data & 32) != 0) {
                    state.contextFlagReplay = true;
                }
                if ((data & 16) != 0) {
                    state.contextFlagSequence = true;
                }
                if ((data & 8) != 0) {
                    state.contextFlagAnon = true;
                }
                if ((data & 4) != 0) {
                    state.contextFlagConf = true;
                }
                if ((data & 2) != 0) {
                    state.contextFlagInteg = true;
                }
                // These tests repeat the bit mapping above. Keep the two lists in step.
                result = new StringBuffer("SPNEGONegotiateToken.discriminate: Context flags(");
                if ((data & 128) != 0) {
                    result.append(" delegFlag ");
                }
                if ((data & 64) != 0) {
                    result.append(" mutualFlag ");
                }
                if ((data & 32) != 0) {
                    result.append(" replayFlag ");
                }
                if ((data & 16) != 0) {
                    result.append(" sequenceFlag ");
                }
                if ((data & 8) != 0) {
                    result.append(" anonFlag ");
                }
                if ((data & 4) != 0) {
                    result.append(" confFlag ");
                }
                if ((data & 2) != 0) {
                    result.append(" integFlag ");
                }

                result.append(")");
                DebugLog.log("", "SPNEGONegotiateToken", "discriminate", 
                        "Flag List is:" + result);
                
                /* Get the next tag */
                if ((data = in.read()) == -1) {
                    throw new UamsVerificationException(
                            "SPNEGONegotiateToken.discriminate: Invalid token format, invalid choice");
                }
            }
            /**
             * at this point if the data is 0xa2, then it has a token
             * that belongs to one of the mechToken sent over in the mechList
             */
            if (data == 0xa2) {                                                                
                length = getLengthDER(in); // tag length.
                if (in.read() != 0x04) {
                    throw new UamsVerificationException(
                            "SPNEGONegotiateToken.discriminate: Mech token invalid, not octet string");
                }
                
                /* This is the length of the actual underlying GSS token */
                length = getLengthDER(in);
                // getLengthDER can return a negative value. The upper bound keeps the allocation
                // within the bytes actually present.
                if ((length < 0) || (length > in.available())) {
                    throw new UamsVerificationException(
                            "SPNEGONegotiateToken.discriminate: Mech token invalid length");
                }
                
                /* Okay, copy out the GSS Token for processing */
                derMechToken = new byte[length];
                
                if (in.read(derMechToken, 0, length) == -1) {
                    throw new UamsVerificationException(
                            "SPNEGONegotiateToken.discriminate: Mech token invalid EOF");    
                }

                state.mechToken = derMechToken;
            } 
            return state;
        } catch (UamsVerificationException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions from the try are rewrapped here as UamsOperationException.
            UamsOperationException uoe = new UamsOperationException(
                    "SPNEGONegotiateToken.discriminate: Failure parsing token:"
                            + e);
            uoe.initCause(e);
            throw uoe;
        }
    }

    /**
     * Passes the mechanism token located within the negotiate/SPNEGO token
     * from the client to Kerberos for authentication and builds the output
     * token for the client
     * 
     * @param clientPrincipalName
     * @return Returns the authenticated username, or null if not enough security context
     *  has been established
     */
    public String getUsername(String clientPrincipalName) throws Exception {
        /* if we have the user name don't re-do the work */
        if (username != null) {
            // After a successful run the cached name is returned without touching GSS again.
            return username;
        }

        /** not created unless you need it */
        GSSContext gssContext = null;

        byte[] responseToken = null;

        boolean contextStatus = false;

        GSSCredential serverGSSCreds = null;

        try {

            gssManager = GSSManager.getInstance();
            
            // We must be a HTTP SPN
            if(!clientPrincipalName.startsWith("HTTP")) {
                // This throw is inside the try, so callers receive it as UamsOperationException.
                throw new UamsVerificationException("The webserver's SPN is not set correctly: "+clientPrincipalName+". Format should be: HTTP/machine.domain@DOMAIN");
            }
            
            GSSName clientName = gssManager.createName(clientPrincipalName, null);

            Oid microsoftKrb = new Oid("1.2.840.113554.1.2.2");

            // Integer.MAX_VALUE equals GSSCredential.INDEFINITE_LIFETIME. ACCEPT_ONLY makes these
            // acceptor-side credentials.
            serverGSSCreds = gssManager.createCredential(clientName
                    .canonicalize(microsoftKrb), Integer.MAX_VALUE,
                    microsoftKrb, GSSCredential.ACCEPT_ONLY);

            gssContext = gssManager.createContext(serverGSSCreds);

            // The requested context flags mirror the flags the client sent in its reqFlags.
            if (parseInfo.contextFlagDeleg) {
                gssContext.requestCredDeleg(true);
            }
            if (parseInfo.contextFlagMutual) {
                gssContext.requestMutualAuth(true);
            }
            if (parseInfo.contextFlagReplay) {
                gssContext.requestReplayDet(true);
            }
            if (parseInfo.contextFlagSequence) {
                gssContext.requestSequenceDet(true);
            }
            if (parseInfo.contextFlagAnon) {
                gssContext.requestAnonymity(true);
            }
            if (parseInfo.contextFlagConf) {
                gssContext.requestConf(true);
            }
            if (parseInfo.contextFlagInteg) {
                gssContext.requestInteg(true);
            }

            responseToken = gssContext.acceptSecContext(parseInfo.mechToken,
                    0, parseInfo.mechToken.length);
            
            contextStatus = gssContext.isEstablished();
            DebugLog.log("", this, "getUserName", 
                "gssContext isEstablished: "+contextStatus);
            // If mutual auth and there is a response token, send it back
            if ((responseToken != null) && parseInfo.contextFlagMutual) {
                outputToken = encodeNegTokenTarg(responseToken, contextStatus);
            }
            
            // username stays null here, so a later call repeats the whole acceptance.
            if (!contextStatus) {
                requiresMore = true;
                
                // since we don't actually have the username, return null
                return null;
            }
            
            /**
             * client credentials are verified.
             * Getting source name by calling gssContext.getSrcName().
             */
            GSSName srcName = gssContext.getSrcName();
                       
            
            String nameString = srcName.toString();
            // Only the part before the first '@' is kept, so "user@REALM" becomes "user". A name
            // without '@' is used whole.
            int    indexOfAt  = nameString.indexOf('@');
            if (indexOfAt != -1) {
                // kerb name, strip the realm
                username = nameString.substring(0, indexOfAt);
            } else {
                username = nameString;
            }  

            DebugLog.log(username, this, "getUserName", 
                    "User name is: " + username);
            
            requiresMore = false; // user all set now
           
    
        } catch (Exception e) {
            // Failure also clears requiresMore, so a caller polling it stops the exchange.
            requiresMore = false;
            
            UamsOperationException uoe = new UamsOperationException(
                    "Error while authenticating user with KDC: " + e);
            uoe.initCause(e);
            throw uoe;
        } finally {
            try {
                if (gssContext != null) {
                    gssContext.dispose();
                }
                if (serverGSSCreds != null) {
                    serverGSSCreds.dispose();
                }
            } catch (GSSException ge) {
                DebugLog.log("", this, "getUserName", "Dispose failed: " + ge);
            }
        } 

        return username;
    }

    /**
     * True from construction until getUsername either establishes the context or fails.
     */
    public boolean getRequiresMore() {
        return requiresMore;
    }

    public boolean getContextFlagMutual() {
        return parseInfo.contextFlagMutual;
    }

    /**
     * This method delivers the outputToken if not null.
     * 
     * @return outputToken
     */
    public String getOutputToken() {
        return outputToken;
    }

    /**
     * Builds the reply from the inside out, each step wrapping the previous bytes. For a 100-byte
     * kerBytes: 04 64 gives 102 bytes, a2 66 gives 104, adding a1 0b and the OID gives 117,
     * negResult gives 122, 30 7a gives 124, and a1 7c gives 126.
     */
    private String encodeNegTokenTarg(byte[] kerBytes, boolean contextStatus) {
        if (kerBytes == null) {
            System.out.println("No Kerberos token to encode in SPNEGO");
            return null;
        }

        try {
            System.out.println("Encoding the Kerberos token data");
            byte[] responseTokenEntry = null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x04);
            encodeLength(baos, kerBytes.length);
            encodeBytes(baos, kerBytes);
            kerBytes = responseTokenEntry = baos.toByteArray();

            System.out
                    .println("Encoding the responseToken sequence element, encapsulated data length is: "
                            + responseTokenEntry.length);

            baos = new ByteArrayOutputStream();
            baos.write(0xa2);             /*-sequenceLen-responseTokenEntry*/
            encodeLength(baos, responseTokenEntry.length);
            encodeBytes(baos, responseTokenEntry);
            responseTokenEntry = baos.toByteArray();

            System.out
                    .println("Encoding the supportedMech sequence element, encapsulated data length is: "
                            + responseTokenEntry.length);
            
            baos = new ByteArrayOutputStream();
            baos.write(0xa1);       /*-oidLen-OID*/
            encodeLength(baos, MS_KERBEROS_OID.length);
            baos.write(MS_KERBEROS_OID);
            encodeBytes(baos, responseTokenEntry);
            responseTokenEntry = baos.toByteArray();

            System.out.println("Encoding the negResult, encapsulated data length is: "
                            + responseTokenEntry.length);

            baos = new ByteArrayOutputStream();
            encodeBytes(baos, NEGOTIATE_RESULT_ELEMENT);
            if (contextStatus) {
                // In the SPNEGO NegResult enumeration, 0 is accept-completed and 1 is
                // accept-incomplete.
                baos.write(0);
            } else {
                baos.write(1);
            }
            encodeBytes(baos, responseTokenEntry);
            responseTokenEntry = baos.toByteArray();

            System.out.println("Encoding the constructed sequence, encapsulated data length is: "
                            + responseTokenEntry.length);

            baos = new ByteArrayOutputStream();
            baos.write(0x30); /*-sequenceLen-(negotiateStuff-responseToken)*/
            encodeLength(baos, responseTokenEntry.length);
            encodeBytes(baos, responseTokenEntry);
            responseTokenEntry = baos.toByteArray();

            System.out.println("Encoding the SPNEGO NegTokenTarg, encapsulated data length is: "
                            + responseTokenEntry.length);

            baos = new ByteArrayOutputStream();
            baos.write(0xa1);
            encodeLength(baos, responseTokenEntry.length);
            encodeBytes(baos, responseTokenEntry);
            responseTokenEntry = baos.toByteArray();

            return base64Encode(responseTokenEntry);
        } catch (IOException e) {
            // Shouldn't happen here
            e.printStackTrace();
            System.out.println("Failed to encode into SPNEGO NegTokenTarg");
            return null;
        }
    }

    private void encodeBytes(ByteArrayOutputStream out, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        for (int i = 0; i < bytes.length; i++) {
            out.write(bytes[i]);
        }
    }
    
    /* Writes a DER length: short form below 128, long form otherwise */
    private void encodeLength(ByteArrayOutputStream bout, int length) {
        // Short form below 128. Otherwise 0x81 to 0x84 gives the count of big-endian length bytes
        // that follow; for example, 300 is written as 82 01 2c.
        if (length >= 0 && length < 128) {
            bout.write((byte) length);
        } else if (length >= 0x1000000) {
            bout.write((byte) 0x84);
            bout.write((byte) (length >> 24));
            bout.write((byte) (length >> 16));
            bout.write((byte) (length >> 8));
            bout.write((byte) length);
        } else if (length >= 0x10000) {
            bout.write((byte) 0x83);
            bout.write((byte) (length >> 16));
            bout.write((byte) (length >> 8));
            bout.write((byte) length);
        } else if (length >= 0x100) {
            bout.write((byte) 0x82);
            bout.write((byte) (length >> 8));
            bout.write((byte) length);
        } else {
            bout.write((byte) 0x81);
            bout.write((byte) length);
        }
    }
    
    private static int getLengthDER(ByteArrayInputStream in) {
        int result = in.read();
        if ((result & 0x80) != 0) {
            byte[] lenArr;
            // Index 0 is left as zero so BigInteger never reads a high first length byte as
            // negative. For example, 0x82 0x01 0x2c becomes {0x00, 0x01, 0x2c}, which is 300.
            lenArr = new byte[(result & 0x7f) + 1];
            in.read(lenArr, 1, lenArr.length - 1);
            result = new BigInteger(lenArr).intValue();
            System.out.println("The returned value is:" + result);
        } else {
            System.out.println("The length is:" + result);
        }
        return result;
    }

    /**
     * This is a structure for internal use detailing the discriminate state of
     * the negotiate token
     */
    protected static class SPNEGODiscriminateState {
        /**
         * Detail received mechToken
         */
        protected byte[]  mechToken         = null;

        /* These flags should be self-explanatory */
        protected boolean contextFlagDeleg  = false;

        protected boolean contextFlagMutual = false;

        protected boolean contextFlagReplay = false;

        protected boolean contextFlagSequence = false;

        protected boolean contextFlagAnon   = false;

        protected boolean contextFlagConf   = false;

        protected boolean contextFlagInteg  = false;
    }

}
