/*
 * Stress-tests a socket server. main turns prefixed command-line flags into settings and starts
 * the requested number of threads, each running its own instance. Each instance's run calls
 * botRun, which connects to host:port and loops: it sends a random-length block of random bytes
 * through StreamCommunicator, reads the reply, and now and then pauses or closes and reopens its
 * connection. All instances share the static error_happened flag that keeps their loops going, and
 * an exception in any one of them ends the whole process.
 */
package mellano.uamsimpl.server.standalone;

import mellano.uamsimpl.shared.comm.generic.socket.StreamCommunicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

/**
 * nioserver_botclient is a stress-test client for the NIOServer. Each bot
 * thread sends chunks of random data of random length to the server and reads
 * the answer back, and at random moments pauses or disconnects and reconnects
 * after a random delay.
 * 
 * @see NIOServer
 */
public class nioserver_botclient implements Runnable
{
  /**
   * Each flag is matched by prefix, and its value is the rest of the argument, so "-threads=4"
   * yields 4. No prefix here starts another, so the order of the checks in main does not change
   * which branch matches.
   */
  public static final String SERVER            = "-server=";
  public static final String THREADS           = "-threads=";
  public static final String START_DELAY       = "-start_delay=";
  public static final String MAX_CHUNK         = "-max_chunk=";
  public static final String DELAY_PROBABILITY = "-delay_freq=";
  public static final String MAX_DELAY         = "-delay_max=";
  public static final String DISCONNECT_PROBABILITY     = "-disc_freq=";
  public static final String MAX_DISCONNECT_DELAY       = "-disc_delay_max=";
  public static final String MODE              = "-mode=";
  
  public static final String DEBUG_MODE_ARGS    = "debug";
  public static final String NORMAL_MODE_ARG    = "normal";
  public static final String SILENT_MODE_ARG    = "silent";
  
  /**
   * DEBUG_MODE prints a marker for each send, reply, pause and disconnect. NORMAL_MODE prints one
   * line per disconnect. SILENT_MODE prints nothing inside the work loop.
   */
  protected static final int DEBUG_MODE         = 0;
  protected static final int NORMAL_MODE        = 1;
  protected static final int SILENT_MODE        = 2;
  
  protected String          server             = null;
  protected int             threads            = 1;
  protected int             max_chunk          = 8192;
  /**
   * del_prob and dsk_prob are the N in "about one loop in N". The defaults are a pause on about 1
   * loop in 25 and a disconnect on about 1 in 75. Zero turns the event off.
   */
  protected int             del_prob           = 25;
  protected int             max_delay          = 1000;
  protected int             dsk_prob           = 75;
  protected int             mxdsk_dl           = 500;
  protected int             mode               = DEBUG_MODE;
  
  /**
   * Static, so one value is shared by every bot thread; each loop runs while it is false.
   */
  protected static boolean  error_happened     = false;
  static String USAGE =
    "usage: client [options]\n" + 
    "\toptions:\n" + 
    "\t\t-server=<server>\n" +
    "\t\t[-threads=<threads no.>]\n" +
    "\t\t[-start_delay=<threads start delay(ms)>]\n" +
    "\t\t[-max_chunk=<max chunk len>]\n" +
    "\t\t[-delay_freq=<delay probability>]\n" +
    "\t\t[-delay_max=<max delay>]\n" +
    "\t\t[-disc_freq=<disconnect probability>]\n" +
    "\t\t[-disc_delay_max=<max discconnected delay\n" +
    "\t\t[-mode=<" + DEBUG_MODE_ARGS + "|" + NORMAL_MODE_ARG + "|" + SILENT_MODE_ARG + ">]";


  public nioserver_botclient(String server, int threads, int max_chunk, int del_prob, int max_delay, int dsk_prob, int mxdsk_dl, int mode)
  {
    this.server  = server;
    this.threads = threads;
    this.max_chunk  = max_chunk;
    this.del_prob   = del_prob ;
    this.max_delay  = max_delay;
    this.dsk_prob   = dsk_prob ;
    this.mxdsk_dl   = mxdsk_dl ;
    this.mode       = mode;
  }
  
