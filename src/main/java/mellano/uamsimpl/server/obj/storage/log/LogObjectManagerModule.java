package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.DelegationObjectManagerModule;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * This is a base class for log object managers (policy, role, etc...).
 * It delegates all managment calls to its delegate object manager and
 * reports success/failure to the log object handler, if one is configured.
 * Addition, removal, set and get object events are reported.
 * <br>
 * The list of possible init properties is:<br>
 * log.object.handler - the name of the log object handler
 **/

public class LogObjectManagerModule extends DelegationObjectManagerModule {

   /**
    * Init property key holding the fully qualified class name of the LogObjectHandler. The class
    * is created reflectively in init, so it needs an accessible no-argument constructor.
    */
   protected static final String LOG_OBJECT_HANDLER = "log.object.handler";

   //delegation objects
   protected LogObjectHandler logObjectHandler = null;

   /****
     Default constructor
   ****/
   public LogObjectManagerModule(){
   }


   /***
    * The method is called from the module loader before usage of the module.
    * The method extracts the list of init properties and calls the init method
    * of the delegating object manager module.
    * @param context - the management context for the module.
    * @param props - config properties for the module.
    * @exception UamsOperationException - thrown in case of any problem during setup.
    ***/
   public void init(UamsModuleManagmentContext context,UamsConfigProperties props) throws UamsOperationException{
      // The delegate module is set up first, so a failure there stops init before any handler
      // class is loaded.
      super.init(context,props);

      // Without this property logObjectHandler stays null. Every report call below then does
      // nothing, and the module only passes calls through to the delegate.
      String logObjectHandlerName=props.getString(LOG_OBJECT_HANDLER,null);
      if(logObjectHandlerName!=null){
         Class logObjectHandlerClass;
         try{
            // Any reflection failure here is rewrapped as a UamsOperationException and stops init.
            // That covers an unknown class, no usable no-argument constructor, and a class that is
            // not a LogObjectHandler.
            logObjectHandlerClass=Class.forName(logObjectHandlerName);
            logObjectHandler=(LogObjectHandler)logObjectHandlerClass.newInstance();
         } catch (Exception e){
            throw new UamsOperationException(UamsException.getNestedMessage(e));
         }
         // This call sits outside the try, so a UamsOperationException from the handler's own init
         // propagates as is. The handler receives the same context and properties as this module.
         logObjectHandler.init(context,props);
      }
   }


   /****
     This method creates the object manager service to be exposed by the module.
   ****/
   protected UamsService createService() throws UamsOperationException{
      // The exposed service is always the tracing variant. It adds debug entry and exit records
      // around the reporting done by LogObjectManager.
      return (UamsService)new TraceLogObjectManager();
   }


   /**
     * <p>
     * This is a base class for the handlers log object managers
     * </p>
     */
   protected class LogObjectManager extends DelegationManagerService{

      /**
       * Each public operation calls the delegate first and reports to the handler only after the
       * call returns or throws. The original UamsException is always rethrown, so reporting never
       * changes what the caller sees.
       */
      protected LogObjectManager(){
         super();
      }

      /*****
        This method logs the set object operation.
        @param context - user secuirty context.
        @param newObject - the set object to set
        @exception UamsException - thrown in case of any error encountered.
      *****/
      public void setObject(Object context,UamsObject newObject) throws UamsException{
         // The previous version is read before the update so the handler can compare old and new.
         // If this lookup throws, the set is never attempted and the failure is reported with a
         // null old object. newObject must not be null: its name is read first, and the resulting
         // exception is not a UamsException, so it is neither caught nor reported.
         UamsObject oldObject=null;
         try{
            oldObject=delegateManager.getObject(context,newObject.getName());
            delegateManager.setObject(context,newObject);
            // Reported only after the delegate accepted the change. oldObject may still be null if
            // the delegate returned no previous version.
            reportSetObjectSuccess(context, newObject, oldObject);
         } catch(UamsException e){
            reportSetObjectFailure(context, newObject, oldObject, e);
            throw e;
         }
      }

