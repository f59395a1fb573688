/*
 * Generates, from a module's Java source file and its compiled class, a copy in which the module's
 * service member class gets a logging subclass. insertTrace loads the class by reflection, reads
 * the source into one shared buffer, builds a Trace subclass that overrides each method declared
 * in the service to log its arguments and result around a super call, and inserts it before the
 * file's last closing brace. It then swaps "= new Service(...)" assignments for createService()
 * calls, comments out any old createService and inserts a new one that picks the traced or plain
 * class, and writeNewFile saves the buffer. The facility must be set first, either from an
 * argument or from a Swing window that blocks main until one is chosen.
 */
package mellano.uamstools.eclipse;

import mellano.uams.UamsException;
import mellano.uams.log.UamsLog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Generates debug Trace version of given service,
 *  all methods of which are wrapped with trace
 * logs. Usable for UAMS modules only !!!
 **/
public class DebugLogInsertTool implements ActionListener {
    /**
     * sourceFile is read, className is loaded by reflection and newSourceFile receives the result;
     * with a single command-line argument the first and last are the same path.
     */
    private String sourceFile, newSourceFile, className;
    /**
     * Java expression text, such as mellano.uams.log.UamsLog.F_X, pasted verbatim into every
     * generated isLoggable and log call; it stays null until the constructor or the selection
     * window sets it, so it must be set before insertTrace runs.
     */
    private String facility;
    /**
     * Whole source file being rewritten; every step after loadSourceCode searches and edits this
     * one buffer, so the order of those steps decides what each regex sees.
     */
    private StringBuffer sourceCode;

    //names looked up via reflection
    private static final String CREATE_SERVICE_METHOD = "createService";
    /**
     * Loaded with Class.forName, so the UAMS library must be on this tool's classpath.
     */
    private static final String UAMS_SERVICE_CLASS = "mellano.uams.UamsService";

    //----auxiliary generation parameters---------------
    private static final String PROTECTED_CLASS = "protected class ";
    private static final String EXTENDS = " extends ";
    /**
     * Prefix for the generated subclass name: service X becomes TraceX.
     */
    private static final String TRACE = "Trace";
    private static final String NEW_LINE = "\n";
    private static final String TAB = "\t";
    private static final String OPEN_BRACKET = "{";
    private static final String CLOSE_BRACKET = "}";
    private static final String VOID = " void ";
    private static final String THROWS = " throws ";
    private static final String RETURN_OBJECT_DECLARATION = " returnObject;";
    private static final String RETURN_OBJECT = "return returnObject;";
    private static final String SUPER = "super.";
    /**
     * Ends inside the argument list on purpose; prepareMethod appends the facility and two closing
     * parentheses on the next line, closing both the isLoggable call and the if condition.
     */
    private static final String IF_LOGGABLE = "if (mellano.uamsimpl.shared.utils.debug.DebugLog.isLoggable(mellano.uams.log.UamsLog.S_UAMS_DEBUG,";
    /**
     * Generated code logs through a Hashtable, which rejects null values; this is why
     * prepareMethod substitutes the string "null" for null references.
     */
    private static final String NEW_PARAMS_HASHTABLE = "java.util.Hashtable params = new java.util.Hashtable();";
    private static final String LOG_METHOD_ENTRY1 = "mellano.uamsimpl.shared.utils.debug.DebugLog.log(mellano.uams.log.UamsLog.S_UAMS_DEBUG, ";
    private static final String LOG_METHOD_ENTRY2 = ", \"method entry\", params);";
    private static final String LOG_METHOD_EXIT1 = "mellano.uamsimpl.shared.utils.debug.DebugLog.log(mellano.uams.log.UamsLog.S_UAMS_DEBUG, ";
    private static final String LOG_METHOD_EXIT2 = ", \"method exit\", params);";

    //remarks filling
    private static final String REMARKS1 = "/**";
    private static final String REMARKS2 = "* Trace version of service was added by mellano.uamsimpl.tools.debug.DebugLogInsertTool";
    private static final String REMARKS3 = "* Date: ";
    private static final String REMARKS4 = "*/";

    //searched implementation method pattern
    private static final String METHOD_PATTERN1 = "\\s+?";
    private static final String METHOD_PATTERN2 = "\\s*?\\(";

