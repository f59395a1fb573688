package mellano.uamsimpl.client.login;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.auth.UamsTicketCredential;
import mellano.uams.login.UamsLoginInputData;
import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements UamsLoginInputData
 */
public class LoginInputData implements UamsLoginInputData, UamsExternalizable, Serializable {

    /**
     * serialVersionUID
     */
    static final long serialVersionUID = 1396554066900275736L;

    /**
     * Principal's (user's) name.
     */
    protected String name;

    /**
     * Credential verifying user identity.
     */
    protected UamsCredential credential;

    /**
     * Logical name of the IP (application) requesting authentication.
     */
    protected String target;

    /**
     * Bit map that defines various flags relating to user's request.
     */
    protected long requestedFlags;

    /**
     * IP address of the client computer from which the user request arrived.
     */
    protected String clientHost;

    /**
     * IP address of the users workstation as seen by the computer where the access point module (2nd tier) runs.
     */
    protected String accessPointHost;

    /**
     * Hashtable for passing additional data from Access Point to UAMS and from UAMS to plugin that actually performs
     * authentication.
     */
    protected Hashtable inData;

    /**
     * Constructs an empty UamsLoginInputData.
     */
    public LoginInputData() {
        // Do nothing, just empty constructor
    }

    /**
     * Constructs with initial values.
     *
     * @param i_name Principal's (user's) name. Returned by getName().
     * @param i_credential Credential verifying user identity. Returned by getCredential().
     * @param i_target Logical name of the IP (application) requesting authentication. Returned by getTarget().
     * @param i_requestedFlags Bit map that defines various flags relating to user's request. Returned by
     * getRequestedFlags().
     * @param i_clientHost IP address of the client computer from which the user request arrived. Returned by
     * getClientHost().
     * @param i_accessPointHost IP address of the users workstation as seen by the computer where the access point
     * module (2nd tier) runs. Returned by getAccessPointHost().
     * @param i_inData Hashtable for passing additional information to UAMS. Returned by getIndata().
     */
    public LoginInputData(String i_name, UamsCredential i_credential, String i_target, long i_requestedFlags, String i_clientHost, String i_accessPointHost, Hashtable i_inData) {
        // Every argument is stored as given. The hashtable is kept by reference, so later changes
        // by the caller are seen through getIndata() and are written out by writeExternal.
        name = i_name;
        credential = i_credential;
        target = i_target;
        requestedFlags = i_requestedFlags;
        clientHost = i_clientHost;
        accessPointHost = i_accessPointHost;
        inData = i_inData;
    }

    /**
     * Get the Principal's (user's) name.
     *
     * @return Principal's (user's) name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the Principal's (user's) name.
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the credential verifying user identity.
     *
     * @return Credential verifying user identity.
     */
    public UamsCredential getCredential() {
        return credential;
    }

    /**
     * Set the credential verifying user identity.
     *
     * @param credential
     */
    public void setCredential(UamsCredential credential) {
        this.credential = credential;
    }

    /**
     * Get the the logical name of the IP (application) requesting authentication.
     *
     * @return name
     */
    public String getTarget() {
        return target;
    }

    /**
     * Gets bit map that defines various flags relating to user's request.
     *
     * @return flags
     */
    public long getRequestedFlags() {
        return requestedFlags;
    }

    /**
     * Get IP address of the client computer from which the user request arrived.
     *
     * @return client host IP address
     */
    public String getClientHost() {
        return clientHost;
    }

    /**
     * Get IP address of the users workstation as seen by the computer where the access point module (2nd tier) runs.
     *
     * @return accessPoint host IP address
     */
    public String getAccessPointHost() {
        return accessPointHost;
    }

