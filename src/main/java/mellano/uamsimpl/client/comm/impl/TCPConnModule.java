/*
 * Client module that exchanges serialized Java objects with a remote server over pooled TCP
 * connections. init parses the host and port from the url property, builds the pool settings and
 * calls createService, which picks a channel-based or a stream-based connection class. The chosen
 * class's constructor creates the shared pool in connectsPool and opens its first connections.
 * Callers borrow a connection with getConnection, write a request with sendObject, read the reply
 * with receiveObject and hand the connection back with freeConnection. terminate relies on the
 * pool built during init.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamscore.io.UamsObjectInputStream;
import mellano.uamscore.io.UamsObjectOutputStream;
import mellano.uamsimpl.client.comm.generic.ObjectConnection;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;
import mellano.uamsimpl.shared.comm.generic.socket.ChannelCommunicator;
import mellano.uamsimpl.shared.comm.generic.socket.StreamCommunicator;
import mellano.uamsimpl.shared.utils.ResourcePool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.rmi.RemoteException;
import java.util.Properties;

public class TCPConnModule extends UamsAbstractModule
{
	protected static final String PN_URL = "url";
	public static final String PN_UAMS_SERIALIZATION = "uams.serialization";
	/**
	 * Default for uams.serialization; false selects standard Java serialization, read back through
	 * CheckedObjectInputStream.
	 */
	protected boolean DEFAULT_UAMS_SERIALIZATION = false;

	/**
	 * Fallback pool values used when the module config omits granted.free, resource.limit or
	 * wait.time; they are instance fields, so a subclass can change them before init builds the
	 * pool properties.
	 */
	protected int DEFAULT_GRANTED_SOCKS = 1;
	protected int DEFAULT_MAX_SOCKS     = 1;
	protected int DEFAULT_WAIT_TIMEOUT  = 1;
	/**
	 * Initial capacity of each connection's read buffer in stream mode, or its data buffer in
	 * channel mode.
	 */
	protected int DEFAULT_BUFF_SIZE     = 4096;

	protected String remoteHost = null;
	protected int remotePort = -1;
	/**
	 * Set once in init and read by both send and receive in both connection classes, so client and
	 * server must use the same format.
	 */
	protected boolean uamsSerialize = false;
	protected Properties poolprops = null;

	/**
	 * Shared by whichever connection class createService builds; it is assigned in that class's
	 * constructor, not in init itself.
	 */
	protected ResourcePool connectsPool = null;
	protected UamsService service = null;
	protected String urlString = null;

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		urlString = props.getString(PN_URL, null);
		if (urlString == null)
			throw new UamsConfigurationException("URL of UAMS server not defined");

		// The url property holds host and port without a scheme, so an http prefix is added only
		// to let URL parse them; for example "srv:9000" gives host "srv" and port 9000.
		URL url = null;
		try {
			url = new URL("http://" + urlString);
		}
		catch (MalformedURLException malex) {
			throw new UamsConfigurationException("invalid remote host value: " + urlString);
		}

		remoteHost = url.getHost();
		remotePort = url.getPort();

		uamsSerialize = props.getBoolean(PN_UAMS_SERIALIZATION, DEFAULT_UAMS_SERIALIZATION);

		// Pool settings are passed as strings; each of the three tunable values comes from the
		// module config under the same key, otherwise from the defaults above.
		poolprops = new Properties();
		poolprops.put("pool.name", "TCPConnectsPool");
		poolprops.put("expiration.time" , "-1");
		poolprops.put("granted.free" , props.getString("granted.free" ,  Integer.toString(DEFAULT_GRANTED_SOCKS)) );
		poolprops.put("resource.limit",props.getString("resource.limit", Integer.toString(DEFAULT_MAX_SOCKS)));
		poolprops.put("wait.time", props.getString("wait.time", Integer.toString(DEFAULT_WAIT_TIMEOUT)));

		// Must come last, because the connection constructors read remoteHost, remotePort and
		// poolprops and open the first connections right away.
		service = createService();
	}

	public void terminate()
	{
		// Closes the pooled connections before dropping the references, so sockets are not left
		// open after the module stops.
		connectsPool.closeAll();
		connectsPool = null;
		service = null;		
	}

	public UamsModuleDescriptor introduce() { return null; }
	public UamsService getService() { return service; }
	/**
	 * Chooses the connection class by probing for java.nio.ByteBuffer: if the class loads, the
	 * channel implementation is used, otherwise the stream one. Any construction failure,
	 * including failure to open the first connections, is rethrown as UamsOperationException with
	 * the nested message.
	 */
	protected UamsService createService() throws UamsOperationException
	{
		boolean jdk14_and_above = false;
		try {
			Class.forName("java.nio.ByteBuffer");
			jdk14_and_above = true;
		}
		catch (ClassNotFoundException cnex) {
			jdk14_and_above = false;
		}

		try {
			if (jdk14_and_above)
				return new ChannelConnection();
			else
				return new SocketConnection();
		}
		catch (Exception ex) {
			throw new UamsOperationException(UamsException.getNestedMessage(ex));
		}
	}

	/**********************************************************************
	 **						  socket connection
	 **/

	protected class SocketConnection implements ObjectConnection,UamsService
	{
		/**
		 * Does the framing of each message on the stream; one instance serves all pooled
		 * connections of this class.
		 */
		protected StreamCommunicator communicator = null;

		/**
		 * Builds and fills the pool before any call can borrow from it; the pool reads poolprops,
		 * so init must already have set them.
		 */
		protected SocketConnection() throws Exception 
		{ 
			connectsPool = createPool();
			((SocketConnPool)connectsPool).init(poolprops); 
			connectsPool.createConnections();

			communicator = new StreamCommunicator(); 
		}

		protected ResourcePool createPool() { return new SocketConnPool(); }

        public String getConnectionName() { return "TCP Socket://" + urlString; }

		/**
		 * Returns a pooled SocketBufferCouple; the caller must pass it to sendObject and
		 * receiveObject and finally to freeConnection, or it is never handed back to the pool.
		 */
		public Object getConnection() throws Exception
		{
			return connectsPool.getIndividualResource();
		}
        /**
         * Reads one framed message into the connection's buffer, then deserializes exactly the
         * used bytes. When pullData hands back a different buffer object, the couple keeps that
         * one so later reads on this connection use it. A fresh object stream is made per message,
         * matching sendObject, which writes a new stream header each time.
         */
        public Object receiveObject(Object conn) throws Exception
		{
			SocketConnection.SocketBufferCouple couple = (SocketConnection.SocketBufferCouple)conn;
			Object response = null;

			StreamCommunicator.BaseBuffer buff = communicator.pullData(couple.instream, couple.buffer);
			if (buff != couple.buffer)
				couple.buffer = buff;

			ByteArrayInputStream  bis = new ByteArrayInputStream(buff.getData(), 0, buff.getUsed());
			if (uamsSerialize) {
				UamsObjectInputStream m_is =null;
				m_is = new UamsObjectInputStream(bis);
				response = m_is.readObject();
			}
			else {
				ObjectInputStream m_is =null;
				m_is = new CheckedObjectInputStream(bis);
				response = m_is.readObject();
			}

            return response;
		}

        /**
         * Serializes the whole request into memory first so pushData can send it as one block; the
         * object stream is flushed so every byte reaches the byte array before it is copied.
         */
        public void sendObject(Object conn,Object request) throws Exception
		{
			ByteArrayOutputStream baos =new ByteArrayOutputStream();
			if (uamsSerialize) {
				UamsObjectOutputStream m_os = null;
				m_os = new UamsObjectOutputStream(baos);
				m_os.writeObject(request);
				m_os.flush();
			}
			else {
				ObjectOutputStream m_os = null;
				m_os = new ObjectOutputStream(baos);
				m_os.writeObject(request);
				m_os.flush();
			}

			SocketConnection.SocketBufferCouple couple = (SocketConnection.SocketBufferCouple)conn;
			communicator.pushData(couple.outstream, baos.toByteArray());

		}

		/**
		 * Returns the connection to the pool without closing it, so its socket and buffer serve
		 * the next borrower.
		 */
		public void freeConnection(Object conn)
		{
			connectsPool.releaseResource(conn);
		}

		/**
		 * Status is not tracked for these connections: the getter always returns 0 and the setter
		 * ignores its argument.
		 */
		public long getConnectionStatus(){return 0;};
		public void setConnectionStatus(long status){};

		/**
		 * One pooled connection: the socket, its buffered streams and the read buffer that
		 * receiveObject may replace.
		 */
		protected class SocketBufferCouple
		{
			protected Socket sock = null;
			protected InputStream  instream = null;
			protected OutputStream outstream = null;
			protected StreamCommunicator.BaseBuffer buffer = null;
		}

		protected class SocketConnPool extends ResourcePool
		{
			public void init(Properties props){super.init(props);}
			/**
			 * The pool's validity check looks only at whether the socket reports connected.
			 */
			protected boolean validateResource(Object resource){return ((SocketBufferCouple)resource).sock.isConnected();}

			/**
			 * Opens a new socket to the configured host and port with keep-alive on and wraps its
			 * streams in buffered streams; any failure is reported as RemoteException carrying the
			 * nested message.
			 */
			protected Object createResource() throws RemoteException
			{
				SocketBufferCouple couple = new SocketBufferCouple();
				couple.buffer = new StreamCommunicator.BaseBuffer(DEFAULT_BUFF_SIZE);
				try {
					couple.sock = new Socket(remoteHost, remotePort);
					couple.sock.setKeepAlive(true);
					couple.instream = new BufferedInputStream(couple.sock.getInputStream());
					couple.outstream = new BufferedOutputStream(couple.sock.getOutputStream());
					return couple; 
				}
				catch (Exception ex) { 
					throw new RemoteException(UamsException.getNestedMessage(ex)); 
				}
			}

			/**
			 * Closes the socket; a failure is printed to standard output and swallowed so the pool
			 * can go on.
			 */
			protected void expireResource(Object resource)
			{
				try { 
					((SocketBufferCouple)resource).sock.close(); 
				} 
				catch (Throwable th) {
					System.out.println("SocketPool: failed to expire: " + UamsException.getNestedMessage(th));
				}
			}
		}		
	}
	/**********************************************************************
	 **						 channel connection
	 **/

	protected class ChannelConnection implements ObjectConnection,UamsService
	{
		/**
		 * Resolved once when the connection class is built and reused for each new channel.
		 */
		protected SocketAddress remoteSA = null;
		protected ChannelCommunicator communicator = null;

		/**
		 * The address and communicator are set up before the pool, because creating the first
		 * connections already uses remoteSA.
		 */
		protected ChannelConnection() throws Exception 
		{
			remoteSA = new InetSocketAddress(remoteHost, remotePort);
			communicator = new ChannelCommunicator();
			// Blocking mode matches the blocking channels the pool creates.
			communicator.setBlocking(true);

			connectsPool = createPool();
			((ChannelConnPool)connectsPool).init(poolprops); 
			connectsPool.createConnections();
		}

		protected ResourcePool createPool() { return new ChannelConnPool(); }

		public String getConnectionName() { return "TCP Channel://" + urlString; }

        public Object getConnection() throws Exception
		{
			return connectsPool.getIndividualResource();
		}

        /**
         * Reads one message through the 4-byte header buffer and the data buffer, then flips the
         * result so it can be read from index 0 up to its limit.
         */
        public Object receiveObject(Object conn) throws Exception
		{
			ChannelConnection.ChannelBufferCouple couple = (ChannelConnection.ChannelBufferCouple)conn;
			Object response = null;

			ByteBuffer buff = communicator.pullData(couple.channel, couple.headerbuffer, couple.databuffer);
			buff.flip();

			byte[] data = null;
			// A heap buffer exposes its backing array directly; a direct buffer does not, so its
			// bytes from 0 to the limit are copied one by one with absolute gets, which leave the
			// position unchanged.
			if (buff.hasArray()) {
				data = buff.array();
			}
			else {
				int datalen = buff.limit();
				data = new byte[datalen];
				for (int i=0; i < datalen; i++) {
					data[i] = buff.get(i);
				}
			}

			ByteArrayInputStream  bis = new ByteArrayInputStream(data);
			if (uamsSerialize) {
				UamsObjectInputStream m_is =null;
				m_is = new UamsObjectInputStream(bis);
				response = m_is.readObject();
			}
			else {
				ObjectInputStream m_is =null;
				m_is = new CheckedObjectInputStream(bis);
				response = m_is.readObject();
			}

			// Runs only when pullData returned a buffer other than the stored one; the couple then
			// gets a new direct buffer of twice that returned buffer's capacity.
			if (buff != couple.databuffer)
				// double the size of user buffer
				couple.databuffer = ByteBuffer.allocateDirect(buff.capacity() * 2);

            return response;
		}

        /**
         * Serializes the request to a byte array, copies it into the connection's data buffer and
         * sends it together with the header buffer.
         */
        public void sendObject(Object conn,Object request) throws Exception
		{
			ByteArrayOutputStream baos =new ByteArrayOutputStream();
			if (uamsSerialize) {
				UamsObjectOutputStream m_os = null;
				m_os = new UamsObjectOutputStream(baos);
				m_os.writeObject(request);
				m_os.flush();
			}
			else {
				ObjectOutputStream m_os = null;
				m_os = new ObjectOutputStream(baos);
				m_os.writeObject(request);
				m_os.flush();
			}

			byte[] data = baos.toByteArray();
			ChannelConnection.ChannelBufferCouple couple = (ChannelConnection.ChannelBufferCouple)conn;
			// Example: a 5000-byte message with the default 4096-byte buffer gets a new 10000-byte
			// direct buffer, which then stays with the connection.
			if (couple.databuffer.capacity() < data.length)
				// double the required size of user buffer
				couple.databuffer = ByteBuffer.allocateDirect(data.length * 2);

			// Clearing resets the position to 0 so the message starts at the buffer's beginning,
			// overwriting whatever the previous exchange left.
			couple.databuffer.clear();
			couple.databuffer.put(data);

			communicator.pushData(couple.channel, couple.headerbuffer, couple.databuffer);
		}

		/**
		 * Both buffers are cleared before release so the next borrower of this connection starts
		 * from position 0.
		 */
		public void freeConnection(Object conn)
		{
			ChannelConnection.ChannelBufferCouple couple = (ChannelConnection.ChannelBufferCouple)conn;
			couple.headerbuffer.clear();
			couple.databuffer.clear();

			connectsPool.releaseResource(conn);
		}

		/**
		 * One pooled connection: the channel, a 4-byte header buffer and a data buffer that send
		 * and receive may replace.
		 */
		protected class ChannelBufferCouple
		{
			protected SocketChannel  channel = null;
			protected ByteBuffer headerbuffer = null;
			protected ByteBuffer databuffer = null;
		}

		protected class ChannelConnPool extends ResourcePool
		{
			public void init(Properties props){super.init(props);}
			/**
			 * Treats a channel as valid while its socket reports connected.
			 */
			protected boolean validateResource(Object resource)
			{
				ChannelConnection.ChannelBufferCouple couple = (ChannelConnection.ChannelBufferCouple)resource; 
				return couple.channel.socket().isConnected();
			}

			/**
			 * Opens a blocking channel to remoteSA with keep-alive on and fresh header and data
			 * buffers; failures become RemoteException with the nested message.
			 */
			protected Object createResource() throws RemoteException
			{
				ChannelConnection.ChannelBufferCouple couple = new ChannelConnection.ChannelBufferCouple();
				couple.headerbuffer = ByteBuffer.allocateDirect(4);
				couple.databuffer = ByteBuffer.allocateDirect(DEFAULT_BUFF_SIZE);
				try {
					couple.channel = SocketChannel.open();
					couple.channel.configureBlocking(true);
					couple.channel.connect(remoteSA);
					couple.channel.socket().setKeepAlive(true);
					return couple; 
				} 
				catch (Exception ex) { 
					throw new RemoteException(UamsException.getNestedMessage(ex)); 
				}
			}

			/**
			 * Closes the channel's socket; errors are printed to standard output and swallowed.
			 */
			protected void expireResource(Object resource)
			{
				try { 
					((ChannelConnection.ChannelBufferCouple)resource).channel.socket().close(); 
				} 
				catch (Throwable th) {
					System.out.println("ChannelPool: failed to expire: " + UamsException.getNestedMessage(th));
				}
			}
		}

        /**
         * Same constant status as the stream connection: the getter always returns 0 and the
         * setter does nothing.
         */
        public long getConnectionStatus(){return 0;};
        public void setConnectionStatus(long status){};
	}
}
