/*
 * Supplies module configuration to the UAMS runtime through a loader service chosen by an
 * environment property: either a file loader that walks template directories or a database loader
 * built from connection settings. The file loader does all its work in its constructor. It first
 * gathers variables from the uams.properties files along the template chain, then reads each
 * uams.modules file through a substituting stream backed by those variables and the environment,
 * and finally reports unused variables and may print the result. init must run before activate,
 * because activate builds the loader from the env and logger that init obtains. Both loaders share
 * one cached configuration vector held by the outer module, which activate clears.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.io.SubstInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The configuration service. This service is responsible to obtain module configurations
 * from specific location.
 */
public class UamsMContextLoaderModule extends UamsAbstractModule
{
    /*
     Implementation note:
     
     This class should be singleton. 
     To ensure required semantics we have private instance variable isInstance which is
     responsible for this. Also class constructor will throw UamsSecurityException if 
     more than one instance will be created. 
     */
    private static boolean isInstance = false;

    /**
     * Used both as the module's registered name and as the source tag on every log line written
     * here.
     */
    public static final String MODULE_NAME       = "module.config.loader";
    /**
     * Environment property selecting the storage; its integer value is matched against
     * FILE_STORAGE_TYPE and RDBMS_STORAGE_TYPE in createService.
     */
    public static final String PN_STORAGE_TYPE   = "mellano.uams.config.type";
    /**
     * Environment property that turns printing of the loaded configuration on or off; printing is
     * on when the property is absent.
     */
    public static final String PN_PRINT_CONFIG = "mellano.uams.config.print";
    /**
     * File name written under the local configuration directory when printing is enabled.
     */
    public static final String CONFIG_PRINT_FILE = "uams_config_print.log";
    
    /**
     * Prefix for the environment keys read by the database loader, e.g.
     * modules.rdbms.connection.url becomes the "url" entry.
     */
    public static final String MODULES_CONNECTION_PREFIX = "modules.rdbms.connection.";
    
    /**
     * Default storage type, used when the storage type property is absent.
     */
    public static final int FILE_STORAGE_TYPE = 0;
    public static final int RDBMS_STORAGE_TYPE = 1;
    
    /**
     * Environment loader obtained in init; every lookup of a mellano.* setting goes through it, so
     * it must be set before activate.
     */
    private UamsEnvironmentLoader   env           = null;
    /**
     * Variables gathered by the file loader from uams.properties files; PropertiesEnvReader falls
     * back to it when the environment has no value.
     */
    private Properties              configProperties = null;
    
    // Map between variable and its owner MC  
    private UamsProperties variableOwners = new UamsProperties();
    
    /**
     * Obtained in init and cleared in terminate; activate and both loaders log through it, so
     * activate after terminate needs a fresh init.
     */
    private UamsPrimaryLogger       logger        = null;
    /**
     * The loader built by the latest activate; it stays null until then.
     */
    private UamsService           loader        = null;
    /**
     * Configuration cache shared by both loader classes; null means the next
     * getModuleCofigurations call reads storage again.
     */
    private Vector                  mms_config    = null;
    /**
     * Trimmed value of mellano.security.root; it is joined directly to file names with no
     * separator added, so it must already end with one.
     */
    private String sec_root_dir = "";
    /**
     * Trimmed value of mellano.security.home; it serves as the file loader's local directory and
     * as the test for falling back to the root directory.
     */
    private String sec_home_dir = "";

    
    /**
     * Enforces a single instance per loaded class: the static flag is set on the first
     * construction and nothing here clears it, so any later construction throws.
     */
    public UamsMContextLoaderModule() throws UamsSecurityException
    {
        if (isInstance)
            throw new UamsSecurityException();
        
        // The name is assigned only after the singleton check passes, so a rejected second
        // instance leaves no state behind.
        super.m_name = MODULE_NAME;
        isInstance = true;
    }
    
    public UamsModuleDescriptor introduce()
    {
        // No descriptor is supplied for this module.
        return null;
    }
    
