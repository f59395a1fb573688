/*
 * Adds a tracing subclass to the inner service class of a module's Java source and rewires the
 * module to create it. The compiled module class is loaded by reflection, and its first inner
 * class assignable to UamsService is chosen. For each method that class declares, generated code
 * logs entry and exit around a super call, and the new class is placed before the last closing
 * brace of the source text. The module then gets a createService factory, "= new Service(...)"
 * assignments are redirected to it, any old createService is wrapped in a block comment, and the
 * text is written to the new file. The facility must be known before insertTrace runs, either from
 * the fourth argument or from a Swing window that blocks the main thread until the button is
 * pressed.
 */
package mellano.uamsimpl.tools.debug;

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
 * Holds the command-line paths and names and the source buffer that every step edits in place; the
 * Swing fields are set only when the facility has to be picked interactively.
 */
public class DebugLogInsertTool implements ActionListener {
  
  private String sourceFile;
  /**
   * Target path of writeNewFile; it may equal sourceFile, as in the usage example, in which case
   * the input is overwritten.
   */
  private String newSourceFile;
  /**
   * Fully qualified module class name, loaded with Class.forName, so the compiled class must be on
   * the classpath at run time.
   */
  private String className;
  /**
   * Fully qualified constant expression pasted verbatim as the facility argument of every
   * generated isLoggable and log call; null until the four-argument constructor or actionPerformed
   * sets it.
   */
  private String facility;
  /**
   * Whole source text with one '\n' after each line; each step searches or mutates it, so offsets
   * found before an insert are stale afterwards.
   */
  private StringBuffer sourceCode;
  
  private static final String CREATE_SERVICE_METHOD = "createService";
  private static final String UAMS_SERVICE_CLASS = "mellano.uams.UamsService";
  private static final String PROTECTED_CLASS = "protected class ";
  private static final String EXTENDS = " extends ";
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
   * Left open on purpose: prepareMethod appends the facility and "))" to complete both the call
   * and the if condition.
   */
  private static final String IF_LOGGABLE = "if (mellano.uamsimpl.shared.utils.debug.DebugLog.isLoggable(mellano.uams.log.UamsLog.S_UAMS_DEBUG,";
  private static final String NEW_PARAMS_HASHTABLE = "java.util.Hashtable params = new java.util.Hashtable();";
  private static final String LOG_METHOD_ENTRY1 = "mellano.uamsimpl.shared.utils.debug.DebugLog.log(mellano.uams.log.UamsLog.S_UAMS_DEBUG, ";
  private static final String LOG_METHOD_ENTRY2 = ", \"method entry\", params);";
  private static final String LOG_METHOD_EXIT1 = "mellano.uamsimpl.shared.utils.debug.DebugLog.log(mellano.uams.log.UamsLog.S_UAMS_DEBUG, ";
  private static final String LOG_METHOD_EXIT2 = ", \"method exit\", params);";
  /**
   * Also used by commentOldCreateStatement to open and close the block comment around an old
   * createService.
   */
  private static final String REMARKS1 = "/**";
  private static final String REMARKS2 = "* Trace version of service was added by mellano.uamsimpl.tools.debug.DebugLogInsertTool";
  private static final String REMARKS3 = "* Date: ";
  private static final String REMARKS4 = "*/";
  /**
   * These wrap the method name in the regex of getMethodParametersNames: at least one whitespace
   * before it, then optional whitespace and the opening parenthesis.
   */
  private static final String METHOD_PATTERN1 = "\\s+?";
  private static final String METHOD_PATTERN2 = "\\s*?\\(";

  private JFrame frame;
  private JPanel panel;
  private JButton button;
  private JComboBox comboBox;
  
