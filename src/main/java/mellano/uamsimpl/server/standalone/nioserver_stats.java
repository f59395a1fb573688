package mellano.uamsimpl.server.standalone;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * nioserver_stats is a client to test the behaviour of the NIOServer. It
 * communicates with the NIOServer through UDP and provides statistics under
 * given periodity (in seconds). Default period for the nioserver_stats is
 * 5 sec.
 * <p>
 * 
 * <PRE>
 * 
 * 1. run the server by : java NIOServer
 * 
 * 2. run this client by : java nioserver_stats -server=127.0.0.1:8091
 * -delay=5
 * 
 * 3. statistics will be delivered periodicaly in the stdout.
 * 
 * </PRE>
 * 
 * 
 * @see NIOServer
 */
public class nioserver_stats
{
  public static final String SERVER        = "-server=";
  public static final String DELAY         = "-delay=";
  
  /**
   * This is the retry wait when no delay is given. A delay of 0 still stops after one report.
   */
  public static final int    DEFAULT_DELAY = 5000;

  protected static byte[]    signature = null;
  
  static
  {
    // The request payload is this signature, encoded with the platform default charset.
    signature = "uams server".getBytes();
  }
  
  public static String USAGE =
    "usage: nioserver_stats [options]\n" + 
    "\toptions:\n" + 
    "\t\t-server=<server>\n" +
    "\t\t[-delay=<periodity.>]";
  
  public static void main(String[] args) throws Exception
  {
    String server = null;
    int delay = 0;
    
    int len = args == null ? 0 : args.length;
    if (len == 0 || args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("-help"))
    {
      System.out.println(USAGE);
      System.exit(0);
    }

    for (int i = 0; i < len; i++)
    {
      if (args[i].startsWith(SERVER))
      {
        server = args[i].substring(SERVER.length());
      }
      else
        if (args[i].startsWith(DELAY))
        {
          // The option is in seconds and is stored in ms, e.g. -delay=5 gives 5000.
          delay = 1000 * Integer.parseInt(args[i].substring(DELAY.length()));
        }
    }
    
    if (server == null)
    {
      System.out.println(USAGE);
      System.exit(0);
    }
    
    DatagramChannel dc = DatagramChannel.open();
    URL url = new URL("http://"+ server);
    SocketAddress srvSA = new InetSocketAddress(url.getHost(), url.getPort());
    dc.configureBlocking(false);
    
    ByteBuffer buff = ByteBuffer.allocate(1024);
    
    ServerStatistics stats = new ServerStatistics();
    do
    {
      buff.put(signature);
      // flip limits the buffer to the signature bytes for send.
      buff.flip();
      
      System.out.println("");
      // i starts nonzero so the first request goes out at once. Every retry after that sleeps
      // first.
      int i = 7;
      // retry the request until an answer arrives, waiting between attempts
      while(buff.position() == 0)
      {
        if(i == 0)Thread.sleep(delay > 0 ? delay : DEFAULT_DELAY);
        if(i == 0)buff.put(signature).flip();
        System.out.println("..sending request..");
        dc.send(buff, srvSA);
        
        buff.clear();
        // On a non-blocking channel, receive returns at once without data when nothing has
        // arrived. The position then stays 0 and the loop sends again.
        dc.receive(buff);
        i = 0;
      }
      
      stats.init(buff);
      
      System.out.println(" Server " + server + " statistics:");
      System.out.println("------------------------------------");
      System.out.println(stats);
      
      System.out.println("");
      System.out.println("");
      System.out.println("");
      
      // A positive delay repeats the report periodically; otherwise the program ends after one.
      if (delay > 0)
      {
        try
        {
          Thread.sleep(delay);
        }
        catch (InterruptedException iex)
        {
        }
      }
    }while(delay > 0);
  }
}