    /**
     * Looks up the environment loader and the primary logger among the configuration objects and
     * reads the two security directories. Both directory fields default to "" when the properties
     * are absent.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        // A missing environment module yields null here, which the check below turns into an
        // UamsOperationException.
        UamsModule envModule = (UamsModule)props.getObject("uams.properties.loader",null);
        env  = (envModule == null) ? null : (UamsEnvironmentLoader)envModule.getService();
        if (env == null)
            throw new UamsOperationException("Failed to obtain environment loader module.");
        
        logger  = (UamsPrimaryLogger)((UamsModule)props.getObject("uams.primary.logger",null)).getService();
        if (logger == null)
            throw new UamsOperationException("Failed to obtain primary logger module.");
        
        // Trimming means a value such as " /opt/sec/ " is used as "/opt/sec/".
        sec_root_dir = env.getProperty("mellano.security.root","").trim();
        sec_home_dir = env.getProperty("mellano.security.home","").trim();
    }
    
    /**
     * Drops the references taken in init. The loader and the cached configuration are kept, so
     * getService still returns the last loader.
     */
    public void terminate() throws UamsOperationException
    {
        logger.log(MODULE_NAME,"Terminated");
        env = null;
        logger = null;
    }
    
    /**
     * Builds a fresh loader each time. For the file storage this rereads every template file, so
     * configuration changes on disk take effect on the next activate.
     */
    public void activate() throws UamsOperationException
    {
        super.activate();
        // Clearing the shared cache before building the loader makes the next
        // getModuleCofigurations call read the new storage instead of returning the previous
        // result.
        mms_config = null;
        loader = createService();
        // Reached only when createService succeeds; its exceptions propagate out of activate
        // without this log line.
        logger.log(MODULE_NAME,"Configuration loaded. Using storage loader " + loader.getClass().getName());
    }
    
    /**
     * Returns the loader built by activate, or null before the first activate.
     */
    public UamsService getService()
    {
        return this.loader;
    }
    
    /**
     * Maps the storage type property to a loader. For example, 0 or an absent property gives the
     * file loader, 1 gives the database loader, and 2 throws.
     */
    protected UamsService createService() throws UamsOperationException
    {
        int i = env.getPropertyInt(PN_STORAGE_TYPE,FILE_STORAGE_TYPE);
        switch (i)
        {
            case FILE_STORAGE_TYPE:
            {
                return new FileUamsModuleConfigLoader();
            }
            case RDBMS_STORAGE_TYPE:
            {
                return new RdbmsUamsModuleConfigLoader();
            }
            default:
                throw new UamsOperationException("Unknown UAMS modules storage type.");
        }
    }
       
       /**
        * Variable lookup handed to SubstInputStream: the environment is consulted first, and
        * configProperties only when the environment has no value or throws.
        */
       protected class PropertiesEnvReader implements UamsPropertiesReader
       {
              /**
               * Exceptions from the environment are swallowed and treated like a missing value.
               * The fallback uses Map.get, so non-String entries are returned as they are.
               */
              public Object getProperty(String key)
              {
                     Object val = null;
                           try
                           {
                                  val = env.getProperty(key);
                           }catch(UamsOperationException e) {};
                     if (val != null)
                           return val;
                     else
                     {       
                           return configProperties.get(key);
                     }
              }
              /**
               * Same lookup order as the one-argument form, but the fallback uses
               * Properties.getProperty, so only String values are found, and the default is
               * returned as a String, e.g. a default of 5 comes back as "5".
               */
              public Object getProperty(String key,Object defaultValue)
              {
                     Object val = null;
                           try
                           {
                                  val = env.getProperty(key);
                           }catch(UamsOperationException e) {};
                     if (val != null)
                           return val;
                     else
                     {       
                           val = configProperties.getProperty(key);
                           if (val != null)
                           {
                                  return val;
                           }
                           else
                           {
                                  return defaultValue.toString();
                           }
                     }
              }
       }
   
    
    /**
     * File-based loader. Its constructor does all the reading, so a built instance already holds
     * the merged storage, and configProperties is filled as a side effect.
     */
    private  class FileUamsModuleConfigLoader implements UamsMContextLoader
    {
        /**
         * Merged module entries built once by createConfigStorage and read by
         * getModuleCofigurations and getVariable.
         */
        private UamsMContextFileStorage storage = null;
        /**
         * The local directory, always the security home directory; it is the overlay source, the
         * fallback configuration and where the print file goes.
         */
        private String localPath = null;
        