      /*****
        This method logs the add object operation.
        @param context - user secuirty context.
        @param object - the object to add.
        @exception UamsException - thrown in case of any error encountered.
      *****/
      public void addObject(Object context,UamsObject object) throws UamsException{
         // Success is reported only once the delegate add returns normally. The report helpers
         // declare no checked exceptions, so this catch only ever sees delegate failures.
         try{
            delegateManager.addObject(context,object);
            reportAddObjectSuccess(context, object);
         } catch(UamsException e){
            reportAddObjectFailure(context, object, e);
            throw e;
         }
      }

      /*****
        This method logs the delete object operation.
        @param context - user secuirty context.
        @param name - the name of the object to remove.
        @exception UamsException - thrown in case of any error encountered.
      *****/
      public void removeObject(Object context,String name) throws UamsException{
         try{
            // As with add, the catch below can only receive failures from the delegate, never from
            // the report helpers.
            delegateManager.removeObject(context,name);
            reportRemoveObjectSuccess(context, name);
         } catch(UamsException e){
            reportRemoveObjectFailure(context, name, e);
            throw e;
         }
      }

      /*****
        This method logs the get object operation.
        @param context - user secuirty context.
        @param name - the name of the object to retrieve.
        @return UamsObject - the retrieved object.
        @exception UamsException - thrown in case of any error encountered.
      *****/
      public UamsObject getObject(Object context,String name) throws UamsException{
         try{
            // The handler is told only the requested name; the returned object is not passed on.
            UamsObject object = delegateManager.getObject(context,name);
            reportGetObjectSuccess(context, name);
            return object;
         } catch(UamsException e){
            reportGetObjectFailure(context, name, e);
            throw e;
         }
      }

      /*****
        This method logs the get objects operation.
        @param context - user secuirty context.
        @param filter - the filter to use for the retrieval.
        @param max - the maximal number of elements to retrive.
        @return UamsEnumeration - the retrieved enumeration of objects.
        @exception UamsException - thrown in case of any error encountered.
      *****/
      public UamsEnumeration getObjects(Object context,String filter,long max) throws UamsException{
         try{
            // The handler receives the filter and limit of the request, not the returned
            // enumeration.
            UamsEnumeration uamsEnumeration=delegateManager.getObjects(context,filter,max);
            reportGetObjectsSuccess(context, filter, max);
            return uamsEnumeration;
         } catch(UamsException e){
            reportGetObjectsFailure(context, filter, max, e);
            throw e;
         }
      }

