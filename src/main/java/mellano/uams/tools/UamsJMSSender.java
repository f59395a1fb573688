package mellano.uams.tools;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Publishes one message to a JMS topic asking receivers to switch database cluster and/or pool.
 * The constructor opens the connection and send() reuses it.
 */
public class UamsJMSSender
{
    private TopicConnectionFactory m_conFactory;
    private TopicConnection m_connection;
    private TopicPublisher m_publisher;
    private TopicSession m_pubSession;
    private Properties m_propsFromFile;
    private String m_username;


    /**
     * UamsJMSSender default constants
     */
    private static final String DEFAULT_FACTORY_JNDI_NAME = "UamsConnectionFactory";
    private static final String DEFAULT_TOPIC_JNDI_NAME = "UamsTopic";
    private static final String INITIAL_CONTEXT_FACTORY = "INITIAL_CONTEXT_FACTORY";
    private static final String FACTORY_JNDI_NAME = "FACTORY_JNDI_NAME";
    private static final String TOPIC_JNDI_NAME = "TOPIC_JNDI_NAME";
    
    /**
     * Defines a list of supported server containers
     */
    public enum ContainerType{
        /**
         * Each constant holds the JNDI initial context factory class for that container. WAS holds
         * null, so the constructor rejects it as unsupported.
         */
        WL("weblogic.jndi.WLInitialContextFactory"),
        WAS(null); //TODO: WAS configuration missing
        
        private String m_connectionFactory;
        
        ContainerType(String connectionFactory)
        {
            m_connectionFactory = connectionFactory;
        }
        
        public String getConnectionFactory(){
            return m_connectionFactory;
        }
        
    }
    /**
     * List holds the names of the clusters defined for the application
     * */
    public static List<String> clusterName = Arrays.asList("SESSION_CLUSTER", "JDBC_CLUSTER");
    /**
     * List holds the names of the pools defined for the application
     * */
    public static List<String> poolName = Arrays.asList("primary", "redundant1", "redundant2");
    
