/*
 * Pairs a login context with optional interaction data, as a login service-provider response, and
 * moves both through the Uams object streams. Two shared responses are built once: FAILURE wraps
 * LoginContext.FAILURE_CTX and DEFAULT_REJECTED wraps a context with an empty Hashtable.
 * writeExternal and readExternal must keep the same field order and marker codes.
 */
package mellano.uamsimpl.shared.login;

import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

public class SPResponse implements UamsLoginSPResponse, UamsExternalizable
{
	static final long serialVersionUID = -7892136821594203490L;

	public static final UamsLoginSPResponse FAILURE = new SPResponse(LoginContext.FAILURE_CTX);
	public static final UamsLoginSPResponse DEFAULT_REJECTED = new SPResponse(new LoginContext(4, 0, 0L, null, new Hashtable()));

	protected UamsLoginContext ctx;
	protected Object interactionData;


	/**
	 * Both fields start null; readExternal fills them in on an instance made this way.
	 */
	public SPResponse()
	{
		this(null, null);
	}


	public SPResponse(UamsLoginContext context)
	{
		this(context, null);
	}


	public SPResponse(UamsLoginContext context, Object data)
	{
		this.ctx = context;
		this.interactionData = data;
	}


	public UamsLoginContext getLoginCtx()
	{
		return ctx;
	}


	public Object getInteractionData()
	{
		return interactionData;
	}


	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("SPResponse:\n");
		sb.append("\t").append("UamsLoginContext=").append(ctx).append("\n");
		sb.append("\t").append("interactionData=").append(interactionData).append("\n");

		return sb.toString();
	}

	public void writeExternal(UamsObjectOutput out)
		throws IOException
	{
		out.writeObject(ctx);

		// Order matters: the context comes first, then a marker that tells readExternal whether an
		// object follows. TC_INNEROBJ means interactionData comes next; TC_NULL means it is null. The reader
		// must use the same order and codes.
		if(interactionData != null)
		{
			out.writeCode(UamsObjectStreamConstans.TC_INNEROBJ);
			out.writeObject(interactionData);
		}else
			out.writeCode(UamsObjectStreamConstans.TC_NULL);
	}


    public Object readExternal(UamsObjectInput in)
    	throws IOException
    {
    	ctx = (UamsLoginContext)in.readObject();

    	// The marker is read only after the context, mirroring the write order.
    	byte code = in.readCode();

    	switch(code)
    	{
    		case UamsObjectStreamConstans.TC_INNEROBJ:
    			interactionData = in.readObject();
    			break;

    		case UamsObjectStreamConstans.TC_NULL:
				interactionData = null;
				break;

    		// Any other code throws EOFException, but ctx has already been assigned by then.
    		default:
    			throw new EOFException("Unexpected code : "+code);
    	}

    	// Returns this same instance, now filled from the stream.
    	return this;
    }
}
