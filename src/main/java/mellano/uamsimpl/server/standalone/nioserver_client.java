package mellano.uamsimpl.server.standalone;

import mellano.uamsimpl.shared.comm.generic.socket.StreamCommunicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.Socket;
import java.net.URL;

/**
 * nioserver_client is a client to test the behaviour of the NIOServer. To run
 * this client:
 * <p>
 * 
 * <PRE>
 * 
 * 1. run the server by : java NIOServer 8091 &lt;hit enter&gt;
 * 
 * 2. run this client by : java nioserver_client 127.0.0.1:8091
 * 
 * 3. type characters at terminal. Words exit/quit will trigger client
 * termination. Any typed buffer is sent to the server for echoing. The results
 * are displayed at client's terminal.
 * 
 * </PRE>
 * 
 * 
 * @see NIOServer
 */
public class nioserver_client
{
  public static void main(String[] args) throws Exception
  {
    System.out.println(" --- starting --- ");

    if (args == null || args.length == 0)
    {
      System.out.println("usage: client <url>");
      System.exit(0);
    }

    String urlStr = args[0];
    URL url = new URL("http://" + urlStr);

    Socket sk = new Socket(url.getHost(), url.getPort());
    BufferedInputStream bis = new BufferedInputStream(sk.getInputStream());
    BufferedOutputStream bos = new BufferedOutputStream(sk.getOutputStream());
    StreamCommunicator communicator = new StreamCommunicator();
    StreamCommunicator.BaseBuffer buffer = new StreamCommunicator.BaseBuffer(1024);

    StreamTokenizer st = new StreamTokenizer(new InputStreamReader(System.in));
    // Numbers are sent as typed, as words.
    st.ordinaryChars('-', '9'); st.wordChars('-', '9');

    System.out.print(">");
    System.out.flush();
    // Tokens are split at whitespace, so each typed word is sent as its own request.
    while (st.nextToken() != StreamTokenizer.TT_EOF)
    {
      String arg = st.sval != null ? st.sval : String.valueOf((char) st.ttype);

      if (!"quit".equalsIgnoreCase(arg) &&
          !"exit".equalsIgnoreCase(arg))
      {
        System.out.println(" ::: sending: " + arg);
        byte[] outdata = arg.getBytes();
        // The buffer is reallocated only when too small; otherwise it is reused.
        if (buffer.getData().length < outdata.length)
          buffer = new StreamCommunicator.BaseBuffer(outdata.length);
        System.arraycopy(outdata, 0, buffer.getData(), 0, outdata.length);

        communicator.pushData(bos, buffer);
        // pullData's result replaces buffer, since it may return a different buffer.
        buffer = communicator.pullData(bis, buffer);

        System.out.println(" ::: received: " + buffer.getUsed() + " bytes.");
        // This decodes with the platform default charset, matching getBytes above.
        String s_out = new String(buffer.getData(), 0, buffer.getUsed());
        System.out.println(" ::: received string: " + s_out);

        System.out.print(">");
        System.out.flush();
      }
      else
      {
    	  // quit or exit leaves the loop, and the streams and socket are then closed.
    	  break;
      }
    }

    // close streams
    bis.close();
    bos.close();
    sk.close();
    System.exit(0);
  }
}