        public FileUamsModuleConfigLoader() throws UamsOperationException
        {
            localPath = filePath();
            // A non-blank template resource takes priority; the local directory is then used only
            // for overloading and printing.
            String res = env.getProperty("mellano.uams.config.resource",null);
            if (res != null && !res.trim().equals(""))
            {
                logger.log(m_name,"Loading from configuration template : " + res);
                // The template must contain a uams.config or uams.modules, on disk or on the class
                // path, or loading stops with an exception.
                if (!checkTemplate(res))
                {
                    throw new UamsOperationException("Invalid UAMS template defined: " + res);
                }
                // Variables must be built before the storage, because the substitution in
                // createConfigStorage reads configProperties through PropertiesEnvReader and the
                // unused-variable report iterates it.
                configProperties = createConfigVariables(res);
                this.storage = createConfigStorage(res);
            }
            else
            {
                // Without a template, overloading has nothing to overload, so a true flag is
                // treated as a configuration error.
                if (env.getPropertyBoolean("mellano.uams.config.overload",false))
                {
                    throw new UamsOperationException("No UAMS template defined but " + 
                                                      "mellano.uams.config.overload" + " parameter defined as 'true'.");
                }
                else if (!checkLocalConfig(localPath))
                {
                    String msg = "No UAMS template defined and no UAMS local configuration found.";
                    logger.log(m_name,msg);
                    throw new UamsOperationException(msg);
                }
                else
                {
                    // The local directory itself becomes the template chain's starting point,
                    // using the same variables-then-storage order as above.
                    logger.log(m_name,"No template defined. Loading from directory : " + localPath);
                    configProperties = createConfigVariables(localPath);
                    this.storage = createConfigStorage(localPath);
                }
            }
            logger.log(m_name,"Loaded");
        } 
        /**
         * Collects the module entries of the template chain into one storage, optionally overlays
         * the local directory's modules, logs variables never referenced, and optionally prints
         * the result.
         */
        private UamsMContextFileStorage createConfigStorage(String path) throws UamsOperationException
        {
                Properties modules = new Properties();
                // Shared by every createConfigModules call below, so it ends up holding the
                // variables used by the template and the local overlay together.
                UamsProperties usedVariables = new UamsProperties();
            this.createConfigModules(path,modules,usedVariables); 
            
            //load default configuration
            UamsMContextFileStorage storage = new UamsMContextFileStorage(modules);
            
            // Overlay step: local module entries are loaded separately and written over the
            // template's entries, so the same key from the local directory wins.
            if (env.getPropertyBoolean("mellano.uams.config.overload",false))
            {
                Properties props = new Properties();
                this.createConfigModules(localPath,props,usedVariables);
                            storage.putAll(props);
                            logger.log(m_name,"Template values overloaded from directory : " + localPath);
                        }
            
            // Unused-variable report: a copy of all variables minus those recorded as used. For
            // example, variables {a, b} with only a used leaves b to be logged.
            Properties allVariables = new Properties();
            allVariables.putAll(configProperties);
            Iterator iter = usedVariables.keySet().iterator();
            while( iter.hasNext() )
            {
                allVariables.remove(iter.next());
            }
            iter = allVariables.entrySet().iterator();
            while ( iter.hasNext() )
            {
                Map.Entry entry = (Map.Entry) iter.next();
                        logger.log(m_name,"Variable " + entry.getKey()+ " with value " + entry.getValue()+ " was not used in the UAMS configuration. Please check variable name.");
            }
            // Printing is on unless the property is explicitly false.
            if (env.getPropertyBoolean(PN_PRINT_CONFIG,true))
            {
                        //print configuration to file
                Iterator result = storage.getObjects(null,0L).iterator();
                FileWriter writer = null;
                try {
                            String print_path = localPath;
                            // Ensures a separator before the file name; an empty localPath becomes
                            // "/", so the file is then written at the file system root.
                            if (!print_path.endsWith("/"))
                                    print_path += "/";
                            String print_file = print_path + CONFIG_PRINT_FILE;
                            File f = new File(print_file);
                            writer = new FileWriter(f);
                    while(result.hasNext())
                    {
                        UamsModuleContext context = (UamsModuleContext) result.next();
                                    // Each context is written with its toString form, separated by
                                    // a blank line.
                                    writer.write(context.toString() + "\n\n");
                                }
                            writer.close();
                        } catch (IOException e) {
                            // Print failures are reported to standard error only and do not stop
                            // loading.
                            e.printStackTrace();
                        } finally {
                            if (writer != null)
                                try { writer.close(); } catch (IOException e) {}
                        }      
                        }
            return storage;
                }
    
