/*
 * Holds the result of a login as plain values (status, auth level, user status, ticket, profile)
 * and returns them unchanged from the getters. writeExternal and readExternal form a pair: the
 * three numbers go out first as fixed-width values, then the ticket and profile each behind a
 * one-byte tag, and the reader must consume them in exactly that order. Two static instances give
 * ready-made contexts with an empty ticket and an empty profile.
 */
package mellano.uamsimpl.shared.login;

import mellano.uams.login.UamsLoginContext;
import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

import java.util.Hashtable;

/*
* A simple implementation of UamsLoginContext.
*/
public class LoginContext implements UamsLoginContext, UamsExternalizable {

  static final long serialVersionUID = 7287389024378553467L;

  /**
   * Status 3 with zero auth level and user status; REJECT_CTX below differs only in having status
   * 4.
   */
  public final static UamsLoginContext FAILURE_CTX =
      new LoginContext(3, 0, 0, "", new Hashtable());

  public final static UamsLoginContext REJECT_CTX =
      new LoginContext(4, 0, 0, "", new Hashtable());

  /**
   * Unset values stay -1 until a constructor or readExternal assigns them.
   */
  protected int status = -1;
  protected int authLevel = -1;
  protected long userStatus = -1;
  protected String ticket = null;
  protected Hashtable profile = null;

  public LoginContext() {
  }

  /**
   * The profile table is kept by reference, so later changes the caller makes to it show through
   * getProfile.
   */
  public LoginContext(int status, int authLevel, long userStatus, String ticket, Hashtable profile) {
    this.status = status;
    this.authLevel = authLevel;
    this.userStatus = userStatus;
    this.ticket = ticket;
    this.profile = profile;
  }

  public int getStatus() {
    return status;
  }

  public int getAuthLevel() {
    return authLevel;
  }

  public long getUserStatus() {
    return userStatus;
  }

  public String getTicket() {
    return ticket;
  }

  public java.util.Hashtable getProfile() {
    return profile;
  }


  /**
  * write object's content to the passed output stream.
  *
  * @param out          an output stream to write to.
  */
  public void writeExternal(UamsObjectOutput out) throws java.io.IOException {
    // No tags precede the numbers, so readExternal reads them back untagged as two ints and a
    // long.
    out.writeInt(status);
    out.writeInt(authLevel);
    out.writeLong(userStatus);

    if (ticket != null) {
      out.writeCode(UamsObjectStreamConstans.TC_STRING);
      out.writeUTF(ticket);
    } else {
      out.writeCode(UamsObjectStreamConstans.TC_NULL);
    }

    if (profile != null) {
      out.writeCode(UamsObjectStreamConstans.TC_INNEROBJ);
      out.writeObject(profile);
    } else {
      out.writeCode(UamsObjectStreamConstans.TC_NULL);
    }
  }

  /**
  * fill this object from the passed input stream.
  * read exactly as many bytes, as needed for this object.
  *
  * @param in          an input stream to read from.
  *
  * @return            an object read (might be different from this one).
  */
  public Object readExternal(UamsObjectInput in) throws java.io.IOException {
    status = in.readInt();
    authLevel = in.readInt();
    userStatus = in.readLong();

    // Any tag other than the two expected ones stops the read with an EOFException, leaving the
    // numbers already assigned.
    byte code = in.readCode();
    switch (code) {
    case UamsObjectStreamConstans.TC_STRING:
      ticket = in.readUTF();
      break;

    case UamsObjectStreamConstans.TC_NULL:
      ticket = null;
      break;

    default:
      throw new java.io.EOFException("Unexpected code : " + code);
    }

    code = in.readCode();
    switch (code) {
    case UamsObjectStreamConstans.TC_INNEROBJ:
      profile = (Hashtable) in.readObject();
      break;

    case UamsObjectStreamConstans.TC_NULL:
      profile = null;
      break;

    default:
      throw new java.io.EOFException("Unexpected code : " + code);
    }

    // Returns this same object, now filled from the stream.
    return this;
  }

}