  public static void main(String[] args) throws Exception
  {
    String server             = null;
    int threads               = 1;
    int start_delay           = 0;
    int max_chunk             = 8192;
    int del_prob              = 25;
    int max_delay             = 1000;
    int dsk_prob              = 75;
    int mxdsk_dl              = 500;
    int mode                  = DEBUG_MODE;
    
    // With no arguments, or a first argument of -h or -help, the usage text is printed and the
    // process exits before any parsing.
    int len = args == null ? 0 : args.length;
    if (len == 0 || args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("-help"))
    {
      System.out.println(USAGE);
      System.exit(0);
    }


    // Unknown flags and modes are reported and skipped. A non-numeric value makes Integer.parseInt
    // throw NumberFormatException out of main.
    for (int i = 0; i < len; i++)
    {
      if (args[i].startsWith(SERVER))
      {
        server = args[i].substring(SERVER.length());
      }
      else
        if (args[i].startsWith(THREADS))
        {
          threads = Integer.parseInt(args[i].substring(THREADS.length()));
        }
        else
          if (args[i].startsWith(START_DELAY))
          {
            start_delay = Integer.parseInt(args[i].substring(START_DELAY.length()));
          }
          else
            if (args[i].startsWith(MAX_CHUNK))
            {
              max_chunk = Integer.parseInt(args[i].substring(MAX_CHUNK.length()));
            }
            else 
              if (args[i].startsWith(DELAY_PROBABILITY))
              {
                del_prob = Integer.parseInt(args[i].substring(DELAY_PROBABILITY.length()));
              }
              else
                if (args[i].startsWith(MAX_DELAY))
                {
                  max_delay = Integer.parseInt(args[i].substring(MAX_DELAY.length()));
                }
                else 
                  if (args[i].startsWith(DISCONNECT_PROBABILITY))
                  {
                    dsk_prob = Integer.parseInt(args[i].substring(DISCONNECT_PROBABILITY.length()));
                  }
                  else
                    if (args[i].startsWith(MAX_DISCONNECT_DELAY))
                    {
                      mxdsk_dl = Integer.parseInt(args[i].substring(MAX_DISCONNECT_DELAY.length()));
                    }
                    else
                      if (args[i].startsWith(MODE))
                      {
                        String modeStr = args[i].substring(MODE.length());
                        if(DEBUG_MODE_ARGS.equalsIgnoreCase(modeStr))
                        {
                          mode = DEBUG_MODE;
                        }
                        else if(NORMAL_MODE_ARG.equalsIgnoreCase(modeStr))
                        {
                          mode = NORMAL_MODE;
                        }
                        else if(SILENT_MODE_ARG.equalsIgnoreCase(modeStr))
                        {
                          mode = SILENT_MODE;
                        }
                        else
                        {
                          System.out.println("unknown mode ignored : " + modeStr);
                        }
                      }
                      else
                      {
                        System.out.println("unknown flag: " + args[i]);
                      }                        
    }
    
    // -server is the only required flag; every other setting keeps the default declared above.
    if (server == null)
    {
      System.out.println(USAGE);
      System.exit(0);
    }
    
    System.out.println(" --- starting --- ");
    error_happened = false;
    // Each thread gets its own instance, so socket, buffer and Random are per thread. A threads
    // value of zero or less starts none.
    for(int i=0; i<threads; i++)
    {
      nioserver_botclient bot = new nioserver_botclient(server, threads, max_chunk, del_prob, max_delay, dsk_prob, mxdsk_dl, mode);
      new Thread(bot, "BotRunner-" + i).start();
      // The pause also follows the last thread started, and it is skipped when only one thread is
      // requested.
      if(threads > 1 && start_delay > 0)Thread.sleep(start_delay);
    }
    
  }
  
  
  /**
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    try
    {
      botRun();
    }
    catch (Throwable th)
    {
      // Any Throwable, including an I/O error from a dropped connection, is printed, and
      // System.exit then stops every bot, not just this one.
      System.out.println("Bot failed for thread " + Thread.currentThread() + " :: " + th);
      th.printStackTrace();
      System.out.println(" ... Terminating ... ");
      System.exit(0);
    }
  }

  protected void botRun() throws IOException, InterruptedException
  {
    URL url = new URL("http://"+ server);
    // A SecureRandom supplies the seed so that bots started at the same moment still produce
    // different sequences.
    SecureRandom secrnd = new SecureRandom();
    secrnd.setSeed(secrnd.generateSeed(8));
    long seed = secrnd.nextLong();
    Random random = new Random();
    random.setSeed(seed);
    
    Socket sk = new Socket(url.getHost(), url.getPort());
    BufferedInputStream bis = new BufferedInputStream(sk.getInputStream());
    BufferedOutputStream bos = new BufferedOutputStream(sk.getOutputStream());
    StreamCommunicator communicator = new StreamCommunicator();
    StreamCommunicator.BaseBuffer buffer = new StreamCommunicator.BaseBuffer(1024);
    
    // now let's do some work.
    while(!error_happened)
    {
      // With max_chunk set to 0 no data is exchanged, and the loop only pauses and reconnects.
      if(max_chunk != 0)
      {
        int out_len = 0;
        // nextInt() % max_chunk lies strictly between -max_chunk and max_chunk. Zero is redrawn
        // and the sign dropped, so the length is 1 to max_chunk-1. Example: -20000 % 8192 = -3616,
        // sent as 3616 bytes.
        do { out_len = random.nextInt() % max_chunk; }while(out_len == 0);
        out_len = (out_len < 0 ? -out_len : out_len);
        
        byte[] outbuff = new byte[out_len];
        random.nextBytes(outbuff);
        
        System.out.flush();
        
        // The buffer only grows. A new one is made when the block would not fit, and otherwise the
        // existing one is reused.
        if(buffer.getData().length < outbuff.length) buffer = new StreamCommunicator.BaseBuffer(outbuff.length);
        buffer.setData(outbuff);
        
        communicator.pushData(bos, buffer); 
        if(mode == DEBUG_MODE){ System.out.print(".<" + outbuff.length + ">"); System.out.flush(); }
        // pullData returns the buffer holding the reply, and getUsed gives the number of bytes
        // received.
        buffer = communicator.pullData(bis, buffer);
        if(mode == DEBUG_MODE){ System.out.print(":<" + buffer.getUsed() + ">"); System.out.flush(); }
      }
      
      // nextInt() % del_prob is zero for about 1 value in del_prob.
      if(del_prob != 0 && random.nextInt() % del_prob == 0)
      {
        int delay = 0;
        // Same draw as for the chunk length: the pause is 1 to max_delay-1 ms. A max_delay of 0
        // makes the % throw ArithmeticException, which run turns into process exit.
        do {delay = (random.nextInt() % max_delay);}while(delay == 0); 
        delay = (delay < 0 ? -delay : delay);
        if(mode == DEBUG_MODE){ System.out.print("_<" + delay + ">"); System.out.flush(); }
        // wait needs the caller to hold the monitor of the object waited on. Nothing notifies this
        // local Random, so the wait acts as a sleep of up to delay ms.
        synchronized(random)
        {
          random.wait(delay);
        }
      }
      
      if(dsk_prob != 0 && random.nextInt() % dsk_prob == 0)
      {
        try
        {
          // Close failures are ignored, because the connection is being dropped on purpose.
          bis.close();
          bos.close();
          sk.close();
        }catch(Throwable th) {}
        
        int delay = 0;
        // When mxdsk_dl is 0 the draw yields 0 and the loop ends at once, so the bot reconnects
        // immediately. Otherwise the delay is 1 to mxdsk_dl-1 ms.
        do {delay = (mxdsk_dl > 0 ? random.nextInt() % mxdsk_dl : 0);}while(mxdsk_dl != 0 && delay == 0); 
        delay = (delay < 0 ? -delay : delay);
        
        // SILENT_MODE has no case, so a disconnect is not reported.
        switch(mode)
        {
        case DEBUG_MODE: System.out.print("*<" + delay + ">"); System.out.flush(); break;
        case NORMAL_MODE: System.out.println("" + Thread.currentThread() + ": disconnected for " + delay + " ms."); break;
        }
        
        if(mxdsk_dl != 0)
        {
          synchronized(random)
          {
            random.wait(delay);
          }
        }
        
        // Only the socket and streams are replaced. The communicator, buffer and Random carry over
        // to the new connection, and a failed connect ends the bot through run.
        sk = new Socket(url.getHost(), url.getPort());
        bis = new BufferedInputStream(sk.getInputStream());
        bos = new BufferedOutputStream(sk.getOutputStream());
      }
    }
  }
}