        /**
         * Builds the variable set by layering sources, where each later putAll overwrites earlier
         * keys. The order is the template chain, then the local chain when overloading, then the
         * local uams.properties, then the root uams.properties, so the root file has the last
         * word.
         */
        private Properties createConfigVariables (String path) throws UamsOperationException
    {
        Properties props = new Properties();
        this.createConfigProperties(path,props); 
        if (env.getPropertyBoolean("mellano.uams.config.overload",false))
        {
            this.createConfigProperties(localPath,props);
            logger.log(m_name,"Template configuration overloaded from directory : " + localPath);
        }
        // Applied whether or not overloading is enabled, so the local uams.properties always
        // overrides template variables.
        overloadWithLocalProperties(props);
        overloadWithRootProperties(props);
        return props;
    }  
    
    /**
     * Reads only the single uams.properties file in the local directory, not its template chain. A
     * missing file is ignored and a read failure is logged and skipped.
     */
    private void overloadWithLocalProperties(Properties props)
    {
        // Adds a separator only when needed, e.g. "/a" gives "/a/uams.properties", "/a/" gives the
        // same, and "" gives "uams.properties" relative to the working directory.
        File props_file = new File (localPath + (localPath.equals("") || localPath.endsWith("/") ? "" : "/") + "uams.properties");
        if (props_file.exists())
        {
            Properties local = new Properties();
        try 
        {
            FileInputStream in = new FileInputStream(props_file);
            // Entries are merged only after a complete load, so a failed read leaves the target
            // properties unchanged.
            try { local.load(in); } finally { in.close(); }
            props.putAll(local);
        } catch (IOException e) 
        {
            logger.log(m_name,"Failed to load local UAMS properties from directory : " + localPath);
        } 
    }
    }
    
    /**
     * Same as the local overlay but for the root directory, and skipped entirely when no root is
     * configured.
     */
    private void overloadWithRootProperties(Properties props)
    {
        if (sec_root_dir==null || sec_root_dir.trim().equals(""))
            return;
        // Joined without a separator: "/opt/root/" gives "/opt/root/uams.properties", while
        // "/opt/root" would give "/opt/rootuams.properties".
        File props_file = new File(sec_root_dir + "uams.properties");
        if (props_file.exists())
        {
            Properties local = new Properties();
        try 
        {
            FileInputStream in = new FileInputStream(props_file);
            try { local.load(in); } finally { in.close(); }
            props.putAll(local);
        } catch (IOException e) 
        {
            logger.log(m_name,"Failed to load root UAMS properties from directory : " + sec_root_dir);
        } 
        }
    }
       
        /**
         * Accepts a template when either marker file exists, checking the file system first and
         * then the class path under the same relative name.
         */
        protected boolean checkTemplate(String path)
    {
        if (!path.endsWith("/")) path += "/";
        if ((new File(path + "uams.config")).exists())
            return true;
        if ((new File(path + "uams.modules")).exists())
            return true;
        if (getClass().getClassLoader().getResource(path + "uams.config") != null)
            return true;
        if (getClass().getClassLoader().getResource(path + "uams.modules") != null)
            return true;
        return false;
    }

    
    /**
     * Like checkTemplate but looks only on the file system, since the local configuration is a
     * real directory.
     */
    protected boolean checkLocalConfig(String path)
    {
        if (!path.endsWith("/")) path += "/";
        File sys_file = new File(path + "uams.config");
        if (sys_file.exists())
            return true;
        sys_file = new File(path + "uams.modules");
        if (sys_file.exists())
            return true;
        return false;
    }
    
        /**
         * The local directory is the security home directory read in init.
         */
        protected String filePath()
       {
                     //Should be system property mellano.security.home
                     return sec_home_dir;
       }
       
