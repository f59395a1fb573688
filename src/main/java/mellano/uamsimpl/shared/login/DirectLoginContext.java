package mellano.uamsimpl.shared.login;

import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

import java.util.Hashtable;

/**
 * Wraps a login context with an optional error message. Status, auth level, user status, ticket
 * and profile all come from the wrapped context.
 */
public class DirectLoginContext implements UamsDirectLoginContext, UamsExternalizable {

  static final long serialVersionUID = -6169060202731046296L;

  protected String errorMessage = null;
  protected UamsLoginContext context;

  public DirectLoginContext(UamsLoginContext ctx) {
    context = ctx;
  }

  public DirectLoginContext(UamsLoginContext ctx, String errorMessage) {
    this.errorMessage = errorMessage;
    this.context = ctx;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String message) {
    this.errorMessage = message;
  }

  public UamsLoginContext getContext() {
    return context;
  }

  public int getStatus() {
    // Delegates to the wrapped context, so context must be non-null here. readExternal sets it to
    // null when the stream holds the null tag.
    return context.getStatus();
  }

  public int getAuthLevel() {
    return context.getAuthLevel();
  }

  public long getUserStatus() {
    return context.getUserStatus();
  }

  public String getTicket() {
    return context.getTicket();
  }

  public Hashtable getProfile() {
    return context.getProfile();
  }

  /**
  * write object's content to the passed output stream.
  *
  * @param out          an output stream to write to.
  */
  public void writeExternal(UamsObjectOutput out) throws java.io.IOException {
    // Each field is preceded by a one-byte tag: one value when it is present and TC_NULL when it is
    // null. readExternal must read the same tags in the same order, message first.
    if (errorMessage != null) {
      out.writeCode(UamsObjectStreamConstans.TC_STRING);
      out.writeUTF(errorMessage);
    } else {
      out.writeCode(UamsObjectStreamConstans.TC_NULL);
    }

    if (context != null) {
      out.writeCode(UamsObjectStreamConstans.TC_INNEROBJ);
      out.writeObject(context);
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
    // Any tag other than the two written for this field stops the read with an EOFException.
    byte code = in.readCode();
    switch (code) {
    case UamsObjectStreamConstans.TC_STRING:
      errorMessage = in.readUTF();
      break;

    case UamsObjectStreamConstans.TC_NULL:
      errorMessage = null;
      break;

    default:
      throw new java.io.EOFException("Unexpected code : " + code);
    }

    code = in.readCode();
    switch (code) {
    case UamsObjectStreamConstans.TC_INNEROBJ:
      context = (UamsLoginContext) in.readObject();
      break;

    case UamsObjectStreamConstans.TC_NULL:
      context = null;
      break;

    default:
      throw new java.io.EOFException("Unexpected code : " + code);
    }

    return this;
  }

}
