/*
 * Command-line entry point. It reads a port and a pool size, each either a number or "default",
 * starts a TCPServer with daemon threads, and stops it when a byte arrives on standard input.
 */
package mellano.uamsimpl.server.tcplistener;

public class Uamsd
{
	private static final int DEFAULT_THREADPOOL_SIZE = 10;

	static final int DEFAULT_PORT = 9999;

	/***************************************************************************************************
	 * Private constructor
	 **************************************************************************************************/

	private Uamsd()
	{}

	/***************************************************************************************************
	 * main method
	 * 
	 * @param args
	 *            command line arguments
	 **************************************************************************************************/
	public static void main(String args[])
	{
		int port = DEFAULT_PORT;
		int threads = DEFAULT_THREADPOOL_SIZE;

		System.out.println("UAMS Server");

		//
		// Checking arguments
		//
		if (args.length != 2)
		{
			// Any argument count other than two prints usage and returns without starting; for
			// example, running with no arguments ends here.
			System.out
					.println(
							"usage: java srv.Uamsd <port> <threads>\n" + 
									 "   where:\n" +
									 "     <port> is the service port numbert or \"default\" to use default port.\n" +
									 "     <threads> is a size of the server thread pool or \"default\".\n" + 
									 "     Defaults: \n" +
									 "       port:    "
							+ DEFAULT_PORT + "\n" + "       threads: " + DEFAULT_THREADPOOL_SIZE + "\n" +
									 "\n   Press Enter to stop the server.");
			return;
		}

		// Integer.parseInt throws NumberFormatException for a value such as "abc"; this happens
		// outside the try below, so the fatal-error handler does not report it.
		if (!args[0].equals("default")) port = Integer.parseInt(args[0]);
		if (!args[1].equals("default")) threads = Integer.parseInt(args[1]);

		try
		{
			//
			// Create TCP server and start it
			//
			TCPServer srv = new TCPServer(port, threads, true);
			// The server was built with daemon set to true, so its threads do not keep the JVM
			// alive once main returns.
			srv.startServer();

			System.out.println("Server started on port " + port + " Threadpool size: " + threads);

			//
			// Waiting for a key to be pressed
			//
			System.in.read();
			// Reached after System.in.read returns, that is, after Enter is pressed or input ends.
			srv.stopServer();
			System.out.println("Server stoped");
		}
		catch (Exception e)
		{
			System.out
					.println(
							"---------------------------------------------------------------------\n" + 
									 "  Fatal Server Error: " + e.getMessage() + "\n" + 
									 "Stack Trace:\n");

			e.printStackTrace();
		}
	}
}
