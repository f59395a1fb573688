/*
 * Turns the method permissions of EJB jars into authorization resources and rule policies in the
 * data store. onStartup, run as a startup callback or from main, reads settings through init,
 * opens the log, and looks up the data manager with its resource and policy type ids. It then
 * passes each jar to ejbJar2Objects, which parses ejb-jar.xml into a map of ejb;method keys to
 * comma-separated roles. createObjects creates or updates one resource and one policy per key, and
 * the created and updated totals are logged at the end.
 */
package mellano.uamsimpl.tools.general;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsRulePolicy;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;
import mellano.uamsimpl.shared.utils.UamsConfigProperitesImpl;
import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;

/**
 * Populates authz system with all the EJB's that the
 * container deploys.
 * This class can be run as a server extension or as a standalone
 * tool.
 */
public class EjbJar2ResourceAndPolicy implements UamsStartupCallback {
    public static final String DD_FILE = "META-INF/ejb-jar.xml";
    public static final String PN_LOG_FILE_LOCATION = "log.file.location";
    public static final String PN_EJB_LOCATION = "ejb.location";
    public static final String DEFAULT_LOG_FILE_LOCATION="ejb2objects.log";

    protected UamsDataManager m_dataManager = null;
    protected PrintWriter m_ejb2ObjectsLog = null;
    protected String m_logFileLocation=null;
    protected String m_ejb=null;
    /**
     * Type ids fetched once in onStartup and passed to every data manager call on resources and
     * policies.
     */
    protected int resType,policyType;
    /**
     * Counters zeroed in init, incremented in createObjects and logged after all jars, so they add
     * up over every jar of one run.
     */
    protected int addResCounter ;
	protected int updResCounter ;
	protected int addPolCounter ;
	protected int updPolCounter ;

    /**
     * Reads the jar location and log path from the configuration, with the log defaulting to
     * ejb2objects.log; the services table is not read here.
     */
    public void init(UamsProperties uamsServicesTable, UamsConfigProperties props) throws UamsOperationException {
        m_logFileLocation=props.getString(PN_LOG_FILE_LOCATION, DEFAULT_LOG_FILE_LOCATION);
        m_ejb=props.getString(PN_EJB_LOCATION, null);
        
        addResCounter = 0;
	    updResCounter = 0;
	    addPolCounter = 0;
	    updPolCounter = 0;
    }