    //----------Panel for facility choosing
    private JFrame frame;
    private JPanel panel;
    private JButton button;
    private JComboBox comboBox;

    /**
     * Leaves facility null; callers must follow with facilitySelectionPanel before insertTrace.
     */
    private DebugLogInsertTool(String sourceFile, String className, String newSourceFile){
        this.sourceFile = sourceFile;
        this.className = className;
        this.newSourceFile = newSourceFile;
    }

    /**
     * The facility must name a public field of mellano.uams.log.UamsLogEventBundle. Only
     * NoSuchFieldException leads to the selection window; a missing class or SecurityException is
     * printed and the name is kept.
     */
    private DebugLogInsertTool(String sourceFile, String className, String newSourceFile, String facility){
        this.sourceFile = sourceFile;
        this.className = className;
        this.newSourceFile = newSourceFile;
        try{
            checkFacility(facility);
            // The prefix is added only after checkFacility returns, e.g. F_UAMS_CREDENTIAL_SERVICE
            // becomes mellano.uams.log.UamsLogEventBundle.F_UAMS_CREDENTIAL_SERVICE.
            this.facility = "mellano.uams.log.UamsLogEventBundle."+facility;
        }
        catch(NoSuchFieldException e){
            System.out.println("Facility "+facility+" is invalid.");
            // The window sets facility to a UamsLog field instead, and this call blocks until a
            // choice is made.
            facilitySelectionPanel();
        }
    }

