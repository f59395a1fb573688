package mellano.uamsimpl.shared.login;

import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

import java.io.EOFException;
import java.io.IOException;

/**
 * Authentication context.
 * <p>
 * It is a holder for authentication result and additional data. It is java.io.Serializable too, so it can be
 * the result of a remote call (PublicServiceBean.authenticate).
 */
public class AuthContext implements UamsAuthenticationContext, UamsExternalizable, java.io.Serializable {


  // Statuses

  public static final UamsAuthenticationContext FAILURE_CTX       = new AuthContext(3, 0L, null, null);
  /**
   * These are shared constant instances. readExternal overwrites the fields of the object it is
   * called on, so never deserialize into one of these.
   */
  public static final UamsAuthenticationContext REJECTED_CTX      = new AuthContext(4, 0L, null, null);
  public static final UamsAuthenticationContext VERIF_FAILED_CTX  = new AuthContext(2, 256L, null, null);

  // state

  protected int status = -1;

  /**
   * The no-arg constructor leaves status and userStatus at -1 until readExternal sets them.
   */
  protected long userStatus = -1L;

  protected String ticket = null;

  protected Object outData = null;


    public AuthContext() {
    }

    /**
     * Constructs an instance with result status and ticket value
     *
     * @param   status the status
     * @param   userStatus the user status
     * @param   ticket the ticket
     * @param   outData the out data
     */
    public AuthContext(int status, long userStatus, String ticket, Object outData) {
        this.status  = status;
        this.userStatus = userStatus;
        this.ticket  = ticket;
        this.outData = outData;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public long getUserStatus() {
        return userStatus;
    }

    @Override
    public String getTicket() {
        return ticket;
    }

    /**
     * Gets optional out data (e.g., session context)
     * @return optional out data object
     */
    @Override
    public Object getOutData() {
        return outData;
    }

    @Override
    public void writeExternal(UamsObjectOutput out) throws IOException {
        
      // The field order here is the wire format: int status, long userStatus, ticket tag, outData
      // tag. readExternal must read in exactly this order.
      out.writeInt(status);
      out.writeLong(userStatus);

      // TC_STRING: string follows, TC_INNEROBJ: object follows, TC_NULL: null
      if (ticket != null){
        out.writeCode(UamsObjectStreamConstans.TC_STRING);
        out.writeUTF(ticket);
      }else{
        out.writeCode(UamsObjectStreamConstans.TC_NULL);
      }

      if (outData != null){
        out.writeCode(UamsObjectStreamConstans.TC_INNEROBJ);
        out.writeObject(outData);
      }else{
        out.writeCode(UamsObjectStreamConstans.TC_NULL);
      }
  
    }

    @Override
    public Object readExternal(UamsObjectInput in) throws IOException {

        status  = in.readInt();
        userStatus = in.readLong();

      // Any tag other than the two written for the ticket aborts with EOFException, after status
      // and userStatus have already been overwritten.
      byte code = in.readCode();
      switch (code){
        case UamsObjectStreamConstans.TC_STRING : {
          ticket = in.readUTF();
          break;
        }
        case UamsObjectStreamConstans.TC_NULL : {
          ticket = null;
          break;
        }
        default : throw new EOFException("Unexpected code : " + code);
      }

      code = in.readCode();
      switch (code){
        case UamsObjectStreamConstans.TC_INNEROBJ : {
          outData = in.readObject();
          break;
        }
        case UamsObjectStreamConstans.TC_NULL : {
          outData = null;
          break;
        }
        default : throw new EOFException("Unexpected code : " + code);
      }

        // Returns this same instance, now holding the values read.
        return this;

    }


}