    @Override
    public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props) throws UamsOperationException, UamsSecurityException {
        init(uamsServicesTable, props);
       
        // The mellano.system.home property must be set. A trailing slash is added so a relative log
        // file name can be appended.
        String uamsHomeDirectory = System.getProperty("mellano.system.home");
        if(!uamsHomeDirectory.endsWith("/"))
            uamsHomeDirectory=uamsHomeDirectory+"/";
        
        // The log has to be opened before the first log call, because log writes straight to
        // m_ejb2ObjectsLog.
        setLogFile(m_logFileLocation, uamsHomeDirectory);
        log(new Date() + " EjbJar2Objects");
        
        try {
            m_dataManager = (UamsDataManager)UamsSystem.getService(null, "UamsDataManager");
            resType=m_dataManager.getTypeId(UamsResource.class.getName());
            policyType = m_dataManager.getTypeId(UamsPolicy.class.getName());
        } catch (UamsException e) {
            // The log is closed before rethrowing because this path never reaches the normal close
            // at the end.
            m_ejb2ObjectsLog.close();
            throw new UamsOperationException("Data manager problem", e);
        }
        
        // A directory is scanned one level deep for files ending in .jar; any other path is
        // treated as a single jar, whatever its name.
        File temp = new File(m_ejb);
        
        if (temp.isDirectory()) {
            File[] jars = temp.listFiles();
            for (int i=0; i<jars.length; i++) {
                if (jars[i].getName().endsWith(".jar")) {
                    ejbJar2Objects(jars[i]);
                }
            }
        } else {
            ejbJar2Objects(new File(m_ejb));
        }
        log("");
        log("Updated resources: " + updResCounter);
        log("Created resources: " + addResCounter);
        log("Updated  policies: " + updPolCounter);
        log("Created  policies: " + addPolCounter);
        m_ejb2ObjectsLog.close();
        
        
    } 

    /**
     * A log path that exists as given is used directly; otherwise it is resolved against the home
     * directory, so the default becomes home/ejb2objects.log. The writer flushes on each println
     * and overwrites any earlier file.
     */
    private void setLogFile(String m_logFileLocation, String uamsHomeDirectory) throws UamsOperationException {

        File logFile = new File(m_logFileLocation);
        if(!logFile.exists()) {
            logFile = new File(uamsHomeDirectory+m_logFileLocation);
        }
        
        try {
            m_ejb2ObjectsLog = new PrintWriter(new FileWriter(logFile), true);
        } catch (IOException e) {
                throw new UamsConfigurationException("Problem with log file: " + m_logFileLocation + " : " + e );
        }
    }


    
    /**
     * Processes one jar: a jar without the descriptor is logged as a warning and skipped, and any
     * exception, including failures wrapped by createObjects, is logged so the next jar still
     * runs. The stream and zip file are closed in finally, with close errors ignored.
     */
    private void ejbJar2Objects(File file) {
        
        ZipFile jarFile=null;
        InputStream is=null;
        log("");
        log(">>> " + file.getPath() + " <<<");
        try{
            jarFile=new ZipFile(file);
            ZipEntry ddXml = jarFile.getEntry(DD_FILE);
            if(ddXml==null) {
                log("Warning: " + DD_FILE + " is missing in jar");
                return;
            }
            is=jarFile.getInputStream(ddXml);
            Document doc=XmlToDomParser.parse(is, false);
            // result is Hashtable contains keys of the resources
            Hashtable resources=EJBDeploymentDescriptorParser
                                .parseDeploymentDescriptor(doc.getDocumentElement());

            createObjects(resources, file.getName());
        }catch(Exception e){
            log(e);
        }finally{
            try {
                if(is!=null) is.close();
            } catch (IOException e) {}
            try {
                if(jarFile!=null) jarFile.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Creates or updates a resource and its policy for each ejb;method key, naming the module
     * after the descriptor's display name when the parser found one.
     */
    private void createObjects(Hashtable resources, String jarFileName) throws UamsOperationException{
        try {
            String moduleName=(String)resources.get(EJBDeploymentDescriptorParser.DISPLAY_NAME_KEY);
            if(moduleName==null){
                // Without a display name, the jar name minus its last .jar is used: orders.jar
                // gives orders, while a name lacking .jar or starting with it is kept whole.
                int jarSuffixLocation=jarFileName.lastIndexOf(".jar");
                if(jarSuffixLocation>0)
                    moduleName=jarFileName.substring(0, jarSuffixLocation);
                else
                    moduleName=jarFileName;
            }
            
            Enumeration methodNames = resources.keys();
            while(methodNames.hasMoreElements()){
                
                String methodName = (String)methodNames.nextElement();
                // the display name entry is the module name, not a resource
                if (methodName.equals(EJBDeploymentDescriptorParser.DISPLAY_NAME_KEY)) continue;
                
                // A key such as Cart;add gives EjbName Cart and MethodName add. A key without the
                // delimiter, like the EJB names of the wildcard-only map the parser can return,
                // gets no MethodName.
                String[] resourceNameParts = methodName.split(EJBDeploymentDescriptorParser.EJB_RES_DELIMITER);
                
                Hashtable hash = new Hashtable();
                hash.put("type", "<ejb>");
                hash.put("ModuleName", moduleName);
                hash.put("EjbName", resourceNameParts[0]);
                hash.put("policy", resourceNameParts[0]);
                if(resourceNameParts.length > 1)
                    hash.put("MethodName", resourceNameParts[1]);
                
                UamsObjectHashtableSpec spec = new UamsObjectHashtableSpec(hash);
                UamsResource ur = (UamsResource)m_dataManager.newObject(null, "<ejb>", spec, resType);
                // The resource name derived from the spec also names its policy, for example
                // policy. followed by that name.
                String policyName = "policy."+ur.getName();
            
                try{
                    // An existing resource keeps its stored attributes and only has its policy
                    // reference reset; the freshly built ur is stored only when this lookup throws
                    // UamsNotFoundException.
                    UamsResource oldUr = (UamsResource)m_dataManager.getObject(null,ur.getName(), resType);
                    oldUr.setPolicy(policyName);
                    m_dataManager.setObject(null,oldUr,resType);
                    log("Resource "+ur.getName()+" updated");
                    updResCounter++;
                }catch (UamsNotFoundException e){ // resource does not exist
                    ur.setPolicy(policyName);
                    m_dataManager.addObject(null, ur, resType);
                    log("Resource "+ur.getName()+" created");
                    addResCounter++;
                }
            
                UamsRoleRule rule = new UamsRoleRule("WeblogicRoleList", "Weblogic deployment descriptor access roles.");
                // The role text is split on commas, so Admin,User, gives two roles, because split
                // drops the trailing empty string.
                String[] roles = resources.get(methodName).toString().split(",");
                for(int i=0;i<roles.length;i++) 
                    rule.addRole(roles[i]);
                
                try{
                    UamsRulePolicy policy = (UamsRulePolicy)m_dataManager.getObject(null,policyName, policyType);
                    // Removal of the rule is tried first, and UamsNotFoundException from it is
                    // ignored so the new rule is still added and saved.
                    try{ //remove old rule
                        policy.removeRule(rule);
                    }catch (UamsNotFoundException e) {}
                    policy.addRule(rule);
                    m_dataManager.setObject(null,policy,policyType);
                    log("Policy "+policy.getName()+" updated, roles("+resources.get(methodName).toString()+")");
                    updPolCounter++;
                }catch (UamsNotFoundException e){ // policy does not exist
                    // A missing policy is created under the derived name and stored holding just
                    // this role rule.
                    UamsRulePolicy policy = (UamsRulePolicy)m_dataManager.newObject(null,policyName, policyType);
                    policy.addRule(rule);
                    m_dataManager.addObject(null,policy, policyType);
                    log("Policy "+policy.getName()+" created, roles("+resources.get(methodName).toString()+")");
                    addPolCounter++;
                }
            }
        } catch (UamsException e) {
            // A data manager failure stops the remaining keys of this jar; resources already
            // written stay, and ejbJar2Objects logs the wrapped exception.
            throw new UamsOperationException("Problem while creating ejb resource for " +
                    jarFileName, e);
        }
    }

    /**
     * Throwables are written with their full stack trace and other messages through toString; an
     * error while writing goes to standard error instead of propagating.
     */
    private void log(Object msg) {
        try {
            if (msg instanceof Throwable) {
                StringWriter sw = new StringWriter();
                ((Throwable)msg).printStackTrace(new PrintWriter(sw));
                m_ejb2ObjectsLog.println(sw.getBuffer().toString());
            }else {
                m_ejb2ObjectsLog.println(msg.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Standalone entry: the ejb.location and optional log.file.location system properties are
     * copied into a configuration, and onStartup runs with a null services table, which init never
     * reads. A missing ejb.location is thrown and printed as a stack trace.
     */
    public static void main(String[] argv) {
        try {
            String ejbLocation=System.getProperty("ejb.location");
            String logLocation=System.getProperty("log.file.location");
            if(ejbLocation==null)
                throw new UamsOperationException(PN_EJB_LOCATION + " property is missing");
            
            EjbJar2ResourceAndPolicy ej2rp=new EjbJar2ResourceAndPolicy();
            UamsProperties up=new UamsProperties();
            up.put(PN_EJB_LOCATION, ejbLocation);
            if(logLocation!=null) {
                up.put(PN_LOG_FILE_LOCATION, logLocation);
            }
            UamsConfigProperties ucp=new UamsConfigProperitesImpl(up, null,null,null,null);
            
            ej2rp.onStartup(null, ucp);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