       /**
        * Recursively merges module entries into configModules. It first follows every template
        * listed in this directory's uams.config in ascending position order, then loads this
        * directory's own uams.modules. Because nested templates are merged first, this directory's
        * entries overwrite theirs on the same key.
        */
       protected void createConfigModules(String path,Properties configModules,UamsProperties usedVariables)
        throws
        UamsOperationException
        {
              if (path != null)path = path.trim();
        // Normalises the directory so file names can be appended directly, e.g. "cfg" becomes
        // "cfg/" while "" stays "" for the current directory or class path root.
        if (path != null && !path.equals("") && !path.endsWith("/")) path = path + "/";
              File config_file = new File(path + "uams.config");
              InputStream inStream = null;
              String abslocation = null;
              // Root fallback: with no home directory set it applies only to the empty path;
              // otherwise it applies to any path containing the home directory as a substring,
              // e.g. home "/h" and path "/h/x/" with no uams.config there read the root
              // directory's uams.config instead.
              if ((sec_home_dir.equals("") ? path.equals("") : path.contains(sec_home_dir)) && !config_file.exists()) //Trying from root
                     config_file = new File(sec_root_dir + "uams.config");    
              if (config_file.exists())
              {
                    try {
                           inStream =
                                  new FileInputStream(config_file);
                    } catch (FileNotFoundException e) {}
              }
              else
              {
                     // Falls back to the class path resource of the same relative name; a null
                     // stream means there is no uams.config and the chain step is skipped.
                     inStream = getClass().getClassLoader().getResourceAsStream(path + "uams.config");
              }
              if (inStream !=  null)
              {
                     Properties props = new Properties();
                     try
                      {
                            try { props.load(inStream); } finally { inStream.close(); }
                            Iterator entries = props.entrySet().iterator();
                            // Sorted by the numeric template position, so template.1 is followed
                            // before template.2. Two keys with the same number, such as template.1
                            // and template.01, compare equal and only the first one seen is kept.
                            TreeSet configurations = new TreeSet();
                            while (entries.hasNext())
                            {
                                   Map.Entry  entry = (Map.Entry)entries.next();
                                   String key = (String)entry.getKey(); 
                                   String val = (String)entry.getValue();
                                   try
                                   {
                                         // Only keys of the form uams.config.template.<int> are
                                         // accepted; other keys are logged and skipped without
                                         // stopping the load.
                                         configurations.add(new UamsConfigEntry(key,val));
                                   }
                                   catch (UamsIllegalArgumentException e)
                                    {
                                         //Continue load 
                                           logger.log(m_name,"Invalid entry " + key + " for UAMS configuration " + path + "uams.config");
                                    }
                            }
                            //Close input stream
                            inStream.close();
                            entries = configurations.iterator();
                           while(entries.hasNext())
                            {
                                  UamsConfigEntry configEntry = (UamsConfigEntry)entries.next();
                                  // Each template value is itself a directory path and is
                                  // processed with the same rules, so chains can nest to any
                                  // depth.
                                  createConfigModules(configEntry.getConfigValue(),configModules,usedVariables);
                            }     
                      }
                      catch (IOException e)
                      {
                             //Continue load 
                             logger.log(m_name,"Filed to load UAMS configuration " + path + "uams.config" + " Exception: " + e.getMessage());
                      }
              }
              File modules_file = new File(path + "uams.modules");
              if (modules_file.exists())
              {
                    try
                    {
                           inStream = new FileInputStream(modules_file);
                           // The absolute location is recorded for every module declared in this
                           // file; for class path resources the URL path is used, or "N/A" when no
                           // URL is found.
                           abslocation = modules_file.getAbsolutePath().trim();
                    } catch (FileNotFoundException e){}
              }
              else
              {
                     inStream = getClass().getClassLoader().getResourceAsStream(path + "uams.modules");
                     URL url =  getClass().getClassLoader().getResource(path + "uams.modules");
                     abslocation = (url == null) ? "N/A" : url.getPath();
              }
              if (inStream ==  null)
              {
                     logger.log(m_name,"UAMS modules " + path + "uams.modules" + " was not found.");
                     // A missing uams.modules is not an error; any nested templates merged above
                     // are kept.
                     return;
              }  
              
              // Every variable lookup during the load goes through PropertiesEnvReader, and
              // usedVariables is passed along so createConfigStorage can later tell which
              // variables were referenced.
              inStream = new SubstInputStream(inStream,new PropertiesEnvReader(),usedVariables);
              Properties newConfig = new Properties();
              ArrayList modules_mcid = new ArrayList();
              try
              {
                     newConfig.load(inStream);
                     ArrayList discardList = new ArrayList();
                     Iterator iter = newConfig.entrySet().iterator(); 
                     while (iter.hasNext()) 
                     {
                            Map.Entry  entry = (Map.Entry)iter.next();
                            String key = (String)entry.getKey(); 
                            String val = (String)entry.getValue();
                            // Blank values are only collected here and removed after the loop, so
                            // the entry set is not modified while it is being iterated.
                            if (val == null || val.trim().equals("")) discardList.add(key);
                            // Each key ending in ".mcid" names a module, e.g. "auth.mcid" yields
                            // the id "auth".
                            if (key.endsWith(".mcid"))
                            {
                                   modules_mcid.add(key.substring(0,key.length() - ".mcid".length()));
                            }
                     }                     
                     // Tags each declared module with its source, e.g. "auth.location" = "cfg/"
                     // and "auth.abslocation" = the file's absolute path.
                     for(int i = 0; i < modules_mcid.size(); i++)
                     {
                            String mcid =  (String)modules_mcid.get(i);
                            if (path != null)
                            {
                                   newConfig.put(mcid+".location",path);
                                   newConfig.put(mcid+".abslocation",abslocation);
                            }
                            else
                            {
                                   newConfig.put(mcid+".location","N/A");
                                   newConfig.put(mcid+".abslocation","N/A");
                            }
                     }
                     // Runs after the id scan, so a blank "x.mcid" still gets its location entries
                     // for "x" while the "x.mcid" key itself is removed.
                     iter = discardList.iterator();
                     while (iter.hasNext())
                     {
                            Object key = iter.next();
                                  logger.log(m_name,"Variable " + key + " has no defined value. Discarding from configuration.");
                            newConfig.remove(key);
                     }
                    //Close input stream
                     inStream.close();
                     // Merged after the recursive template loads, so this directory's entries
                     // replace earlier ones with the same key.
                     configModules.putAll(newConfig);
                           // Owners are read from the same file again, without substitution, so
                           // the raw %name% references are still visible.
                           resolveVariablesOwners(path);
                     logger.log(m_name,"Loaded UAMS template " + path + "uams.modules");
              }
              catch (IOException e)
              {
                     logger.log(m_name,"Filed to load UAMS template " + path + "uams.modules" + " Exception: " + e.getMessage());
              }
           }
       
