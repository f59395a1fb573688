package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 *  Registers request handlers with their request classes.
 *
 */



public class HandlersLoadModule extends UamsAbstractModule
{
    public  static final String REQUEST_HANDLER_DELIMITER =":";
    public  static final String PN_HANDLERS = "request_handlers";


    //-- User-defined handlers should be under "request_handlers" properties,
    //   each given as "requestClass:handlerClass".
    protected String[] DEFAULT_HANDLERS = null;

    protected String[] handlersList = null;
    protected String SET_HANDLER_METHOD_NAME = "setServerRequestHandler";


    public HandlersLoadModule()
    {
        /**
         * This is a TXService. It does not provide new services to the.
         * podule repository.
         */
    }


    public UamsModuleDescriptor introduce()
    {
        return null; //-- does not introduce UAMS
    }


    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
       throws UamsOperationException
    {
        super.init(ctx, props);
        handlersList = props.getStringArray(PN_HANDLERS, DEFAULT_HANDLERS);
    }


    public void activate()
       throws UamsOperationException
    {
        super.activate();

        try
        {
            for(int i=0; i<handlersList.length; i++)
            {
                StringTokenizer st = new StringTokenizer(handlersList[i], REQUEST_HANDLER_DELIMITER);
                String request = st.nextToken();
                String handler = st.nextToken();

                Class reqClass = Class.forName(request);
                Method setHandlerMethod = reqClass.getMethod(SET_HANDLER_METHOD_NAME, new Class[]{UamsRequestHandler.class});

                Class handlerClass = Class.forName(handler);
                UamsRequestHandler hnd = (UamsRequestHandler) handlerClass.newInstance();
                setHandlerMethod.invoke(null, new Object[]{hnd});
            }
        }
        catch (Exception e)
        { 
           String msg = UamsException.getNestedMessage("failed: ", e);
           System.out.println(msg);      //-- in production should be redired to log
           throw new UamsOperationException(msg);
        }
    }


    protected UamsService createService()
       throws UamsOperationException
    {
        //-- do nothing, returns null. The module does not create a service
        return null;
    }


}