    /**
     * Constructor. This method does the following initialization steps:
     * <OL>
     * <LI>Reads property file</LI>
     * <LI>Establish connection with JMS server</LI>
     * <LI>create JMS session</LI>
     * </OL> 
     * @param username Username to accesses JMS server
     * @param password Password to authenticate username with JMS server
     * @param url  URL of JMS server. If not specified local property file should be provided
     * @param container Server container type which the application is running from. Matches internal enum type, options are WL|WAS
     * @throws Exception Failed to initialize connection
     */
    public UamsJMSSender (String username, String password, String url, String container) throws Exception
    {
        // Checked first, so missing credentials fail before the property file is read or JNDI is
        // touched.
        if(username == null || password == null)
        {
            throw new IllegalArgumentException("Username and password must be speciied");
        }
        m_username = username;
        // The property file is optional. When this system property is set, the file must exist and
        // be loadable or construction stops.
        String fileName = System.getProperty("jms.connection.props");
        if(fileName !=null)
        {
            m_propsFromFile = new Properties();
            File propFile = new File(fileName);
            if(!propFile.exists())
            {
                throw new IllegalArgumentException("Specified property file does not exist");
            }
            try
            {
                FileInputStream in = new FileInputStream(propFile);
                try
                {
                    m_propsFromFile.load(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
               throw new IllegalArgumentException("Failed to read property file "+fileName + "." + e.getMessage());
            }
            
        }
        // The file is loaded first because a null url falls back to its INITIAL_CONTEXT_FACTORY
        // entry. With no file and no url this throws.
        if(url == null)
        {
            String urlFromProps = getPropertyFormFile(INITIAL_CONTEXT_FACTORY);
            if(urlFromProps == null)
            {
                throw new IllegalArgumentException("Connection URL was not specified neither in parameter not in property file");
            }
            url = urlFromProps;
        }
        if(container == null)
        {
            throw new IllegalArgumentException("Server type was not specified");
        }
        ContainerType containerType = null;
        try
        {
            // Names are matched exactly and case-sensitively ("WL", not "wl"). An unknown name
            // leaves containerType null and is reported below with this class's own message.
            containerType = ContainerType.valueOf(container);
        }
        catch (Exception e) {}
        if (containerType == null || containerType.getConnectionFactory() == null) 
        {
            throw new IllegalArgumentException("Server type " + container + " is not supported");
        }

        // JNDI names come from the file when present, otherwise from the built-in defaults.
        String factoryJNDIName = getPropertyFormFile(FACTORY_JNDI_NAME);
        if (factoryJNDIName == null)
        {
            factoryJNDIName = DEFAULT_FACTORY_JNDI_NAME;
        }
        String topicJNDIName = getPropertyFormFile(TOPIC_JNDI_NAME);
        if (topicJNDIName == null)
        {
            topicJNDIName = DEFAULT_TOPIC_JNDI_NAME;
        }

        // The same credentials authenticate both the JNDI lookup and the topic connection.
        Properties env = new Properties();
        env.put(Context.SECURITY_PRINCIPAL, username);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.INITIAL_CONTEXT_FACTORY, containerType.getConnectionFactory());
        env.put(Context.PROVIDER_URL, url);
        InitialContext jndi = new InitialContext(env);
        try
        {
        
        m_conFactory = (TopicConnectionFactory) jndi.lookup(factoryJNDIName);
        m_connection = m_conFactory.createTopicConnection(username, password);
        try
        {
        // The session is non-transacted with auto-acknowledge, so each publish goes out on its own
        // without a commit.
        m_pubSession = m_connection.createTopicSession(
                false, Session.AUTO_ACKNOWLEDGE);

        Topic topic = (Topic) jndi.lookup(topicJNDIName);

      //    Create a publisher.
      m_publisher= m_pubSession.createPublisher(topic);
      // The connection is started only after the publisher exists, as the last step of setup.
      m_connection.start();
        }
        catch (Exception e)
        {
            try
            {
                m_connection.close();
            }
            catch (JMSException ce)
            {
                //donothing
            }
            throw e;
        }
        }
        finally
        {
            jndi.close();
        }
        
    }
    
    /**
     * Returns null when no property file was loaded or the key is absent. Callers treat null as
     * "use the default".
     */
    private String getPropertyFormFile (String key) throws IllegalArgumentException{   
        if(m_propsFromFile != null){
            return m_propsFromFile.getProperty(key);
         
        }
        return null;
    }
    /**
     * 
     * This method sends a new JMS message with the provided cluster and pool names
     * as JMS message properties
     * @param dbClusterName is a Cluster name to switch to </br>
     *                 Set to null in order to use next available cluster within the predefined cluster list
     * @param dbPoolName is a DB from the predefined pool list. </br>
     *              Set to null in order to use next available DB alias within the predefined pool list 
     *              
     * @throws JMSException In case where JMS publish call fails, such exception will propagate to the caller
     */
    
    public void send(String dbClusterName, String dbPoolName) throws JMSException
    {
        Message message = m_pubSession.createMessage();
        // An omitted property tells receivers to pick the next available cluster or pool
        // themselves.
        if(dbClusterName != null)
        {
            message.setStringProperty("CLUSTER_NAME", dbClusterName);
        }
        if(dbPoolName != null)
        {
            message.setStringProperty("POOL_NAME", dbPoolName);
        }
        try
        {
            // Falls back to "Unknown" so a failed host lookup never blocks the send.
            message.setStringProperty("SENDING_HOST", InetAddress.getLocalHost().getHostAddress());
        }
        catch (UnknownHostException e)
        {
            message.setStringProperty("SENDING_HOST", "Unknown");
        }
        message.setStringProperty("SENDING_USER", m_username);
        
        m_publisher.publish(message);
        
    }
    /**
     * Close connection with JMS
     */
    public void close()
    {
        try
        {
            m_pubSession.close();
            m_publisher.close();
            m_connection.close();
        }
        catch (JMSException e)
        {
            //donothing
        }
    }
    /**
     * Utility method to run sender from command line
     * @param args 
     * [0] username<BR>
     * [1] Password <BR>
     * [2] URL<BR> 
     * [3] Server type [WL|WAS]<BR>
     * [4]..[N] Optional parameters [DB_CLUSTER_NAME][DB_POOL_NAME]
     */
    public static void main(String[] args)
    {
        // With fewer than four arguments this prints usage and returns without connecting.
        if(args.length < 4)
        {
            printUsage(null);
        }
        else
        {
            UamsJMSSender sender = null;
            try
            {
                sender = new UamsJMSSender(args[0], args[1], args[2], args[3]);
                
            }
            catch (Exception e)
            {
                System.out.println("Failed to establish JMS connection");
                e.printStackTrace(System.out);
                // Exiting here means sender is non-null in the code below.
                System.exit(1);
            }
            try
            {
                validateAndSend(args, sender);
            }
            catch (JMSException e)
            {
                System.out.println("Failed to send JMS message");
                e.printStackTrace(System.out);
                System.exit(1);
            }
            if(sender != null)
            {
                sender.close();
            }
        }
    }
    private static void validateAndSend(String[] params, UamsJMSSender sender) throws JMSException
    {
        String dbPoolName = null;
        String dbClusterName = null;
        // Arguments after the fourth are optional and may come in any order. Each is matched
        // exactly against clusterName and poolName, unmatched ones are ignored, and a later match
        // replaces an earlier one. Example: "JDBC_CLUSTER foo redundant1" sends
        // CLUSTER_NAME=JDBC_CLUSTER and POOL_NAME=redundant1.
        int length = params.length - 4;
        if(length > 0)
        {
            String[] targetArgs = new String[length];
            System.arraycopy(params, 4, targetArgs, 0, length);
            for (String arg : targetArgs) {
                if (arg != null && clusterName.contains(arg)) dbClusterName = arg;
                if (arg != null && poolName.contains(arg)) dbPoolName = arg;
        }
        }
        sender.send(dbClusterName, dbPoolName);
    }
    public static void printUsage(String error)
    {
        if(error != null){
            System.out.println(error);
        }
        System.out.println("UamsJMSSender username password URL serverType [DB_CLUSTER_NAME] [DB_POOL_NAME] [-Djms.connection.props='path_to_property_file']\n");
        System.out.println("\tusername,password    - JMS server connection credentials");
        System.out.println("\tURL                  - Server confection URL e.g. t3://jms-host.example:61005");
        System.out.println("\tserverType           - [WL|WAS]");
        System.out.println("\tDB_CLUSTER_NAME      - Optional parameter specifying the cluster name to switch to.");
        System.out.println("\t                       If not specified next available cluster will be used.");
        System.out.println("\t DB_POOL_NAME        - Optional parameter specifying the connection pool name to switch to. ");
        System.out.println("\t                       If not specified next available pool within the specified cluster will be used");
        System.out.println("\tjms.connection.props – Optional JVM parameter. In case where default JMS topic connection parameters ");
        System.out.println("\t                       has to be use this property file.");
    }
}