       // Resolves variables owners. if the variable value is between % it means that this 
       // variable belongs to module context if however the value does not end with % it means
       // that this value belongs to _resources_ or configProperties
       protected void resolveVariablesOwners(String path)
        {
           // Expects a path that already ends with a separator or is empty, as createConfigModules
           // passes it.
           InputStream inStream = null;
           File modules_file = new File(path + "uams.modules");
           if (modules_file.exists())
           {
                try
                {
                   inStream = new FileInputStream(modules_file);
                } catch (FileNotFoundException e) {}
           }
           else
           {
              inStream = getClass().getClassLoader().getResourceAsStream(path + "uams.modules");
           }    
           
           // A missing file leaves the owner map unchanged.
           if (inStream ==  null)
           {
              logger.log(m_name,"UAMS modules " + path + "uams.modules" + " was not found.");
              return;
           }  
              
           Properties owners = new Properties();
           try
           {
              owners.load(inStream);
              Iterator iter = owners.entrySet().iterator(); 
              while (iter.hasNext()) 
              {
                 Map.Entry  entry = (Map.Entry)iter.next();
                 String key = (String)entry.getKey(); 
                 String val = (String)entry.getValue();
                 // Records only values wholly wrapped in percent signs, e.g. key
                 // "auth.property.url" with value "%db.url%" stores owner "db.url". Results
                 // accumulate across directories, and a later directory replaces an earlier owner
                 // for the same key.
                 if (val != null && val.startsWith("%") && val.trim().endsWith("%"))
                    variableOwners.put(key,val.trim().substring(1,val.trim().length()-1));
              }               
              //Close input stream
              inStream.close();
           }
           catch (IOException e)
           {
              logger.log(m_name,"Filed to load UAMS template " + path + "uams.modules" + " Exception: " + e.getMessage());
           }
        }
       