    /**
     * Hashtable for passing additional information to UAMS and to UamsPlugin.
     *
     * @return inData
     */
    public Hashtable getIndata() {
        return inData;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return A string representation of the object.
     */
    public String toString() {
        // Only the credential's class name is printed, so its password or ticket never reaches the
        // output.
        StringBuffer sb = new StringBuffer("LoginInputData:\n");

        sb.append("\t").append("name=").append(name).append("\n");
        sb.append("\t").append("credential=");
        if (credential == null) {
            sb.append("null").append("\n");
        } else {
            sb.append(credential.getClass().getName()).append("\n");
        }
        sb.append("\t").append("target=").append(target).append("\n");
        sb.append("\t").append("requestedFlags=").append(requestedFlags).append("\n");
        sb.append("\t").append("clientHost=").append(clientHost).append("\n");
        sb.append("\t").append("accessPointHost=").append(accessPointHost).append("\n");
        if (inData == null) {
            sb.append("\t").append("inData=").append(inData).append("\n");
        } else {
            // Extra data entries follow the fixed fields with no "inData" heading, in the
            // hashtable's iteration order. An empty table adds nothing.
            Iterator iter = inData.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                sb.append("\t").append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * hashCode includes all attributes; inData contributes only by its presence. hash code is computed from
     * attributes values, not objects references. Fixed negative values are returned when the name, the credential
     * value or the supported requested flags are missing.
     *
     * @return hashCode
     */
    public int hashCode() {
        int result = 0;

        // Each guard in this method returns a fixed negative value at once, so all instances
        // missing the same part share one hash code.
        if (name != null) {
            result = name.hashCode();
        } else {
            return -1;
        }

        String credStr = null;

        // Only password and ticket credentials contribute. Any other credential type, or no
        // credential, leaves credStr null and yields -2. A credential of both types is hashed by
        // its ticket, because that check runs last.
        if (credential instanceof UamsPasswordCredential) {
            credStr = ((UamsPasswordCredential) credential).getPassword();
        }

        if (credential instanceof UamsTicketCredential) {
            credStr = ((UamsTicketCredential) credential).getTicket();
        }

        if (credStr != null) {
            result = 29 * result + credStr.hashCode();
        } else {
            return -2;
        }

        result = 29 * result + (target != null ? target.hashCode() : 0);

        // Flags other than 0 and 2 yield -3, so the int cast below only ever adds 0 or 2. In the
        // -3 case the target already mixed in is discarded.
        if (requestedFlags != 0 && requestedFlags != 2) {
            return -3;
        }

        result = 29 * result + (int) requestedFlags;
        result = 29 * result + (clientHost != null ? clientHost.hashCode() : 0);
        result = 29 * result + (accessPointHost != null ? accessPointHost.hashCode() : 0);
        // Only the presence of the table counts, not its entries. Two objects that differ only in
        // inData contents hash the same.
        result = 29 * result + (inData != null ? 7 : 0);
        return result;
    }

    /**
     * serialize itself to the Object Output Stream
     *
     * @param out
     * @throws IOException
     */
    public void writeExternal(UamsObjectOutput out) throws IOException {
        // name -  TC_STRING or TC_NULL
        if (name != null) {
            // Field order here is the wire format and must match readExternal exactly. Each
            // nullable field gets a one-byte code first: TC_STRING before a string, TC_INNEROBJ before an
            // object, TC_NULL for null with no payload.
            out.writeCode(UamsObjectStreamConstans.TC_STRING);
            out.writeUTF(name);
        } else {
            out.writeCode(UamsObjectStreamConstans.TC_NULL);
        }

        // credential -  TC_INNEROBJ or TC_NULL
        if (credential != null) {
            out.writeCode(UamsObjectStreamConstans.TC_INNEROBJ);
            out.writeObject(credential);
        } else {
            out.writeCode(UamsObjectStreamConstans.TC_NULL);
        }

        // target -  TC_STRING or TC_NULL
        if (target != null) {
            out.writeCode(UamsObjectStreamConstans.TC_STRING);
            out.writeUTF(target);
        } else {
            out.writeCode(UamsObjectStreamConstans.TC_NULL);
        }

        // requestedFlags
        out.writeLong(requestedFlags);

        // clientHost - TC_STRING or TC_NULL
        if (clientHost != null) {
            out.writeCode(UamsObjectStreamConstans.TC_STRING);
            out.writeUTF(clientHost);
        } else {
            out.writeCode(UamsObjectStreamConstans.TC_NULL);
        }

        // accessPointHost - TC_STRING or TC_NULL
        if (accessPointHost != null) {
            out.writeCode(UamsObjectStreamConstans.TC_STRING);
            out.writeUTF(accessPointHost);
        } else {
            out.writeCode(UamsObjectStreamConstans.TC_NULL);
        }

        // inData -  TC_INNEROBJ or TC_NULL
        if (inData != null) {
            out.writeCode(UamsObjectStreamConstans.TC_INNEROBJ);
            out.writeObject(inData);
        } else {
            out.writeCode(UamsObjectStreamConstans.TC_NULL);
        }
    }

    /**
     * deserialize itself from the Object Input Stream - the exact opposite of writeExternal
     *
     * @param in
     * @return Object
     * @throws IOException
     */
    public Object readExternal(UamsObjectInput in) throws IOException {
        // The codes are compared as bytes; TC_STRING, TC_INNEROBJ and TC_NULL all fit in a byte.
        byte code;

        // name -  TC_STRING or TC_NULL
        code = in.readCode();
        switch (code) {
            case UamsObjectStreamConstans.TC_STRING:
                name = in.readUTF();
                break;
            case UamsObjectStreamConstans.TC_NULL:
                name = null;
                break;
            default:
                // Any other code means the stream is out of step with writeExternal. Reading stops
                // here rather than misreading the fields that follow.
                throw new EOFException("Unexpected code : " + code);
        }

        // credential -  TC_INNEROBJ or TC_NULL
        code = in.readCode();
        switch (code) {
            case UamsObjectStreamConstans.TC_INNEROBJ:
                // The object read must be a UamsCredential, or the cast throws ClassCastException.
                credential = (UamsCredential) in.readObject();
                break;
            case UamsObjectStreamConstans.TC_NULL:
                credential = null;
                break;
            default:
                throw new EOFException("Unexpected code : " + code);
        }

        // target -  TC_STRING or TC_NULL
        code = in.readCode();
        switch (code) {
            case UamsObjectStreamConstans.TC_STRING:
                target = in.readUTF();
                break;
            case UamsObjectStreamConstans.TC_NULL:
                target = null;
                break;
            default:
                throw new EOFException("Unexpected code : " + code);
        }

        // requestedFlags
        requestedFlags = in.readLong();

        // clientHost -  TC_STRING or TC_NULL
        code = in.readCode();
        switch (code) {
            case UamsObjectStreamConstans.TC_STRING:
                clientHost = in.readUTF();
                break;
            case UamsObjectStreamConstans.TC_NULL:
                clientHost = null;
                break;
            default:
                throw new EOFException("Unexpected code : " + code);
        }

        // accessPointHost -  TC_STRING or TC_NULL
        code = in.readCode();
        switch (code) {
            case UamsObjectStreamConstans.TC_STRING:
                accessPointHost = in.readUTF();
                break;
            case UamsObjectStreamConstans.TC_NULL:
                accessPointHost = null;
                break;
            default:
                throw new EOFException("Unexpected code : " + code);
        }

        // inData -  TC_INNEROBJ or TC_NULL
        code = in.readCode();
        switch (code) {
            case UamsObjectStreamConstans.TC_INNEROBJ:
                inData = (Hashtable) in.readObject();
                break;
            case UamsObjectStreamConstans.TC_NULL:
                inData = null;
                break;
            default:
                throw new EOFException("Unexpected code : " + code);
        }
        // The fields of this instance are filled in place and the same instance is returned.
        return this;
    }
}
