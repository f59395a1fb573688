package mellano.uamsimpl.shared.login;

import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

import java.util.Hashtable;

/**
 * Wraps a direct login context but reports its own ticket instead of the wrapped one. Every other
 * getter delegates, so loginCtx must be non-null when they are called.
 */
public class ExtTicketDirectLoginContext implements UamsDirectLoginContext, UamsExternalizable {
  static final long serialVersionUID = 4611791364505749799L;

  private UamsDirectLoginContext loginCtx = null;
  private String ticket = null;

  /**
  * constructor
  */
  public ExtTicketDirectLoginContext(UamsDirectLoginContext loginCtx, String ticket) {
    this.loginCtx = loginCtx;
    this.ticket = ticket;
  }

  public int getStatus() {
    return loginCtx.getStatus();
  }

  public int getAuthLevel() {
    return loginCtx.getAuthLevel();
  }

  public long getUserStatus() {
    return loginCtx.getUserStatus();
  }

  public String getTicket() {
    return ticket;
  }

  public Hashtable getProfile() {
    return loginCtx.getProfile();
  }

  public String getErrorMessage() {
    return loginCtx.getErrorMessage();
  }

  /**
  * write object's content to the passed output stream.
  *
  * @param out          an output stream to write to.
  */
  public void writeExternal(UamsObjectOutput out) throws java.io.IOException {
    // Uses the same tagged layout as DirectLoginContext: ticket first, then the wrapped context.
    // The order and tags must match readExternal.
    if (ticket != null) {
      out.writeCode(UamsObjectStreamConstans.TC_STRING);
      out.writeUTF(ticket);
    } else {
      out.writeCode(UamsObjectStreamConstans.TC_NULL);
    }

    if (loginCtx != null) {
      out.writeCode(UamsObjectStreamConstans.TC_INNEROBJ);
      out.writeObject(loginCtx);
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
      // A stream holding any other object type here fails with ClassCastException.
      loginCtx = (UamsDirectLoginContext) in.readObject();
      break;

    case UamsObjectStreamConstans.TC_NULL:
      loginCtx = null;
      break;

    default:
      throw new java.io.EOFException("Unexpected code : " + code);
    }

    return this;
  }

}
