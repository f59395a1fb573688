/*
 * Client module that sends each request to a configured HTTP or HTTPS URL as a serialized Java
 * object in a PUT body and reads a serialized object back from the response. init reads the URL,
 * serialization format, server type and timeouts, and createService supplies the connection
 * object. Its methods are used in order: getConnection opens a new connection per exchange,
 * sendObject writes the body, receiveObject reads the reply and freeConnection disconnects.
 * Nothing is pooled or reused between exchanges.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamscore.io.UamsObjectInputStream;
import mellano.uamscore.io.UamsObjectOutputStream;
import mellano.uamsimpl.client.comm.generic.ObjectConnection;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import weblogic.net.http.HttpsURLConnection;

public class URLObjectConnModule extends UamsAbstractModule
{
    /**
     * Every connection this module opens uses this request method, so the server side must accept
     * PUT.
     */
    public static final String HTTP_METHOD = "PUT";

    protected static final String PN_URL          = "url";
    protected static final String PN_SERVER_TYPE  = "server.type";
    public static final String PN_UAMS_SERIALIZATION   = "uams.serialization";
    public static final boolean  DEFAULT_UAMS_SERIALIZATION = false;

    public static final String DEFAULT_SERVER_TYPE    = "UNDEFINED";
    public static final int    WEBLOGIC                = 0;
    public static final int    JavaTYPE                =10;

    protected String urlString = null;
    protected boolean uamsSerialize = false;
    protected boolean m_sslConn= false;
    /**
     * Set when server.type names the specific application server; together with m_sslConn it
     * selects that server's HTTPS connection class and changes how receiveObject closes its
     * stream.
     */
    protected boolean m_WebLogicType= false;

    //http connection time out in miliseconds 
    protected final int DEFUALT_HTTP_CONNECTION_TIMEOUT = 0;
    protected final String PN_HTTP_CONNECTION_TIMEOUT  = "http.connection.timeout";
    /**
     * Both timeouts are handed to the connection in milliseconds; the default 0 means waiting
     * without limit.
     */
    protected int httpConnectionTimeOut=DEFUALT_HTTP_CONNECTION_TIMEOUT;

    //http Read time out in miliseconds
    protected final int DEFUALT_HTTP_READ_TIMEOUT = 0;
    protected final String PN_HTTP_READ_TIMEOUT  = "http.read.timeout";
    protected int httpReadTimeOut=DEFUALT_HTTP_READ_TIMEOUT;



    public void  init(UamsModuleManagmentContext ctx,UamsConfigProperties props) throws UamsOperationException
    {
        urlString = props.getString(PN_URL,null);
        if (urlString == null ) {
            throw new UamsConfigurationException("URL of UAMS server not defined");
        }

        m_sslConn = urlString.indexOf("https") >= 0;
        uamsSerialize = props.getBoolean(PN_UAMS_SERIALIZATION,DEFAULT_UAMS_SERIALIZATION);
        String temp = props.getString(PN_SERVER_TYPE, DEFAULT_SERVER_TYPE);
        // Matched case-insensitively against two accepted spellings; any other value, including
        // the default, leaves the flag false.
        if(temp.equalsIgnoreCase("WL") || temp.equalsIgnoreCase("WebLogic"))
        {
            m_WebLogicType =true;
        }
        httpConnectionTimeOut = props.getInt(PN_HTTP_CONNECTION_TIMEOUT, DEFUALT_HTTP_CONNECTION_TIMEOUT);
        // Negative values are rejected, while 0 passes and keeps the unlimited wait.
        if(httpConnectionTimeOut <0)
        {
            throw new UamsConfigurationException("HTTP CONNECTION TIMEOUT must be greater then 0");
        }
        httpReadTimeOut = props.getInt(PN_HTTP_READ_TIMEOUT, DEFUALT_HTTP_READ_TIMEOUT);
        if(httpReadTimeOut <0)
        {
            throw new UamsConfigurationException("HTTP READ TIMEOUT must be greater then 0");
        }
        // The base class init is called only after every property here has been read and checked.
        super.init(ctx, props);
    }

    protected UamsService createService() throws UamsOperationException
    {
        return new URLObjectConnection();
    }

    private class URLObjectConnection implements ObjectConnection,UamsService
    {
       /**
        * Starts at 1; it is only stored by the setter and returned by the getter.
        */
       protected long connectionStatus =  1L;

        public URLObjectConnection()
        {
        }
        /**
         * Opens a new, not yet connected connection on each call; the three branches set identical
         * options and differ only in the class cast to. Output is enabled so sendObject can write
         * the body, and caching is off so each reply comes from the server.
         */
        public Object getConnection() throws Exception
        {
            URL url = new URL(urlString);
            if(m_sslConn)
            {
                if(m_WebLogicType)
                {
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setDefaultUseCaches(false);
                    connection.setRequestMethod(HTTP_METHOD);
                    connection.setConnectTimeout(httpConnectionTimeOut);
                    connection.setReadTimeout(httpReadTimeOut);
                    return connection;
                }
                else
                {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setDefaultUseCaches(false);
                    connection.setRequestMethod(HTTP_METHOD);
                    connection.setConnectTimeout(httpConnectionTimeOut);
                    connection.setReadTimeout(httpReadTimeOut);
                    return connection;
                }
            }
            else
            {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                connection.setRequestMethod(HTTP_METHOD);
                connection.setConnectTimeout(httpConnectionTimeOut);
                connection.setReadTimeout(httpReadTimeOut);
                return connection;
            }
        }

        public String getConnectionName() { return urlString; }
        public long getConnectionStatus(){ return connectionStatus;}
        public void setConnectionStatus(long status){connectionStatus=status;}

        /**
         * Must follow sendObject, since getInputStream sends the request and waits for the reply.
         * The stream is closed afterwards unless the URL is HTTPS and the server-type flag is set,
         * in which case it is left open.
         */
        public Object receiveObject(Object conn) throws Exception
        {
            URLConnection connection = (URLConnection)conn;
            Object response = null;
            if (uamsSerialize) {
                UamsObjectInputStream is =null;
                try{
						is = new UamsObjectInputStream(connection.getInputStream());
						response = is.readObject();
                }
                finally{
						if(is!=null && (!m_sslConn || !m_WebLogicType))
						{
							is.close();
						}
                }
            }
            else {
                ObjectInputStream is =null;
                try{
						is = new CheckedObjectInputStream(connection.getInputStream());
						response = is.readObject();
                }
                finally{
						if(is!=null && (!m_sslConn || !m_WebLogicType))
						{
							is.close();
						}
                }
            }
            return response;
        }

        /**
         * Writes the serialized request into the request body and closes the object stream, which
         * also closes the body stream before connect is called.
         */
        public void sendObject(Object conn,Object request) throws Exception
        {
            URLConnection connection = (URLConnection)conn;
            OutputStream os = connection.getOutputStream();
            if (uamsSerialize) {
                UamsObjectOutputStream oos = null;
                try{
						oos = new UamsObjectOutputStream(os);
						oos.writeObject(request);
						oos.flush();
                }
                finally{
						if(oos!=null)
						{
							oos.close();
						}
                }
            }
            else {
                ObjectOutputStream oos = null;
                try{

						oos = new ObjectOutputStream(os);
						oos.writeObject(request);
						oos.flush();
                }
                finally{
						if(oos!=null)
						{
							oos.close();
						}
                }
            }

            connection.connect();
        }

        /**
         * Drops the connection; the next exchange needs a fresh getConnection.
         */
        public void freeConnection(Object conn)
        {
            ((HttpURLConnection)conn).disconnect();
        }
    }

}
