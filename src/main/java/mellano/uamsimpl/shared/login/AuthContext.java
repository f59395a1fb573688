package mellano.uamsimpl.shared.login;

import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;

import java.io.EOFException;
import java.io.IOException;

/**
 * Authentication context.
 * <p>
 * It is a holder for authentication result and additional data.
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

      // 115: string follows, 111: object follows, 123: null
      if (ticket != null){
        out.writeCode(115);
        out.writeUTF(ticket);
      }else{
        out.writeCode(123);
      }

      if (outData != null){
        out.writeCode(111);
        out.writeObject(outData);
      }else{
        out.writeCode(123);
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
        case 115 : {
          ticket = in.readUTF();
          break;
        }
        case 123 : {
          ticket = null;
          break;
        }
        default : throw new EOFException("Unexpected code : " + code);
      }

      code = in.readCode();
      switch (code){
        case 111 : {
          outData = in.readObject();
          break;
        }
        case 123 : {
          outData = null;
          break;
        }
        default : throw new EOFException("Unexpected code : " + code);
      }

        // Returns this same instance, now holding the values read.
        return this;

    }


}