       /**
        * Variable counterpart of createConfigModules: it follows the uams.config chain the same
        * way and then merges this directory's uams.properties, so outer directories override
        * nested templates on the same key.
        */
       protected void createConfigProperties(String path,Properties configProps)
       throws
       UamsOperationException
        {
              if (path != null)path = path.trim();
              // Backslashes become forward slashes, so a Windows style path such as "C:\cfg" is
              // used as "C:/cfg/".
              if (path != null)path = path.replace('\\','/');
              if (path != null && !path.equals("") && !path.endsWith("/")) path = path + "/";
              File config_file = new File(path + "uams.config");
              InputStream inStream = null;
              // Same root fallback rule as in createConfigModules.
              if ((sec_home_dir.equals("") ? path.equals("") : path.contains(sec_home_dir)) && !config_file.exists()) //Trying from root
                  config_file = new File(sec_root_dir + "uams.config");
              if (config_file.exists())
              {
                    try {
                           inStream =
                                  new FileInputStream(config_file);
                    } catch (FileNotFoundException e) {}
              }
              else
              {
                     inStream = getClass().getClassLoader().getResourceAsStream(path + "uams.config");
              }
              if (inStream !=  null)
              {
                     Properties props = new Properties();
                     try
                      {
                            try { props.load(inStream); } finally { inStream.close(); }
                            Iterator entries = props.entrySet().iterator();
                            TreeSet configurations = new TreeSet();
                            while (entries.hasNext())
                            {
                                   Map.Entry  entry = (Map.Entry)entries.next();
                                   String key = (String)entry.getKey(); 
                                   String val = (String)entry.getValue();
                                   try
                                   {
                                         // Invalid template keys are logged and skipped, as in
                                         // createConfigModules.
                                         configurations.add(new UamsConfigEntry(key,val));
                                   }
                                   catch (UamsIllegalArgumentException e)
                                    {
                                         //Continue load 
                                           logger.log(m_name,"Invalid entry " + key + " for UAMS configuration " + path + "uams.config");
                                    }
                            }
                            //Close input stream
                            inStream.close();
                            entries = configurations.iterator();
                           while(entries.hasNext())
                            {
                                  UamsConfigEntry configEntry = (UamsConfigEntry)entries.next();
                                  // Recursion into each listed template in ascending position
                                  // order.
                                  createConfigProperties(configEntry.getConfigValue(),configProps);
                            }     
                      }
                      catch (IOException e)
                      {
                             //Continue load 
                             logger.log(m_name,"Filed to load UAMS configuration " + path + "uams.config" + " Exception: " + e.getMessage());
                      }
              }
              File props_file = new File(path + "uams.properties");
              if (props_file.exists())
              {
                    try {
                           inStream =
                                  new FileInputStream(props_file);
                    } catch (FileNotFoundException e) {};
              }
              else
              {
                     inStream = getClass().getClassLoader().getResourceAsStream(path + "uams.properties");
              }
              // A missing uams.properties is only logged; variables from nested templates are
              // kept.
              if (inStream ==  null)
              {
                     logger.log(m_name,"UAMS properties " + path + "uams.properties" + " was not found.");
                     return;
              }  
              
              Properties newConfig = new Properties();
              try
              {
                     newConfig.load(inStream);
                     // Later loads overwrite earlier keys, which gives the layering order
                     // described in createConfigVariables.
                     configProps.putAll(newConfig);
                    //Close input stream
                     inStream.close();
                     logger.log(m_name,"Loaded UAMS properties " + path + "uams.properties");
              }
              catch (IOException e)
              {
                     logger.log(m_name,"Filed to load UAMS properties " + path + "uams.properties" + " Exception: " + e.getMessage());
              }
           }
       
       /**
        * Returns the shared cache, filling it from storage on first use after activate; later
        * calls return the same vector until it is replaced or activate clears it.
        */
       public Vector getModuleCofigurations() throws UamsOperationException
       {
           if (UamsMContextLoaderModule.this.mms_config == null)
              {
                     UamsMContextLoaderModule.this.mms_config = this.storage.getObjects(null,0L);
           } 
              return UamsMContextLoaderModule.this.mms_config;
       }
       
       /**
        * Replaces the shared cache; the new vector is returned by later getModuleCofigurations
        * calls, and the storage itself is not changed.
        */
       public void setModuleConfigurations(Vector config) throws UamsOperationException
       {
             UamsMContextLoaderModule.this.mms_config = config;
       }  