    private void facilitySelectionPanel(){
        frame = new JFrame("Please select facility");
        frame.setSize(600,80);
        // Closing the window ends the JVM, so no file is written unless GO! is pressed.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        panel = new JPanel();
        panel.setLayout(new BorderLayout(2,2));
        frame.getContentPane().add(panel);
        button = new JButton("GO!");
        button.addActionListener(this);
        comboBox = new JComboBox();
        String[] facilities = UamsLog.getFacilityNames();
        for(int i = 0 ; i < facilities.length; i++) comboBox.addItem(facilities[i]);
        panel.add("Center", comboBox);
        panel.add("South", button);
        frame.setVisible(true);
        // The calling thread waits on the frame's monitor; wait releases it so actionPerformed can
        // take it on the event thread and notify. The method returns only after that notify or an
        // interruption.
        synchronized(frame){
            try {
                frame.wait();
                System.out.println("free");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkFacility(String facility)throws NoSuchFieldException{
        try {
            // getField finds public fields only, including inherited ones; a non-public field of
            // that name still raises NoSuchFieldException.
            Class.forName("mellano.uams.log.UamsLogEventBundle").getField(facility);
        } catch (SecurityException e){
            e.printStackTrace();
        } catch (ClassNotFoundException e){
            e.printStackTrace();
        }
    }

    public void actionPerformed(ActionEvent e){
        // Only the GO! button is handled; it is the only component this listener is registered on.
        if(e.getSource().equals(button)){
            facility = comboBox.getSelectedItem().toString();
            // Example: selecting F_X gives facility mellano.uams.log.UamsLog.F_X.
            facility = "mellano.uams.log.UamsLog."+facility;
            frame.dispose();
            // Wakes the thread blocked in facilitySelectionPanel; notify needs the same frame
            // monitor held.
            synchronized(frame){
                frame.notify();
            }
        }
    }

    private StringBuffer insertTrace() throws Exception{
        // The compiled module must be loadable: reflection supplies the method list and types,
        // while the source text supplies parameter names and the edit points.
        Class moduleClass = Class.forName(className);
        Class serviceClass = getServiceName(moduleClass);
        // getDeclaredMethods sees only methods declared in the service itself, so inherited
        // methods not overridden there get no logging wrapper; this case is only announced.
        if (!serviceClass.getSuperclass().getName().equals("java.lang.Object")){
        	System.out.println("\n\n===================================================");
        	System.out.println("Important! The service " + serviceClass.getName());
        	System.out.println("extends " + serviceClass.getSuperclass().getName());
        	System.out.println("Notice, that " + serviceClass.getSuperclass().getName());
        	System.out.println("methods, that are not overloaded in " + serviceClass.getName());
        	System.out.println("will not appear in newly generated Trace Service");
        	System.out.println("===================================================\n\n");
        }
        // Checked by reflection before any text edits; the result decides below whether an old
        // createService is commented out.
        boolean createServiceExists = doesCreateServiceMethodExist(moduleClass);
        sourceCode = loadSourceCode(sourceFile);
        // Built before anything is inserted, so the parameter-name lookup in
        // getMethodParametersNames searches the unmodified file and cannot match generated text.
        StringBuffer traceService = prepareTraceService(serviceClass);
        insertTraceService(traceService);
        // Must run before fixNewServiceStatements, which rewrites "= new X(...)" into "=
        // createService()" and could remove the creation statement copied here.
        StringBuffer createService = prepareCreateService(serviceClass);
        fixNewServiceStatements(serviceClass);
        if(createServiceExists){
            // Done before insertCreateStatement so the search for a createService declaration hits
            // the old method, not the generated one, whose signature has the same shape.
            commentOldCreateStatement();
        }
        insertCreateStatement(createService, serviceClass);
        return traceService;
    }

    private void writeNewFile(){
        try{
            // An IOException is only printed; main then carries on and exits normally.
            FileWriter fos = new FileWriter(newSourceFile);
            fos.write(sourceCode.toString());
            fos.close();
            System.out.println("Trace version was successfully created in "+newSourceFile);
        }catch(IOException e){e.printStackTrace();}
    }

    private void commentOldCreateStatement(){
        // Matches from the whitespace before the modifier; a declaration with no access modifier
        // or a qualified return type is not found.
        Pattern pattern = Pattern.compile("\\s*?(public|protected|private)\\s+?UamsService\\s+?createService\\s*?\\(");
        Matcher matcher = pattern.matcher(sourceCode);
        if (!matcher.find()){
            System.out.println("WARNING: Can't find the old createService() method. Please remove it manually.");
        } else {
            int braceLevel = 0;
            int start = matcher.start();
            int index = start;
            boolean goOn = true;
            int indexL, indexR;
            // Walks brace by brace from the declaration: whichever of the next '{' and '}' comes
            // first moves the level up or down, stopping at zero with index just past the method's
            // closing brace. Example: "createService() { if (a) { x(); } return y; }" goes 1, 2,
            // 1, 0.
            while (goOn){
                indexL = sourceCode.indexOf("{", index);
                indexR = sourceCode.indexOf("}", index);
                if (indexL > indexR){
                    index = indexR+1;
                    braceLevel--;
                } else {
                    index = indexL+1;
                    braceLevel++;
                } 
                if (braceLevel == 0) goOn = false;
            }
            // The end marker goes in first so the earlier offset start stays valid; inserting at
            // start first would shift index.
            sourceCode.insert(index, "\n\n*/");
            sourceCode.insert(start, "\n\n\n/*");
        }
    }

    private void fixNewServiceStatements(Class serviceClass){
        String serviceName = serviceClass.getName();
        // The service is a member class, so its binary name is Module$Service and the text after
        // the first '$' is the name used in the source, e.g. Module$CredentialService gives
        // CredentialService.
        String serviceShortName = serviceName.substring(serviceName.indexOf("$")+1);
        // The lazy (\s|.)*? ends at the first ')' and no space is allowed between the name and
        // '('; e.g. "svc = new CredentialService(this);" becomes "svc = createService();".
        Pattern pattern = Pattern.compile("=\\s*?new\\s+?"+serviceShortName+"\\((\\s|.)*?\\)");
        Matcher matcher = pattern.matcher(sourceCode);
        if(matcher.find()){
            // replaceAll restarts from the beginning and replaces every match; the buffer is
            // swapped for a new object rather than edited in place.
            sourceCode = new StringBuffer(matcher.replaceAll("= createService()"));
        }
    }

    private void insertCreateStatement(StringBuffer createService, Class serviceClass) throws UamsException{
        String serviceName = serviceClass.getName();
        String serviceShortName = serviceName.substring(serviceName.indexOf("$")+1);
        // The empty alternative allows no modifier; since X must follow the whitespace directly,
        // the generated "class TraceX extends X" does not match.
        Pattern pattern = Pattern.compile("\\n\\s*?(public|protected|private|)\\s+?class\\s+?"+serviceShortName+"\\s+?(implements|extends)");
        Matcher matcher = pattern.matcher(sourceCode);
        // Inserted at the newline before the declaration, so the new createService becomes a
        // member of the enclosing module class just above the service class.
        if(matcher.find()) sourceCode.insert(matcher.start(),createService);
        else throw new UamsException("FATAL: Service class declaration not found");
    }

    /**
     * Builds a createService() that returns the Trace subclass when
     * mellano.uams.UamsSystem.DEBUG_ON or toTrace is true. Otherwise it returns the original class.
     * The generated text names toTrace, UamsService and UamsOperationException by simple name, so
     * the target file must resolve them. The first "new X(...)" in the file is taken as the
     * creation statement.
     */
    private StringBuffer prepareCreateService(Class serviceClass) throws UamsException{
        String serviceName = serviceClass.getName();
        String serviceShortName = serviceName.substring(serviceName.indexOf("$")+1);
        // Same lazy pattern as fixNewServiceStatements but without the '=', so a creation that is
        // not an assignment can also be the first match.
        Pattern pattern = Pattern.compile("new\\s+?"+serviceShortName+"\\((\\s|.)*?\\)");
        Matcher matcher = pattern.matcher(sourceCode);
        if(matcher.find()){
            String serviceCreationStatement = matcher.group().trim();
            StringBuffer createStatement = new StringBuffer();
            createStatement.append("\n\n\n\tprotected UamsService createService() throws UamsOperationException\n");
            createStatement.append("\t{\n");
            // The condition is evaluated each time the generated method is called, so the traced
            // or plain choice is made at run time, not by this tool.
            createStatement.append("\t\tif (mellano.uams.UamsSystem.DEBUG_ON || toTrace)\n");
            createStatement.append("\t\t\treturn " + 
                serviceCreationStatement.replaceFirst(serviceShortName,TRACE+serviceShortName) + ";\n");
            createStatement.append("\t\telse\n");
            createStatement.append("\t\t\treturn "+serviceCreationStatement + ";\n");
            createStatement.append("\t}\n\n");
            return createStatement;
        }else 
            throw new UamsException("FATAL: Can't find service creation statement in source file.");
    }

    private void insertTraceService(StringBuffer traceService){
        // The last '}' is taken as the module class's closing brace, making TraceX a member class
        // beside the service so "extends X" resolves by simple name; with no '}' lastIndexOf gives
        // -1 and insert throws.
        int lastBracket = sourceCode.lastIndexOf("}");
        sourceCode.insert(lastBracket,traceService);
    }

    private StringBuffer loadSourceCode(String sourceFile) throws IOException{
        BufferedReader isr = new BufferedReader(new FileReader(sourceFile));
        StringBuffer sourceCode = new StringBuffer();
        String line = "";
        try {
            // readLine drops each line terminator and "\n" is appended instead, so the buffer
            // holds only "\n" line ends, which later patterns such as the "\n" before a class
            // declaration rely on.
            while ((line = isr.readLine())!= null) {
                sourceCode.append(line);
                sourceCode.append("\n");
            }
        } finally {
            isr.close();
        }
        return sourceCode;
    }

    private StringBuffer prepareTraceService(Class serviceClass) throws UamsException{
        // Result shape: the header ending in "protected class TraceX extends X", then a
        // tab-indented brace block holding every generated method.
        StringBuffer traceService = new StringBuffer();
        traceService.append(prepareHeader(serviceClass));        
        traceService.append(NEW_LINE);
        traceService.append(TAB);
        traceService.append(OPEN_BRACKET);
        traceService.append(prepareAllMethods(serviceClass));        
        traceService.append(NEW_LINE);
        traceService.append(TAB);
        traceService.append(CLOSE_BRACKET);
        traceService.append(NEW_LINE);
        traceService.append(NEW_LINE);
        return traceService;
    }


    private StringBuffer prepareAllMethods(Class serviceClass) throws UamsException {
        // Includes methods of every access level declared in the service, none inherited, in no
        // particular order, so method order in the output can vary.
        Method[] serviceMethods = serviceClass.getDeclaredMethods();
        StringBuffer traceServiceMethods = new StringBuffer();
        for(int i=0;i<serviceMethods.length;i++){
            traceServiceMethods.append(prepareMethod(serviceMethods[i]));
        }
        return traceServiceMethods;
    }

    private StringBuffer prepareMethod(Method serviceMethod)throws UamsException{
        StringBuffer traceServiceMethod = new StringBuffer();
        Class returnType = serviceMethod.getReturnType();
        Class[] parameters = serviceMethod.getParameterTypes();
        Class[] exceptions = serviceMethod.getExceptionTypes();
        String methodName = serviceMethod.getName();
        int modifier = serviceMethod.getModifiers();
        // Names come from the source text when the declaration is found there, otherwise they are
        // param0, param1 and so on.
        String[] paramNames = getMethodParametersNames(serviceMethod);
        //-----Method declaration-----------------------------------------------
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(2));
        // Modifiers are copied as they are, e.g. "public synchronized".
        traceServiceMethod.append(Modifier.toString(modifier));
        // void.class.getName() is "void", so such methods get no returnObject and no return
        // statement.
        if (returnType == null || returnType.getName().equalsIgnoreCase("void")){
            traceServiceMethod.append(VOID);
        } else
            traceServiceMethod.append(" "+prepareClassName(returnType));
        traceServiceMethod.append(" "+methodName);
        traceServiceMethod.append("(");
        for (int i=0;i<parameters.length;i++){
            if (i!=0) traceServiceMethod.append(",");
            // Each parameter is written fully qualified with arrays in source syntax, e.g.
            // "java.lang.String key ".
            traceServiceMethod.append(prepareClassName(parameters[i])+" "+paramNames[i]+" ");
        }
        traceServiceMethod.append(")");
        //exceptions
        if (exceptions != null && exceptions.length > 0){
            traceServiceMethod.append(THROWS);
            for (int i=0; i < exceptions.length; i++){
                if (i != 0) traceServiceMethod.append(",");
                traceServiceMethod.append(exceptions[i].getName() + " ");
            }
        }
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(2));
        traceServiceMethod.append(OPEN_BRACKET);
        //returnObject declaration
        if (returnType != null && !returnType.getName().equalsIgnoreCase("void")){
            traceServiceMethod.append(NEW_LINE);
            traceServiceMethod.append(addTabs(3));
            traceServiceMethod.append(prepareClassName(returnType) + RETURN_OBJECT_DECLARATION);
        }
        //-----Before Trace------------------------------------------------------
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(3));
        traceServiceMethod.append(IF_LOGGABLE);
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(4));
        traceServiceMethod.append(facility + ")" + ")");
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(3));
        traceServiceMethod.append(OPEN_BRACKET);
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(4));
        traceServiceMethod.append(NEW_PARAMS_HASHTABLE);
        for (int i=0;i<parameters.length;i++){
            traceServiceMethod.append(NEW_LINE);
            traceServiceMethod.append(addTabs(4));
            //translate primitive param to wrapper in order to get it into hashtable
            if (parameters[i].isPrimitive()){                
                traceServiceMethod.append("params.put(\"" + paramNames[i] + "\", " + 
                    "new " + getPrimitiveWrapper(parameters[i].getName()) + 
                    "(" + paramNames[i] + "));");                
            } else { //simple put into hashtable in case of non-primitive
                // Null references are logged as the string "null", because Hashtable.put rejects
                // null values with a NullPointerException.
                traceServiceMethod.append("params.put(\"" + paramNames[i] + "\", " + 
                    paramNames[i] + "==null ? (Object)\"null\" : " + paramNames[i] + ");");    
            }
        }
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(4));
        // The Hashtable is filled and logged only inside the isLoggable block, so nothing is built
        // when the facility's debug logging is off.
        traceServiceMethod.append(LOG_METHOD_ENTRY1);
        traceServiceMethod.append(facility);
        traceServiceMethod.append(LOG_METHOD_ENTRY2);
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(3));
        traceServiceMethod.append(CLOSE_BRACKET);
        //-----In between Trace------------------------------------------------------
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(3));
        //---set result back to returnObject----------------
        if (returnType != null && !returnType.getName().equalsIgnoreCase("void"))
            traceServiceMethod.append("returnObject = ");
        // Delegates to the service's own implementation with the same arguments in the same order,
        // so behaviour is unchanged apart from the logging.
        traceServiceMethod.append(SUPER+methodName+"(");
        for (int i=0;i<parameters.length;i++){
            if (i!=0) traceServiceMethod.append(",");
            traceServiceMethod.append(paramNames[i]);
        }
        traceServiceMethod.append(");");
        //--------after Trace---------------------------------------
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(3));
        traceServiceMethod.append(IF_LOGGABLE);
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(4));
        traceServiceMethod.append(facility + ")"+")");
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(3));
        traceServiceMethod.append(OPEN_BRACKET);
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(4));
        traceServiceMethod.append(NEW_PARAMS_HASHTABLE);
        //translate primitive return to wrapper in order to get it into hashtable
        if (returnType != null && !returnType.getName().equalsIgnoreCase("void")){ 
            // The return value is logged under the key "returnObject", boxed or null-guarded like
            // the arguments.
            traceServiceMethod.append(NEW_LINE);
            traceServiceMethod.append(addTabs(4));       
            if (returnType.isPrimitive()){                
                traceServiceMethod.append("params.put(\"returnObject\", " + 
                    "new " + getPrimitiveWrapper(returnType.getName()) + 
                    "(returnObject));");                
            } else { //simple put into hashtable in case of non-primitive
                traceServiceMethod.append("params.put(\"returnObject\", returnObject==null ? " + 
                    "(Object)\"null\" : returnObject);");    
            }
        }
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(4));
        traceServiceMethod.append(LOG_METHOD_EXIT1);
        traceServiceMethod.append(facility);
        traceServiceMethod.append(LOG_METHOD_EXIT2);
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(3));
        traceServiceMethod.append(CLOSE_BRACKET);
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(3));
        if (returnType != null && !returnType.getName().equalsIgnoreCase("void")){
            traceServiceMethod.append(RETURN_OBJECT);
        }
        //-----Method end------------------------------------
        traceServiceMethod.append(NEW_LINE);
        traceServiceMethod.append(addTabs(2));
        traceServiceMethod.append(CLOSE_BRACKET);
        return traceServiceMethod;
    }
 
    /*
    *Translates primitive name to its wrapper
    */
    private String getPrimitiveWrapper(String name) throws UamsException{
        // Only the eight value primitives are mapped; callers pass parameter types, which cannot
        // be void, or return types already checked to be non-void.
        if(name.equals("byte")) return "Byte";
        if(name.equals("char")) return "Character";
        if(name.equals("double")) return "Double";
        if(name.equals("float")) return "Float";
        if(name.equals("int")) return "Integer";
        if(name.equals("long")) return "Long";
        if(name.equals("short")) return "Short";
        if(name.equals("boolean")) return "Boolean";
        throw new UamsException("Invalid primitive type: "+name);
    }

    /*Removes prefix from class: [Lxx.yy.zz; gives xx.yy.zz[]*/
    private String prepareClassName(Class parClass){
        // Non-array classes use getName directly; for arrays getName gives forms like "[I" that
        // are not source syntax.
        if (!parClass.isArray()) return parClass.getName();
        else {
            StringBuffer arrayName = new StringBuffer();
            prepareArrayName(parClass, arrayName);
            return arrayName.toString();
        }
    }

    private void prepareArrayName(Class parClass, StringBuffer arrayName){
        if (parClass.isArray()){
            // Appends one "[]" per dimension, then puts the element name in front: String[][]
            // gives "[]", "[][]" and finally "java.lang.String[][]"; int[] gives "int[]".
            arrayName.append("[]");
            prepareArrayName(parClass.getComponentType(),arrayName);
        } else {
            arrayName.insert(0,parClass.getName());
        }
    }

    private String[] getMethodParametersNames(Method serviceMethod){
        try{
            Class[] tempParams = serviceMethod.getParameterTypes();
            String[] parameterNames = new String[tempParams.length];
            String methodPatternString = "";
            if(tempParams == null || tempParams.length == 0){
                //method without parameters
                return new String[]{};
            }
            String paramsPatternString = "";
            for(int i=0; i<tempParams.length; i++){
                //the following pattern looks for type, then whitespace, then name
                if(i!=0) paramsPatternString+=",\\s*?";
                String temp = prepareClassName(tempParams[i]); //example: x.y.Z[]
                temp = temp.substring(temp.lastIndexOf(".")+1);//example: Z[]
                //converts Z[] to Z\\s*?\\[\\s*?\\] so the brackets are matched literally
                temp = temp.replaceAll("\\[(\\s*?)\\]","\\\\s*?\\\\[\\\\s*?\\\\]");
                // Each parameter adds its simple type name, whitespace, then a lazily matched
                // name; e.g. put(String, int[]) yields a pattern that matches "put(String key, int
                // [] values)".
                paramsPatternString += (temp + "\\s+?.+?\\s*?");
            }
            // The first match in the file is used; package names are not part of the pattern.
            methodPatternString = "\\s+?" + serviceMethod.getName() + "\\s*?\\(" + paramsPatternString + "\\s*?\\)";
            Pattern pattern = Pattern.compile(methodPatternString);
            Matcher matcher = pattern.matcher(sourceCode);
            if(!matcher.find()){
                System.out.println("WARNING: Method " + serviceMethod.getName() + " was not found in source file. Default parameter names used.");
                return getMethodDefaultParametersNames(serviceMethod);
            }
            //cutting off method name and parenthesis
            String methodDeclaration = matcher.group();
            int leftBrace = methodDeclaration.indexOf("(");
            // Takes the text between '(' and the final ')', e.g. "String key, int [] values".
            String paramsString = methodDeclaration.substring(leftBrace+1,methodDeclaration.length()-1);
            parameterNames = paramsString.split(",");
            for(int i=0; i< parameterNames.length; i++){
                // Each piece keeps what follows its last space: "String key" gives "key" and " int
                // [] values" gives "values"; a piece with no space, such as one separated by a
                // tab, makes lastIndexOf return -1, substring throws and the catch falls back to
                // default names.
                parameterNames[i] = parameterNames[i].substring(parameterNames[i].lastIndexOf(" ")).trim();
            }
            return parameterNames;
        }catch(Exception e){
            System.out.println("WARNING: Failed to get method " + serviceMethod.getName() + " parameters. Default parameter names used.");
            System.out.println(e);
            return getMethodDefaultParametersNames(serviceMethod);
        }
    }
    
    /*Default names used when parameter names can't be found in the source*/
    private String[] getMethodDefaultParametersNames(Method serviceMethod){
        // Names are positional, e.g. two parameters give param0 and param1, matching the order
        // used in the generated super call.
        String[] parameterNames = new String[serviceMethod.getParameterTypes().length];
        for(int i=0; i<parameterNames.length; i++){
            parameterNames[i] = "param"+i;
        }
        return parameterNames;
    }

    private StringBuffer prepareHeader(Class serviceClass){
        String serviceName = serviceClass.getName();
        // Same short-name rule as the other steps: the text after the first '$'.
        String serviceShortName = serviceName.substring(serviceName.indexOf("$")+1);
        StringBuffer traceServiceHeader = new StringBuffer();
        traceServiceHeader.append(NEW_LINE);
        traceServiceHeader.append(NEW_LINE);
        traceServiceHeader.append(TAB);
        traceServiceHeader.append(REMARKS1);
        traceServiceHeader.append(NEW_LINE);
        traceServiceHeader.append(TAB);
        traceServiceHeader.append(REMARKS2);
        traceServiceHeader.append(NEW_LINE);
        traceServiceHeader.append(TAB);
        // Uses today's date in the default locale's medium format, so rerunning the tool changes
        // this line.
        traceServiceHeader.append(REMARKS3+ 
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()));
        traceServiceHeader.append(NEW_LINE);
        traceServiceHeader.append(TAB);
        traceServiceHeader.append(REMARKS4);
        traceServiceHeader.append(NEW_LINE);
        traceServiceHeader.append(TAB);
        traceServiceHeader.append(PROTECTED_CLASS);
        traceServiceHeader.append(TRACE+serviceShortName);
        // No opening brace here; prepareTraceService adds it.
        traceServiceHeader.append(EXTENDS+serviceShortName);
        return traceServiceHeader;
    }


    private StringBuffer addTabs(int numberOfTabs){
        StringBuffer tabs = new StringBuffer();
        // Zero or a negative count gives an empty buffer.
        for(int i=0; i < numberOfTabs; i++){
            tabs.append(TAB);
        }
        return tabs;
    }

    private boolean doesCreateServiceMethodExist(Class moduleClass){
        Method[] moduleMethods = moduleClass.getDeclaredMethods();
        for(int i=0; i<moduleMethods.length; i++){
            // Matches by name only, so any overload named createService counts.
            if(moduleMethods[i].getName().equals(CREATE_SERVICE_METHOD)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first member class assignable to mellano.uams.UamsService. getDeclaredClasses()
     * has no defined order, so with several such classes which one wins is not fixed.
     */
    private Class getServiceName(Class moduleClass) throws Exception{

        Class uamsServiceClass = Class.forName(UAMS_SERVICE_CLASS);
        Class[] declaredClasses = moduleClass.getDeclaredClasses();
        for(int i=0; i<declaredClasses.length; i++){
            // Only the module's declared member classes are checked; isAssignableFrom also accepts
            // classes reaching UamsService through superclasses or interfaces.
            if(uamsServiceClass.isAssignableFrom(declaredClasses[i])){
                return declaredClasses[i];
            }
        }
        // Thrown before loadSourceCode runs in insertTrace, so a module with no such member class
        // leaves the source untouched.
        throw new Exception("Service not found in module");        
    }

	public static void main(String[] args) {
        // No arguments prints usage and exits with status 1; two arguments reach the final else
        // and do the same.
        if (args == null || args.length < 1){
            System.out.println("Usage:");
            System.out.println("mellano.uamsimpl.tools.debug.eclipse.DebugLogInsertTool JavaSourceNameWithDirectory className ");
            System.out.println("or");
            System.out.println("mellano.uamsimpl.tools.debug.eclipse.DebugLogInsertTool JavaSourceNameWithDirectory className newFileName");
            System.out.println("or");
            System.out.println("mellano.uamsimpl.tools.debug.eclipse.DebugLogInsertTool JavaSourceNameWithDirectory className newFileName facility");
            System.out.println("Example:");
            System.out.println("mellano.uamsimpl.tools.debug.eclipse.DebugLogInsertTool D:/src/mellano/uams/credential/CredentialModule.java mellano.uams.credential.CredentialModule D:/src/mellano/uams/credential/CredentialModule.java F_UAMS_CREDENTIAL_SERVICE");
            System.exit(1);
        }
        DebugLogInsertTool dlit = null;
        if (args.length == 4){
            // The facility is checked in the constructor, and the window appears only if that
            // field is missing.
            dlit = new DebugLogInsertTool(args[0], args[1], args[2], args[3]);
        } else if (args.length == 3) {
            dlit = new DebugLogInsertTool(args[0], args[1], args[2]);
            dlit.facilitySelectionPanel();
        } else if (args.length == 1){
            String path = args[0];
            // Derives the class name from the path, starting at "mellano", e.g.
            // "/src/mellano/x/Y.java" gives "mellano.x.Y", and the output overwrites the input file.
            String className = path.substring(path.indexOf("mellano"));
            // Both separator styles become dots; a path without "mellano" makes indexOf return -1,
            // so substring throws.
            className = className.replace(java.io.File.separatorChar, '.');
            className = className.replace('/', '.');
            className = className.replaceAll("\\.java","");
            dlit = new DebugLogInsertTool(args[0],className,args[0]);
            dlit.facilitySelectionPanel();
        }else{
            System.out.println("Usage:");
            System.out.println("mellano.uamsimpl.tools.debug.DebugLogInsertTool JavaSourceNameWithDirectory className newFileName");
            System.out.println("or");
            System.out.println("mellano.uamsimpl.tools.debug.DebugLogInsertTool JavaSourceNameWithDirectory className newFileName facility");
            System.out.println("Example:");
            System.out.println("mellano.uamsimpl.tools.debug.DebugLogInsertTool D:/src/mellano/uams/credential/CredentialModule.java mellano.uams.credential.CredentialModule D:/src/mellano/uams/credential/CredentialModule.java F_UAMS_CREDENTIAL_SERVICE");
            System.exit(1);
        }
        // Checked only after the window, if any, has been shown and answered.
        if (!args[0].endsWith(".java")){
            System.out.println("First argument should be Java source name with directory");
            System.exit(1);
        }
        try{
            // If insertTrace throws, writeNewFile is skipped and the output file is left as it
            // was; the exception is printed and main returns normally.
            dlit.insertTrace();
            dlit.writeNewFile();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
