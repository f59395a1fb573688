package mellano.uamsimpl.server.storage.sync.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

abstract class MsgAgent implements Runnable
{
	protected ServerSocket srvs = null;
	protected Hashtable h = null;
	

	MsgAgent(int port,
			 Hashtable i_h)
		throws IOException
	{
		h = i_h;
		srvs = new ServerSocket(port);
	}
	
	public void run()
	{
		Socket ags = null;
		
		try
		{
			ags = srvs.accept();
		}
		catch(Exception e)
		{
			if(!srvs.isClosed())
				new Thread(this).start();
			return;
		}
		
		new Thread(this).start();
		
		handle(ags);
	}
	
	abstract protected void handle(Socket s);

	/** A stream of sync messages; it refuses classes other than primitives, java.* and mellano.* (and arrays of them). */
	static ObjectInputStream syncInput(InputStream in)
		throws IOException
	{
		return new ObjectInputStream(in)
		{
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				Class c = super.resolveClass(desc), t = c;
				while(t.isArray())
					t = t.getComponentType();
				if(!t.isPrimitive() && !t.getName().startsWith("java.") && !t.getName().startsWith("mellano."))
					throw new InvalidClassException(desc.getName(), "class not allowed in sync message");
				return c;
			}
		};
	}
}