       /**
        * Returns the variable name that fed a module property, built from the context name and
        * property name. For example, context "auth" and property "url" look up
        * "auth.property.url", giving "db.url" if the template held "%db.url%"; otherwise null.
        */
       public String getVariable(UamsModuleContext ctx, String proptertyName)
       {
             String key = ctx.getName() + ".property." + proptertyName;
             String variable = (String)variableOwners.get(key);
             
                    return variable;

       }
       
       /**
        * Looks up a merged module entry by key in the storage, not in configProperties.
        */
       public String getVariable(String propertyName)
       {
                return (String) this.storage.get(propertyName);        
       }
    }
    
    /**
     * Database-backed loader. It has no variables or owner map, so both getVariable forms return
     * null.
     */
    private  class RdbmsUamsModuleConfigLoader implements UamsMContextLoader
    {
        private UamsMContextRdbmsStorage storage = null;
        
        /**
         * Copies only the connection settings that are present; e.g. an absent password leaves no
         * "password" key in the map given to the storage.
         */
        public RdbmsUamsModuleConfigLoader() throws UamsOperationException
        {
            Properties info = new Properties();
            String temp     = null;
            
            if ((temp = env.getProperty(MODULES_CONNECTION_PREFIX + "url",null)) != null)
                info.put("url",temp);
            if ((temp = env.getProperty(MODULES_CONNECTION_PREFIX + "user",null)) != null)
                info.put("user",temp);
            if ((temp = env.getProperty(MODULES_CONNECTION_PREFIX + "password",null)) != null)
                info.put("password",temp);
            if ((temp = env.getProperty(MODULES_CONNECTION_PREFIX + "driverClassName",null)) != null)
                info.put("driverClassName",temp);
            if ((temp = env.getProperty(MODULES_CONNECTION_PREFIX + "table",null)) != null)
                info.put("table",temp);
            
            this.storage = new UamsMContextRdbmsStorage(info);
        }
       
       
       /**
        * Same caching as the file loader, through the same outer field, so the two loaders never
        * keep separate caches.
        */
       public Vector getModuleCofigurations() throws UamsOperationException
       {
           if (UamsMContextLoaderModule.this.mms_config == null)
               UamsMContextLoaderModule.this.mms_config = this.storage.getObjects();
     
              return UamsMContextLoaderModule.this.mms_config;
       }
       
       public void setModuleConfigurations(Vector config) throws UamsOperationException
       {
             UamsMContextLoaderModule.this.mms_config = config;
       }  
       
       public String getVariable(UamsModuleContext ctx, String proptertyName)
       {
                return null;
       }
       
       public String getVariable(String propertyName)
       {
                return null;        
       }
    }

    /**
     * One "uams.config.template.<n>" entry from a uams.config file, ordered by n so templates are
     * followed in ascending position.
     */
    private class UamsConfigEntry implements Comparable
    {
       private static final String KEY_PREFIX = "uams.config.template.";
       
       String configName;
       String configValue;
       /**
        * Number parsed from the key suffix; it alone decides ordering and duplicate detection in
        * the TreeSet.
        */
       int    configPosition;
       
       /**
        * Rejects names without the prefix or with a non-integer suffix, e.g.
        * "uams.config.template.3" gives position 3, while "uams.config.template.x" and "other.key"
        * throw.
        */
       public UamsConfigEntry(String configName,String configValue) throws UamsIllegalArgumentException
       {
             this.configName  = configName;
             this.configValue = configValue;
             if (!configName.startsWith(KEY_PREFIX))
                    throw new UamsIllegalArgumentException("Invalid configuration name " + configName);
             String temp = configName.substring(KEY_PREFIX.length(),configName.length());
             try
             {
                    configPosition = Integer.parseInt(temp);
             }catch(NumberFormatException e)
             {
                    throw new UamsIllegalArgumentException("Invalid configuration name " + configName);
            }
       }
       
       public String getConfigName()
       {
             return this.configName;
       }
       
       public String getConfigValue()
       {
             return this.configValue;
       }
       
       public int getConfigPosition()
       {
             return this.configPosition;
       }
       


       /**
        * Orders entries by position difference, e.g. positions 2 and 5 give -3, so position 2
        * comes first; equal positions give 0.
        */
       public int compareTo(Object o)
       {
             UamsConfigEntry another = (UamsConfigEntry)o;
                    return this.configPosition - another.getConfigPosition();
       }
       
    }
}