  /**
   * Leaves facility null; main then calls facilitySelectionPanel before any code is generated.
   */
  private DebugLogInsertTool(String sourceFile, String className, String newSourceFile) {
    this.sourceFile = sourceFile;
    this.className = className;
    this.newSourceFile = newSourceFile;
  }
  /**
   * An unknown facility name opens the selection window instead, and construction blocks until a
   * choice is made.
   */
  private DebugLogInsertTool(String sourceFile, String className, String newSourceFile, String facility) {
    this.sourceFile = sourceFile;
    this.className = className;
    this.newSourceFile = newSourceFile;
    try {
      checkFacility(facility);
      // Qualifying the name lets generated code use it without imports, e.g.
      // F_UAMS_CREDENTIAL_SERVICE becomes
      // mellano.uams.log.UamsLogEventBundle.F_UAMS_CREDENTIAL_SERVICE.
      this.facility = "mellano.uams.log.UamsLogEventBundle." + facility; 
    }
    catch (NoSuchFieldException e) {
      System.out.println("Facility " + facility + " is invalid.");
      facilitySelectionPanel();
    }
  }
  /**
   * Fills a combo box from UamsLog.getFacilityNames, shows it with a button, and then parks the
   * calling thread on the frame's monitor until actionPerformed notifies it. EXIT_ON_CLOSE means
   * closing the window ends the program rather than returning.
   */
  private void facilitySelectionPanel(){
    frame = new JFrame("Please select facility");
    frame.setSize(600, 80);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    panel = new JPanel();
    panel.setLayout(new BorderLayout(2,2));
    frame.getContentPane().add(panel);

    button = new JButton("GO!");
    button.addActionListener(this);
    comboBox = new JComboBox();
    String[] facilities = UamsLog.getFacilityNames();
    for (int i = 0; i < facilities.length; i++) {
      comboBox.addItem(facilities[i]);
    }

    panel.add("Center", comboBox);
    panel.add("South", button);

    frame.setVisible(true);
    // wait requires owning the frame's monitor; the event thread takes the same monitor in
    // actionPerformed before calling notify.
    synchronized (frame) {
      try {
        frame.wait();
        System.out.println("free");
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  /**
   * Only NoSuchFieldException reaches the caller; a missing UamsLogEventBundle class or a
   * SecurityException is printed, and the name is then treated as valid.
   */
  private void checkFacility(String facility) throws NoSuchFieldException{
    try {
      Class.forName("mellano.uams.log.UamsLogEventBundle").getField(facility);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Runs on the Swing event thread: it stores the chosen facility, closes the window and wakes the
   * thread waiting in facilitySelectionPanel.
   */
  public void actionPerformed(java.awt.event.ActionEvent e) {
    if (e.getSource().equals(button)){
      facility = comboBox.getSelectedItem().toString();
      facility = "mellano.uams.log.UamsLog."+facility;
      frame.dispose();
      synchronized (frame) {
        // notify must be called while holding the monitor, otherwise IllegalMonitorStateException
        // is thrown.
        frame.notify();
      }
    }
  };
  /**
   * Order matters because every step shares sourceCode. createServiceExists is read from the
   * compiled class before any edit. prepareCreateService must run before fixNewServiceStatements,
   * which rewrites the "new Service(...)" text it searches for. The old createService is commented
   * out before the new one is inserted, because the comment pattern would also match the generated
   * method. Returns the generated trace class text.
   */
  private StringBuffer insertTrace() throws Exception {
    Class moduleClass = Class.forName(className);
    
    // get inner service class
    Class serviceClass = getServiceName(moduleClass);
    
    // check if service class has superclass
    if (!serviceClass.getSuperclass().getName().equals("java.lang.Object")) {
      System.out.println("\n\n===================================================");
      System.out.println("Important! The service " + serviceClass.getName());
      System.out.println("extends " + serviceClass.getSuperclass().getName());
      System.out.println("Notice, that " + serviceClass.getSuperclass().getName());
      System.out.println("methods, that are not overloaded in " + serviceClass.getName());
      System.out.println("will not appear in newly generated Trace Service");
      System.out.println("===================================================\n\n");
    }
    
    // Decided from the compiled class, not from the text, so it reflects what was last compiled.
    boolean createServiceExists = doesCreateServiceMethodExist(moduleClass);

    // load source code from file
    sourceCode = loadSourceCode(sourceFile);
    
    // prepare trace service and insert it in at the end of source code
    StringBuffer traceService = prepareTraceService(serviceClass);
    // Parameter names for the trace methods are read from the buffer inside prepareTraceService,
    // before this insert adds the generated text.
    insertTraceService(traceService);
    
    // prepare createService
    StringBuffer createService = prepareCreateService(serviceClass);

    // fix new service statements
    fixNewServiceStatements(serviceClass);

    // comment old createService if it exists
    if (createServiceExists) commentOldCreateStatement();
    
    // insert new createService into source code
    insertCreateStatement(createService, serviceClass);
    
    return traceService;    
  }
  /**
   * The buffer is written in one call; on an IOException the trace is printed and no success
   * message appears.
   */
  private void writeNewFile() {
    try {
      FileWriter writer = new FileWriter(newSourceFile);
      writer.write(sourceCode.toString());
      writer.close();
      System.out.println("Trace version was successfully created in " + newSourceFile);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  /**
   * Finds the first access-modified UamsService createService( declaration and wraps it, from the
   * match start to its matching closing brace, in a block comment. Each loop step jumps past
   * whichever of the next '{' or '}' comes first and adjusts the depth, stopping at zero. For
   * example, in "m(){ if(x){} }" the depth goes 1, 2, 1, 0, leaving index just after the final
   * brace. Braces inside strings or comments are counted too.
   */
  private void commentOldCreateStatement() {
    Pattern pattern = Pattern.compile("\\s*?(public|protected|private)\\s+?UamsService\\s+?createService\\s*?\\(");
    Matcher matcher = pattern.matcher(sourceCode);
    if (!matcher.find()) {
      System.out.println("WARNING: Can't find the old createService() method. Please remove it manually.");
      return;
    }
    int braceLevel = 0;
    int start = matcher.start();
    int index = start;
    boolean goOn = true;
    while (goOn) {
      int indexL = sourceCode.indexOf(OPEN_BRACKET, index);
      int indexR = sourceCode.indexOf(CLOSE_BRACKET, index);
      if (indexL > indexR) {
        index = indexR + 1;
        braceLevel--;
      }
      else {
        index = indexL + 1;
        braceLevel++;
      }
      if (braceLevel == 0) {
        goOn = false;
      }
    }
    // The end marker is inserted first because start lies before index; inserting at start first
    // would shift the end offset.
    sourceCode.insert(index, NEW_LINE + NEW_LINE + REMARKS4);
    sourceCode.insert(start, NEW_LINE + NEW_LINE + NEW_LINE + REMARKS1);
  }
  /**
   * Redirects field initialisations to the new factory. The short name is the text after the first
   * '$' of the binary name, e.g. "a.B$Service" gives "Service". (\s|.) lets the argument list span
   * lines, and the lazy match stops at the first ')'.
   */
  private void fixNewServiceStatements(Class serviceClass) {
    String serviceName = serviceClass.getName();
    String serviceShortName = serviceName.substring(serviceName.indexOf("$") + 1);        
    Pattern pattern = Pattern.compile("=\\s*?new\\s+?" + serviceShortName + "\\((\\s|.)*?\\)");
    Matcher matcher = pattern.matcher(sourceCode);
    // replaceAll rescans from the start of the buffer, so every match is replaced, not only the
    // one find located.
    if (matcher.find()) {
      sourceCode = new StringBuffer(matcher.replaceAll("= createService()"));
    }
  }
  /**
   * Inserts the factory before the newline that starts the service class declaration, so it
   * becomes a member of the enclosing class. The empty alternative in the modifier group accepts a
   * declaration without an access modifier. Failure throws and stops the run before the file is
   * written.
   */
  private void insertCreateStatement(StringBuffer createService, Class serviceClass) throws UamsException {
    String serviceName = serviceClass.getName();
    String serviceShortName = serviceName.substring(serviceName.indexOf("$") + 1);        
    Pattern pattern = Pattern.compile("\\n\\s*?(public|protected|private|)\\s+?class\\s+?" + serviceShortName + "\\s+?(implements|extends)");
    Matcher matcher = pattern.matcher(sourceCode);
    if (matcher.find()) {
      sourceCode.insert(matcher.start(), createService);
    }
    else {
      throw new UamsException("FATAL: Service class declaration not found");
    }
  }
  /**
   * Copies the first "new Service(...)" expression as written in the source and builds a factory
   * that returns the Trace subclass when UamsSystem.DEBUG_ON or toTrace is true, and the original
   * otherwise. For example, "new Service(this)" yields "return new TraceService(this);" and
   * "return new Service(this);". The generated code names toTrace and UamsOperationException
   * unqualified, so both must already be in scope in the module source.
   */
  private StringBuffer prepareCreateService(Class serviceClass) throws UamsException {
    String serviceName = serviceClass.getName();
    // getting serviceShortName as the name after the first $
    String serviceShortName = serviceName.substring(serviceName.indexOf("$") + 1);        
    Pattern pattern = Pattern.compile("new\\s+?" + serviceShortName + "\\((\\s|.)*?\\)");
    Matcher matcher = pattern.matcher(sourceCode);
    if (matcher.find()) {
      String serviceCreationStatement = matcher.group().trim();
      StringBuffer createStatement = new StringBuffer();
      createStatement.append(NEW_LINE);
      createStatement.append(NEW_LINE);
      createStatement.append(NEW_LINE);
      createStatement.append(TAB + "protected UamsService " + CREATE_SERVICE_METHOD + "() throws UamsOperationException");
      createStatement.append(NEW_LINE);
      createStatement.append(TAB + OPEN_BRACKET);
      createStatement.append(NEW_LINE);
      createStatement.append(TAB + TAB + "if (mellano.uams.UamsSystem.DEBUG_ON || toTrace)");
      createStatement.append(NEW_LINE);
      createStatement.append(TAB + TAB + TAB + "return " + serviceCreationStatement.replaceFirst(serviceShortName, TRACE + serviceShortName) + ";");
      createStatement.append(NEW_LINE);
      createStatement.append(TAB + TAB + "else");
      createStatement.append(NEW_LINE);
      createStatement.append(TAB + TAB + TAB + "return " + serviceCreationStatement + ";");
      createStatement.append(NEW_LINE);
      createStatement.append(TAB + CLOSE_BRACKET);
      createStatement.append(NEW_LINE);
      createStatement.append(NEW_LINE);
      
      return createStatement;
    }
    else {
      throw new UamsException("FATAL: Can't find service creation statement in source file.");
    }
  }
  /**
   * The trace class becomes an inner class of whichever class closes last in the file. With no '}'
   * at all, lastIndexOf gives -1 and insert throws.
   */
  private void insertTraceService(StringBuffer traceService) {
    int lastBracket = sourceCode.lastIndexOf("}");
    sourceCode.insert(lastBracket, traceService);
  }
  /**
   * readLine strips any line terminator, so CRLF input comes out with '\n' line endings only.
   */
  private StringBuffer loadSourceCode(String sourceFile) throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
    StringBuffer sourceCode = new StringBuffer();
    String line = "";
    try {
      while ((line = reader.readLine()) != null) {
        sourceCode.append(line);
        sourceCode.append(NEW_LINE);
      }
    } finally {
      reader.close();
    }
    return sourceCode;
  }
  private StringBuffer prepareTraceService(Class serviceClass) throws UamsException {
    StringBuffer traceService = new StringBuffer(); 
    traceService.append(prepareHeader(serviceClass));
    traceService.append(NEW_LINE);
    traceService.append(TAB + OPEN_BRACKET);
    traceService.append(prepareAllMethods(serviceClass));
    traceService.append(NEW_LINE);
    traceService.append(TAB + CLOSE_BRACKET);
    traceService.append(NEW_LINE);
    traceService.append(NEW_LINE);
    return traceService;
  }
  /**
   * Only methods the service class itself declares, including private and static ones, are
   * overridden; inherited ones are not.
   */
  private StringBuffer prepareAllMethods(Class serviceClass) throws UamsException {
    Method[] serviceMethods = serviceClass.getDeclaredMethods(); 
    StringBuffer traceServiceMethods = new StringBuffer();
    for (int i = 0; i < serviceMethods.length; i++) {
      traceServiceMethods.append(prepareMethod(serviceMethods[i]));
    }
    return traceServiceMethods;
  }
  /**
   * Emits one override with the reflected modifiers, return type, parameters and throws clause.
   * The body logs a "method entry" table of the parameters, calls super with the same names, then
   * logs "method exit" with the return value; each log is guarded by isLoggable for the facility.
   * No try block is generated, so the exit log runs only when the super call returns normally.
   */
  private StringBuffer prepareMethod(Method serviceMethod) throws UamsException {
    StringBuffer traceServiceMethod = new StringBuffer();
    
    Class returnType = serviceMethod.getReturnType();
    Class[] parameters = serviceMethod.getParameterTypes();
    Class[] exceptions = serviceMethod.getExceptionTypes();
    String methodName = serviceMethod.getName();
    int modifier = serviceMethod.getModifiers();
    String[] paramNames = getMethodParametersNames(serviceMethod);
    
    // write method header
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(2));
    traceServiceMethod.append(Modifier.toString(modifier));
    
    // write method return type
    if (returnType != null && !returnType.getName().equalsIgnoreCase("void")) {
      traceServiceMethod.append(" " + prepareClassName(returnType));
    }
    else {
      traceServiceMethod.append(VOID);
    }
    traceServiceMethod.append(" " + methodName);
    traceServiceMethod.append("(");
    
    // write method parameters
    for (int i = 0; i < parameters.length; i++) {
      if (i != 0) {
        traceServiceMethod.append(",");
      }
      // prepareClassName gives qualified names, so the generated code needs no extra imports for
      // parameter types.
      traceServiceMethod.append(prepareClassName(parameters[i]) + " " + paramNames[i] + " ");
    }
    traceServiceMethod.append(")");
    if (exceptions != null && exceptions.length > 0) {
      traceServiceMethod.append(THROWS);
      for (int i = 0; i < exceptions.length; i++) {
        if (i != 0) {
          traceServiceMethod.append(",");
        }
        traceServiceMethod.append(exceptions[i].getName() + " ");
      }
    }
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(2));
    traceServiceMethod.append(OPEN_BRACKET);
    if (returnType != null && !returnType.getName().equalsIgnoreCase("void")) {
      traceServiceMethod.append(NEW_LINE);
      traceServiceMethod.append(addTabs(3));
      traceServiceMethod.append(prepareClassName(returnType) + RETURN_OBJECT_DECLARATION);
    }
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(3));
    traceServiceMethod.append(IF_LOGGABLE);
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(4));
    // The two closing parentheses end the isLoggable call and the if condition.
    traceServiceMethod.append(facility + "))");
    
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(3));
    traceServiceMethod.append(OPEN_BRACKET);
    
    // put all parameters to the hashtable
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(4));
    traceServiceMethod.append(NEW_PARAMS_HASHTABLE);
    for (int i = 0; i < parameters.length; i++) {
      traceServiceMethod.append(NEW_LINE);
      traceServiceMethod.append(addTabs(4));
      // Primitives are boxed explicitly, e.g. int count becomes params.put("count", new
      // Integer(count)). Null references are stored as the string "null", since Hashtable rejects
      // null values.
      if (parameters[i].isPrimitive()) {
        traceServiceMethod.append("params.put(\"" + paramNames[i] + "\", new " + 
            getPrimitiveWrapper(parameters[i].getName()) + "(" + paramNames[i] + "));");
      }
      else {
        traceServiceMethod.append("params.put(\"" + paramNames[i] + "\", " + paramNames[i] + "" + 
            "==null ? (Object)\"null\" : " + paramNames[i] + ");");
      }
    }
    
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(4));
    traceServiceMethod.append(LOG_METHOD_ENTRY1);
    traceServiceMethod.append(facility);
    traceServiceMethod.append(LOG_METHOD_ENTRY2);
    
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(3));
    traceServiceMethod.append(CLOSE_BRACKET); // close if(isLoggable)

    // execute service method
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(3));
    if (returnType != null && !returnType.getName().equalsIgnoreCase("void")) {
      traceServiceMethod.append("returnObject = ");
    }
    // The same paramNames array feeds the header and this call, so the argument names always match
    // the declared ones.
    traceServiceMethod.append(SUPER + methodName + "(");
    for (int i = 0; i < parameters.length; i++) {
      if (i != 0) {
        traceServiceMethod.append(",");
      }
      traceServiceMethod.append(paramNames[i]);
    }      
    traceServiceMethod.append(");");
    
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(3));
    traceServiceMethod.append(IF_LOGGABLE);
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(4));
    traceServiceMethod.append(facility + "))");
    
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(3));
    traceServiceMethod.append(OPEN_BRACKET);
    
    // put the return value to the hashtable
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(4));
    // The second params lives in its own if block, so reusing the name does not clash with the
    // first.
    traceServiceMethod.append(NEW_PARAMS_HASHTABLE);
    if (returnType != null && !returnType.getName().equalsIgnoreCase("void")) {
      traceServiceMethod.append(NEW_LINE);
      traceServiceMethod.append(addTabs(4));
      if (returnType.isPrimitive()) {
        traceServiceMethod.append("params.put(\"returnObject\", new " + 
            getPrimitiveWrapper(returnType.getName()) + "(returnObject));");
      }
      else {
        traceServiceMethod.append("params.put(\"returnObject\", returnObject==null ? (Object)\"null\" : returnObject);");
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
    if (returnType != null && !returnType.getName().equalsIgnoreCase("void")) {
      traceServiceMethod.append(RETURN_OBJECT);
    }
    traceServiceMethod.append(NEW_LINE);
    traceServiceMethod.append(addTabs(2));
    traceServiceMethod.append(CLOSE_BRACKET);
    return traceServiceMethod;
  }
  /**
   * Gives the wrapper class name used in generated boxing code. "void" is not mapped, but callers
   * pass it only for non-void primitive types.
   */
  private String getPrimitiveWrapper(String name) throws UamsException {
    if (name.equals("byte")) {
      return "Byte";
    }
    if (name.equals("char")) {
      return "Character";
    }
    if (name.equals("double")) {
      return "Double";
    }
    if (name.equals("float")) {
      return "Float";
    }
    if (name.equals("int")) {
      return "Integer";
    }
    if (name.equals("long")) {
      return "Long";
    }
    if (name.equals("short")) {
      return "Short";
    }
    if (name.equals("boolean")) {
      return "Boolean";
    }
    throw new UamsException("Invalid primitive type: " + name);
  }
  /**
   * Class.getName returns a descriptor such as "[I" for arrays, so arrays are rebuilt in source
   * form instead.
   */
  private String prepareClassName(Class parClass) {
    if (!parClass.isArray()) {
      return parClass.getName();
    }
    StringBuffer arrayName = new StringBuffer();
    prepareArrayName(parClass, arrayName);
    return arrayName.toString();
  }
  /**
   * Adds one "[]" per dimension while descending component types, then puts the element name in
   * front: int[][] becomes "[]", "[][]", then "int[][]".
   */
  private void prepareArrayName(Class parClass, StringBuffer arrayName) {
    if (parClass.isArray()) {
      arrayName.append("[]");
      prepareArrayName(parClass.getComponentType(), arrayName);
    }
    else {
      arrayName.insert(0, parClass.getName());
    }
  }
  /**
   * Recovers declared parameter names from the source text. The regex is built from the method
   * name plus each parameter's simple type name, followed by whitespace and a lazy name, with
   * commas between. The first match in the buffer wins, so an earlier overload or call of the same
   * shape can supply the names. Any exception falls back to the positional defaults.
   */
  private String[] getMethodParametersNames(Method serviceMethod)  {
    // try to get parameters names. if failed, use default
    try {
      Class[] tempParams = serviceMethod.getParameterTypes();
      String[] parameterNames = new String[tempParams.length];
      String methodPatternString = "";
      if (tempParams == null || tempParams.length == 0) {
        return new String[0];
      }
      String paramsPatternString = "";
      for (int i = 0; i < tempParams.length; i++) {
        if (i != 0) {
          paramsPatternString += ",\\s*?";
        }
        String temp = prepareClassName(tempParams[i]);
        // Keeps the simple name, e.g. "java.lang.String" becomes "String", to match how types are
        // usually written in source.
        temp = temp.substring(temp.lastIndexOf(".") + 1);
        // Turns each "[]" into a pattern tolerating spaces, so "int[]" also matches "int [ ]".
        temp = temp.replaceAll("\\[(\\s*?)\\]", "\\\\s*?\\\\[\\\\s*?\\\\]");
        paramsPatternString += temp + "\\s+?.+?\\s*?";
      }
      methodPatternString = METHOD_PATTERN1 + serviceMethod.getName() + METHOD_PATTERN2 + paramsPatternString + "\\s*?\\)"; 
      Pattern pattern = Pattern.compile(methodPatternString);
      Matcher matcher = pattern.matcher(sourceCode);
      if (!matcher.find()) {
        System.out.println("WARNING: Method " + serviceMethod.getName() + " was not found in source file. " +
                "Default parameter names used." );
        return getMethodDefaultParametersNames(serviceMethod);
      }
      String methodDeclaration = matcher.group();
      int leftBrace = methodDeclaration.indexOf("(");
      String paramsString = methodDeclaration.substring(leftBrace + 1, methodDeclaration.length() - 1);
      parameterNames = paramsString.split(",");
      for (int i = 0; i < parameterNames.length; i++) {
        // Keeps what follows the last space, e.g. "final String s" gives "s"; a piece without a
        // space throws and leads to the default names.
        parameterNames[i] = parameterNames[i].substring(parameterNames[i].lastIndexOf(" ")).trim();
      }
      return parameterNames;
    } catch (Exception e) {
      System.out.println("WARNING: Failed to get method " + serviceMethod.getName() + " parameters. Default parameter names used.");
      System.out.println(e);
      return getMethodDefaultParametersNames(serviceMethod);
    }
  }
    /**
     * Positional names "param0", "param1" and so on, used whenever the source lookup fails.
     */
    private String[]  getMethodDefaultParametersNames(Method serviceMethod) {
      String[] parameterNames = new String[serviceMethod.getParameterTypes().length];
      for (int i = 0; i < parameterNames.length; i++) {
        parameterNames[i] = "param" + i;
      }
      return parameterNames;
    }
  /**
   * Builds the doc comment, stamped with today's date in the default locale's medium format, then
   * "protected class TraceX extends X". prepareTraceService adds the opening brace.
   */
  private StringBuffer prepareHeader(Class serviceClass) {
    String serviceName = serviceClass.getName();
    // getting serviceShortName as the name after the first $
    String serviceShortName = serviceName.substring(serviceName.indexOf("$") + 1);        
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
    traceServiceHeader.append(REMARKS3 + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()));
    traceServiceHeader.append(NEW_LINE);
    traceServiceHeader.append(TAB);
    traceServiceHeader.append(REMARKS4);
    traceServiceHeader.append(NEW_LINE);
    traceServiceHeader.append(TAB);
    traceServiceHeader.append(PROTECTED_CLASS);
    traceServiceHeader.append(TRACE + serviceShortName);
    traceServiceHeader.append(EXTENDS + serviceShortName);
    
    return traceServiceHeader;
  }
  private StringBuffer addTabs(int numberOfTabs) {
    StringBuffer tabs = new StringBuffer(); 
    for (int i = 0; i < numberOfTabs; i++) {
      tabs.append(TAB);
    }
    return tabs;
  }
  /**
   * Any declared method named createService counts, whatever its parameters or return type;
   * commentOldCreateStatement then uses a stricter text pattern and warns if that finds nothing.
   */
  private boolean doesCreateServiceMethodExist(Class moduleClass) {
    Method[] moduleMethods = moduleClass.getDeclaredMethods();
    for (int i = 0; i < moduleMethods.length; i++) {
      if (moduleMethods[i].getName().equals(CREATE_SERVICE_METHOD)) {
        return true;
      }
    }
    return false;
  }
  /**
   * Returns the first declared member class assignable to UamsService, not a name; with several
   * such classes only the first one reported is used.
   */
  private Class getServiceName(Class moduleClass) throws Exception {
    Class uamsServiceClass = Class.forName(UAMS_SERVICE_CLASS);
    Class[] declaredClasses = moduleClass.getDeclaredClasses();
    for (int i = 0; i < declaredClasses.length; i++) {
      if (uamsServiceClass.isAssignableFrom(declaredClasses[i])) {
        return declaredClasses[i];
      }
    }
    throw new Exception("Service not found in module");
  }
  
  /**
   * Main method. Should be run with 3 or 4 parameters:
   * 1. Complete source name
   * 2. Full class name (of the module container)
   * 3. New file name
   * 4. Facility (optional, otherwise selected in a window)
   * @param args
   */
  public static void main(String[] args) {
    // Two arguments pass this check but reach the final else, so only three or four arguments
    // proceed.
    if (args == null || args.length < 2) {
      System.out.println("Usage:");
      System.out.println("mellano.uamsimpl.tools.debug.DebugLogInsertTool JavaSourceNameWithDirectory className newFileName");
      System.out.println("or");
      System.out.println("mellano.uamsimpl.tools.debug.DebugLogInsertTool JavaSourceNameWithDirectory className newFileName facility");
      System.out.println("Example:");
      System.out.println("mellano.uamsimpl.tools.debug.DebugLogInsertTool " +
          "D:/src/mellano/uams/credential/CredentialModule.java " +
          "mellano.uams.credential.CredentialModule " +
          "D:/src/mellano/uams/credential/CredentialModule.java " +
          "F_UAMS_CREDENTIAL_SERVICE" );
      System.exit(1);
    }
    DebugLogInsertTool dlit = null;
    if(args.length == 4) {
      dlit = new DebugLogInsertTool(args[0], args[1], args[2], args[3]);
    }
    else if(args.length == 3){
      dlit = new DebugLogInsertTool(args[0], args[1], args[2]);
      // Blocks until the facility is chosen; closing the window exits instead.
      dlit.facilitySelectionPanel();
    }
    else {
      System.out.println("Usage:");
      System.out.println("mellano.uamsimpl.tools.debug.DebugLogInsertTool JavaSourceNameWithDirectory className newFileName");
      System.out.println("or");
      System.out.println("mellano.uamsimpl.tools.debug.DebugLogInsertTool JavaSourceNameWithDirectory className newFileName facility");
      System.out.println("Example:");
      System.out.println("mellano.uamsimpl.tools.debug.DebugLogInsertTool " +
          "D:/src/mellano/uams/credential/CredentialModule.java " +
          "mellano.uams.credential.CredentialModule " +
          "D:/src/mellano/uams/credential/CredentialModule.java " +
          "F_UAMS_CREDENTIAL_SERVICE" );
      System.exit(1);
    }
    // Checked only after any selection window, so a wrong path is reported after the facility has
    // been picked.
    if (!args[0].endsWith(".java")) {
      System.out.println("First argument should be Java source name with directory");
      System.exit(1);
    }
    // writeNewFile runs only if insertTrace returns, so any generation failure leaves the target
    // file untouched.
    try {
      dlit.insertTrace();
      dlit.writeNewFile();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