      /*****
        This method logs the get names operation.
        @param context - user secuirty context.
        @param filter - the filter to use for the retrieval.
        @param max - the maximal number of elements to retrive.
        @return UamsEnumeration - the retrieved enumeration of names.
        @exception UamsNotActiveException - thrown if module is not active.
        @exception UamsException - thrown in case of any error encountered.
      *****/
      public UamsEnumeration getNames(Object context,String filter,long max) throws UamsNotActiveException,UamsException{
         try{
            // As with getObjects, only the request parameters reach the handler.
            UamsEnumeration uamsEnumeration=delegateManager.getNames(context,filter,max);
            reportGetNamesSuccess(context, filter, max);
            return uamsEnumeration;
         } catch(UamsException e){
            reportGetNamesFailure(context, filter, max, e);
            throw e;
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting add object failure
      *****/
      protected void reportAddObjectFailure(Object context, UamsObject object, Object reason){
         // Handler errors go to the debug log and are dropped, so a failing log sink never fails
         // the management operation. Only UamsOperationException is absorbed here; any other
         // exception from the handler leaves this method.
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logAddObjectFailure(context, object, reason);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportAddObjectFailure","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting add object success
      *****/
      protected void reportAddObjectSuccess(Object context, UamsObject object){
         // Runs after the delegate has completed the add, so nothing done here can undo it.
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logAddObjectSuccess(context, object);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportAddObjectSuccess","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting set object failure
      *****/
      protected void reportSetObjectFailure(Object context, UamsObject newObject, UamsObject oldObject, Object reason){
         // oldObject is null when the preliminary lookup in setObject was itself the call that
         // failed.
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logSetObjectFailure(context, newObject, oldObject, reason);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportSetObjectFailure","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting set object success
      *****/
      protected void reportSetObjectSuccess(Object context, UamsObject newObject, UamsObject oldObject){
         // Both versions are passed so the handler can work out what changed; oldObject may be
         // null.
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logSetObjectSuccess(context, newObject, oldObject);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportSetObjectSuccess","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting remove object failure
      *****/
      protected void reportRemoveObjectFailure(Object context, String name, Object reason){
         // The reason is the UamsException thrown by the delegate remove.
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logRemoveObjectFailure(context, name, reason);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportRemoveObjectFailure","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting remove object success
      *****/
      protected void reportRemoveObjectSuccess(Object context, String name){
         // Only the name is known here; the removed object is not looked up.
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logRemoveObjectSuccess(context, name);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportRemoveObjectSuccess","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get object failure
      *****/
      protected void reportGetObjectFailure(Object context, String name, Object reason){
         // Reported with the name that failed to resolve, together with the delegate's exception.
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logGetObjectFailure(context, name, reason);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportGetObjectFailure","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get object success
      *****/
      protected void reportGetObjectSuccess(Object context, String name){
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logGetObjectSuccess(context, name);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportGetObjectSuccess","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get objects failure
      *****/
      protected void reportGetObjectsFailure(Object context, String filter, long max, Object reason){
         // max is passed through unchanged, whatever value the caller supplied.
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logGetObjectsFailure(context, filter, max, reason);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportGetObjectsFailure","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get objects success
      *****/
      protected void reportGetObjectsSuccess(Object context, String filter, long max){
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logGetObjectsSuccess(context, filter, max);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportGetObjectsSuccess","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get names failure
      *****/
      protected void reportGetNamesFailure(Object context, String filter, long max, Object reason){
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logGetNamesFailure(context, filter, max, reason);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportGetNamesFailure","Failed to report: "+e);
            }
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get names success
      *****/
      protected void reportGetNamesSuccess(Object context, String filter, long max){
         if(logObjectHandler!=null){
            try{
               logObjectHandler.logGetNamesSuccess(context, filter, max);
            }catch(UamsOperationException e){
               DebugLog.log("N/A",this,"reportGetNamesSuccess","Failed to report: "+e);
            }
         }
      }
   }

   /**
     * <p>
     * This class implement the log object manager wrapper with trace mechanism.
     * </p>
     */
   protected class TraceLogObjectManager extends LogObjectManager{

      /**
       * Adds debug entry and exit records around each public operation. The parameter tables are
       * built only when DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE) is true, so nothing is allocated while tracing
       * is off.
       */
      protected TraceLogObjectManager(){
         super();
      }

      /**
       * Hashtable throws NullPointerException on null values, so nulls are stored as the string
       * "null". If super.getObject throws, the exit record is never written.
       */
      public UamsObject getObject(Object context,String name) throws UamsException{
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("name",name==null?"null":name);
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                        UamsObject returnObject = super.getObject(context,name);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("returnObject",returnObject==null?"null":returnObject);
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
        return returnObject;
      }

      /**
       * max is boxed as a Long because Hashtable holds objects only.
       */
      public UamsEnumeration getNames(Object context,String filter,long max) throws UamsNotActiveException,UamsException{
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("filter",filter==null?"null":filter);
            params.put("max",new Long(max));
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                        UamsEnumeration returnObject = super.getNames(context,filter,max);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("returnObject",returnObject==null?"null":returnObject);
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
        return returnObject;
      }

      /**
       * The exit record of a void operation carries an empty parameter table. An exception from
       * super skips it, leaving an entry record with no matching exit.
       */
      public void setObject(Object context,UamsObject newObject) throws UamsException{
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("newObject",newObject==null?"null":newObject);
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                        super.setObject(context,newObject);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /**
       * Same pattern as setObject: no exit record is written when the add fails.
       */
      public void addObject(Object context,UamsObject object) throws UamsException{
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("object",object==null?"null":object);
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                        super.addObject(context,object);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /**
       * Same pattern as setObject: no exit record is written when the remove fails.
       */
      public void removeObject(Object context,String name) throws UamsException{
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("name",name==null?"null":name);
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                        super.removeObject(context,name);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /**
       * The exit record holds the returned enumeration object itself, not its elements.
       */
      public UamsEnumeration getObjects(Object context,String filter,long max) throws UamsException{
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("filter",filter==null?"null":filter);
            params.put("max",new Long(max));
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                        UamsEnumeration returnObject=super.getObjects(context,filter,max);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("returnObject",returnObject==null?"null":returnObject);
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
         return returnObject;
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting add object failure
      *****/
      protected void reportAddObjectFailure(Object context, UamsObject object, Object reason){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("object",object==null?"null":object);
            params.put("reason",reason==null?"null":reason);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportAddObjectFailure(context, object, reason);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting add object success
      *****/
      protected void reportAddObjectSuccess(Object context, UamsObject object){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("object",object==null?"null":object);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportAddObjectSuccess(context, object);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting set object failure
      *****/
      protected void reportSetObjectFailure(Object context, UamsObject newObject, UamsObject oldObject, Object reason){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("newObject",newObject==null?"null":newObject);
            params.put("oldObject",oldObject==null?"null":oldObject);
            params.put("reason",reason==null?"null":reason);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportSetObjectFailure(context, newObject, oldObject, reason);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting set object success
      *****/
      protected void reportSetObjectSuccess(Object context, UamsObject newObject, UamsObject oldObject){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("newObject",newObject==null?"null":newObject);
            params.put("oldObject",oldObject==null?"null":oldObject);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportSetObjectSuccess(context, newObject, oldObject);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting remove object failure
      *****/
      protected void reportRemoveObjectFailure(Object context, String name, Object reason){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("name",name==null?"null":name);
            params.put("reason",reason==null?"null":reason);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportRemoveObjectFailure(context, name, reason);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting remove object success
      *****/
      protected void reportRemoveObjectSuccess(Object context, String name){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("name",name==null?"null":name);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportRemoveObjectSuccess(context, name);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get object failure
      *****/
      protected void reportGetObjectFailure(Object context, String name, Object reason){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("name",name==null?"null":name);
            params.put("reason",reason==null?"null":reason);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportGetObjectFailure(context, name, reason);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get object success
      *****/
      protected void reportGetObjectSuccess(Object context, String name){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("name",name==null?"null":name);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportGetObjectSuccess(context, name);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get objects failure
      *****/
      protected void reportGetObjectsFailure(Object context, String filter, long max, Object reason){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("filter",filter==null?"null":filter);
            params.put("max",new Long(max));
            params.put("reason",reason==null?"null":reason);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportGetObjectsFailure(context, filter, max, reason);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get objects success
      *****/
      protected void reportGetObjectsSuccess(Object context, String filter, long max){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("filter",filter==null?"null":filter);
            params.put("max",new Long(max));
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportGetObjectsSuccess(context, filter, max);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get names failure
      *****/
      protected void reportGetNamesFailure(Object context, String filter, long max, Object reason){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("filter",filter==null?"null":filter);
            params.put("max",new Long(max));
            params.put("reason",reason==null?"null":reason);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportGetNamesFailure(context, filter, max, reason);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }

      /*****
         This method invoked the log mechanism and executes the user's
         handler, in charge of reporting get names success
      *****/
      protected void reportGetNamesSuccess(Object context, String filter, long max){
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
            params.put("session",context==null?"null":context);
            params.put("filter",filter==null?"null":filter);
            params.put("max",new Long(max));
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method entry", params);
         }
                      super.reportGetNamesSuccess(context, filter, max);
         if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE)){
            Hashtable params=new Hashtable();
                      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_AUDIT_SERVICE,"method exit", params);
         }
      }
   }
}
