/*
 * Generates four Java sources for a service interface named on the command line: a request class,
 * a response class, a server-side handler and a client-side proxy module. `main` turns the options
 * into static flags and one compiler instance, then calls `genCommClasses` for each interface
 * name. `genCommClasses` loads the interface, either through `Class.forName` or by compiling its
 * source with the runtime's Java compiler. It reflects the interface into `MethodPrototype`
 * records through `getPrototypes`, which also reads `@idemp` tags from the interface source in
 * `checkIdemp`. The same prototype array then feeds `createRequest`, `createResponse`,
 * `createHandler` and `createProxy`, so method constants and switch cases agree. The request and
 * response writers copy their output into a `CharArrayWriter`, so that `addSerialVerID` can
 * compile the fresh source, compute its `serialVersionUID` and rewrite the file with that
 * declaration inserted after the class header.
 */
package mellano.uamsimpl.shared.comm.generic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Per-run options (base package, output root, overwrite, names-only mode, message format) live in
 * instance fields set by the constructor. Verbosity, debug, idempotence default and the
 * serialVersionUID policy are static and are set by `main` before any instance does work.
 */
public class UamsCommCompiler {

    /**
     * Indentation for generated code. Each level adds three spaces, so DIDENTATION is 6 spaces and
     * PIDENTATION is 15. The derived strings are built once at class initialization, so assigning
     * IDENTATION later leaves the others unchanged.
     */
    public static String IDENTATION = "   ";
    public static String DIDENTATION = IDENTATION + IDENTATION;
    public static String TIDENTATION = DIDENTATION + IDENTATION;
    public static String FIDENTATION = TIDENTATION + IDENTATION;
    public static String PIDENTATION = FIDENTATION + IDENTATION;
    //
    public final static String SHARED_PACKAGE = "shared.comm.impl";
    /**
     * Sub-packages appended to the `-p` base package by the `get*ClassName` methods: request and
     * response go to the shared one, the proxy to the client one and the handler to the server
     * one.
     */
    public final static String SERVER_PACKAGE = "server.comm.impl";
    public final static String CLIENT_PACKAGE = "client.comm.impl";
    //
    public final static String REQUEST_CLASS_FMT_TAG = "{rq.cl}";
    public final static String REQUEST_SRC_FMT_TAG = "{rq.s}";
    public final static String RESPONSE_CLASS_FMT_TAG = "{rs.cl}";
    public final static String RESPONSE_SRC_FMT_TAG = "{rc.s}";
    public final static String PROXY_CLASS_FMT_TAG = "{px.cl}";
    public final static String PROXY_SRC_FMT_TAG = "{px.s}";
    public final static String HANDLER_CLASS_FMT_TAG = "{hdl.cl}";
    public final static String HANDLER_SRC_FMT_TAG = "{hdl.s}";
    //
    public static String IDEMP_TAG = "@idemp";
    //
    public static String timeLable =
        "private final static String timeLable = \"" +
        new Date(System.currentTimeMillis()).toString() + "\";";
    //
    protected static boolean defaultIdemp = true;

    /**
     * Static switches set from the command line and read by every instance. `svIDrequired` decides
     * whether a failed serialVersionUID step fails the request or response generation.
     */
    protected static boolean verbose = false;
    protected static boolean debug = false;
    protected static boolean svIDrequired = true;
    //

    protected static String pathSeparator =
        System.getProperty("file.separator");
    /**
     * Used by `compileClass` to split `java.class.path` into loader URLs, while pathSeparator
     * builds the temporary compile directory name.
     */
    protected static String classPathSeparator =
        System.getProperty("path.separator");
    //
    protected String basepakage = null;
    /**
     * Root directory of the generated source tree, or null for paths relative to the current
     * directory. The same path is used to find an interface source to compile and for the
     * temporary class directory.
     */
    protected String path = null;
    /**
     * After the first successful interface, `genCommClasses` rewrites this field with the tags
     * already turned into `{n}` indices, and later interfaces reuse that converted pattern.
     */
    protected String messageFormat = null;
    //
    protected boolean overwrite;
    /**
     * When set, `genCommClasses` skips all four generators and only reports the file paths they
     * would produce.
     */
    protected boolean justShowNames = false;
    /**
     * Destination for the per-interface `-msgfmt` output. When null the message is printed
     * straight to `System.out`.
     */
    protected PrintWriter msgPW = null;


    /**
     * Printed by `showHlpMsgAndQuit`. It embeds the tag constants and IDEMP_TAG, so the help text
     * shows their current values.
     */
    public final static String HELP_MSG =
        "DESCRIPTION:\n\t" +
        " The tool generates UAMS transport layer classes for\n "+
        "\tarbitrary uams service interface. There are 4 classes:\n\t" +
        " - *ServiceRequest : represents given uams-service request\n" +
        "\t." +
        "This class must be registered in\n" +
        "\t\tmellano.uamsimpl.server.comm.impl.HandlersLoadModule\n" +
        "\tservice configuration in the uams-server side\n" +
        "\t: NOTE: for this class manual changes may be required:\n\t" +
        " after the source generation the isIdempotentMap array values\n" +
        "\t\tprivate static boolean[] isIdempotentMap= {true,..,true};\n" +
        "\tmay be changed to reflect the given method idempotemtity, whereas\n" +
        "\tthe default value is true. The method index in the array may be known\n"+
        "\tby value constants of type *_METHOD, defined in the source.\n\t " +
        "- *ServiceResponse : represents given uams-service response." +
        "\t - *RequestHandler : this class must be found in the server-side\n" +
        "\tclasspath. This class must be registered in\n" +
        "\t\tmellano.uamsimpl.server.comm.impl.HandlersLoadModule\n" +
        "\tservice configuration in the uams-server side\n" +
        "\t - *ProxyModule : this class must be found in the client" +
        "\tclass path and configured as the service proxy in the\n" +
        "\tclient-side uams-configuration\n\n" +
        "\nOPTIONS:\n " +
        "-o\n\t overwrite existing read-only access sources.\n " +
        "-p <base_package>\n\t" +
        " If this option defined created classes separated to\n" +
        "\tnumber of packages according it's functionality and location\n" +
        "\tas belows:\n" +
        "\t\t<base_package>.client.comm.impl.*ProxyModule\n" +
        "\t\t<base_package>.shared.comm.impl.*ServiceRequest\n" +
        "\t\t<base_package>.shared.comm.impl.*ServiceResponse\n" +
        "\t\t<base_package>.server.comm.impl.*RequestHandler\n" +
        "\tIf the option is not set generated sources does not \n" +
        "\tcontain a \"package ..\" declaration.\n" +
        " -d <directory>\n\t" +
        " The same as javac's option '-d' : specifies the \n" +
        "\tclass hierarchy root directory. If not defined current \n" +
        "\tdirectory used.\n" +
        " -idemp <true|false>\n" +
        "\t Set default idempotent value (used if the method does not\n" +
        "\thave an "+IDEMP_TAG+" tag.\n"+
        " -i\n"+
        "\tContinue on failure if more than one interface supplied.\n"+
        " -svid <true|false>\n" +
        "\t After request/response sources are generated they are compiled\n"+
        "\tinto java classes for calculation of serialVersionUID which is\n"+
        "\tset to the generated object source. If the compilation fails the\n"+
        "\tdefault behaviour is to fail the generation process (generated\n"+
        "\tsources are discarded and failure error is returned).\n"+
        "\t If for some reason no compilation is possible (some relevant\n"+
        "\tclasses are missing etc) but the user wishes to ignore the failures\n"+
        "\tand not to fail the generation process, the default  behaviour may\n"+
        "\tbe changed by setting \"-svid false\" (the default is true). In such\n"+
        "\tcase no serialVersionUID is set for the sources that failed \n"+
        "\tto pass the compilation.\n"+
        " -ng\n" +
        "\t No generation is really performed, source file names to be\n" +
        "\tgenerated are printed.\n" +
        " -msgfmt <format>\n" +
        "\t Allows to create user-defined format message for each CommCompiled\n"+
        "\tinterface. The format is close to format used by java.text.MessageFormat\n" +
        "\twith number of predefined formatters:\n"+
        "\t\t"+REQUEST_CLASS_FMT_TAG+"\t: replaced by request class name\n"+
        "\t\t"+REQUEST_SRC_FMT_TAG+"\t: replaced by request source file name\n"+
        "\t\t"+RESPONSE_CLASS_FMT_TAG+"\t: replaced by response class name\n"+
        "\t\t"+RESPONSE_SRC_FMT_TAG+"\t: replaced by response source file name\n"+
        "\t\t"+PROXY_CLASS_FMT_TAG+"\t: replaced by proxy class name\n"+
        "\t\t"+PROXY_SRC_FMT_TAG+"\t: replaced by proxy source file name\n"+
        "\t\t"+HANDLER_CLASS_FMT_TAG+"\t: replaced by handler class name\n"+
        "\t\t"+HANDLER_SRC_FMT_TAG+"\t: replaced by handler source file name\n"+
        "\tExample:\n"+
        "\t\t -msgfmt \""+
        REQUEST_CLASS_FMT_TAG+":"+HANDLER_CLASS_FMT_TAG+"\"\n"+
        "\t creates message\n" +
        "\t\trequest_class_name:handler_class_name\n"+
        "\tfor each processed interface.\n"+
        " -msgdel <delimiter_string>\n" +
        "\t This option is used with -msgfmt option. Defines a messages delimiter.\n"+
        "\tIf not a new_line <\\n> is used.\n"+
        "\tExample:\n"+
        "\t\t-msgdel \",\\\\\\n\"\n"+
        "\t creates output of type:\n"+
        "\t\tmessage_1,\\\n"+
        "\t\tmessage_2,\\\n"+
        "\t\tmessage_n\n"+
        " -msgfile <file_name>\n" +
        "\t Used with a -msgfmt option. If the option set messages are\n"+
        "\twritten to the file, if left unset messages are written\n"+
        "\tto stdout (console).\n"+
        " -v\n"+
        "\t verbose mode.\n"+
        " -debug\n"+
        "\t extra verbose debug output.";
    /**
     * Printed alone when no arguments are given, and after the help text otherwise.
     */
    public final static String USAGE_MSG =
        "Usage: UamsCommCompiler " +
        "[-o] [-v] [-ng] [-debug] [-svid <true|false>]" +
        " [-idemp <true|false>] [-p basepackage ] [-d path]\n "+
        "[-msgfmt <msg_format> [-msgdel <msgs_delimiter]" +
        " [-msgfile <file_name>]]\n <interface [interface ..]>\n " +
        " for help use -h";


    /**
     * Parses the arguments in one left-to-right pass, generates each interface in command-line
     * order, then emits the collected `-msgfmt` messages. It always ends through `System.exit`: 0
     * on success, 1 on a failure without `-i` or when help is shown.
     */
    public static void main( String[] args ) throws Exception
    {
        // With no arguments only the usage line is printed, and the exit status is 0, not the 1
        // used by the help path.
        if ( args == null || args.length == 0)
        {
            System.out.println(USAGE_MSG);
            System.exit(0);
        }
        // Help is recognized only as the first argument. Later on, `-h` would fall through to the
        // last branch of the loop and be taken as an interface name.
        if ( args[0].equals("-h") ||
             args[0].equals("-help") ||
             args[0].equals("-?")
           )
            showHlpMsgAndQuit();

        // Defaults used when options are absent: no package, current directory, newline delimiter,
        // no message format, and all boolean flags off.
        String basepakage = null;
        String path = null;
        String idemp = null;
        String msgfmt = null;
        String msgfile = null;
        String msgdel = "\n";
        boolean overwrite = false;
        boolean ignoreFailure = false;
        boolean nogens = false;
        //
        ArrayList classes = new ArrayList();
        //
        for ( int i=0; i<args.length; i++ )
        {
            // Each value-taking option first checks that a value follows. If the option is the
            // last argument, the help is shown and the process exits. Otherwise `++i` consumes the
            // value so the loop skips it.
            if ( args[i].equals("-p") )
            {
                if (i+1==args.length)
                    showHlpMsgAndQuit();
                basepakage = args[++i];
            }
            else if ( args[i].equals("-d") )
            {
                if (i+1==args.length)
                    showHlpMsgAndQuit();
                path = args[++i];
            }
            else if ( args[i].equals("-msgfmt") )
            {
                if (i+1==args.length)
                    showHlpMsgAndQuit();
                msgfmt = args[++i];
                // Backslash sequences typed literally on the command line are expanded here, so
                // that a format can contain real newlines or tabs.
                msgfmt = replaceEscapes(msgfmt);

            }
            else if ( args[i].equals("-msgdel") )
            {
                if (i+1==args.length)
                    showHlpMsgAndQuit();
                msgdel = args[++i];
                msgdel = replaceEscapes(msgdel);

            }
            else if ( args[i].equals("-msgfile") )
            {
                if (i+1==args.length)
                    showHlpMsgAndQuit();
                msgfile = args[++i];
            }
            else if ( args[i].equals("-idemp") )
            {
                if (i+1==args.length)
                    showHlpMsgAndQuit();
                idemp = args[++i];
                // Only the exact lower-case words "true" and "false" are accepted. Anything else
                // prints a message and exits through the help path.
                if ("true".equals(idemp))
                    defaultIdemp = true;
                else if ("false".equals(idemp))
                    defaultIdemp = false;
                else
                {
                    System.out.println("Unknown value for -id flag: "+idemp);
                    showHlpMsgAndQuit();
                }
            }
            else if ( args[i].equals("-svid") )
            {
                // Like `-idemp`, this needs a following value, which is checked before it is read.
                if (i+1==args.length)
                    showHlpMsgAndQuit();
                String svid = args[++i];
                // "true" sets svIDrequired, which makes a failed serialVersionUID step fail the
                // request or response source. With "false" the source is kept without a UID.
                if ("true".equals(svid))
                    svIDrequired = true;
                else if ("false".equals(svid))
                    svIDrequired = false;
                else
                {
                    System.out.println("Unknown value for -svid flag: "+svid);
                    showHlpMsgAndQuit();
                }
            }
            else if ( args[i].equals("-o") )
                overwrite = true;
            else if ( args[i].equals("-i") )
                ignoreFailure = true;
            else if ( args[i].equals("-ng") )
                nogens = true;
            else if ( args[i].equals("-v") )
                verbose = true;
            else if ( args[i].equals("-debug") )
                debug = true;
            else
                classes.add(args[i]);
        }
        //
        StringWriter sw = new StringWriter();
        // Messages from every interface are gathered in memory, so that they can go either to
        // `-msgfile` or to the console block after all interfaces are processed.
        PrintWriter pw = new PrintWriter(sw);
        //
        UamsCommCompiler cmp =
            new UamsCommCompiler(basepakage, path,
                                 overwrite, nogens, msgfmt, pw);
        // Any argument that matched no option, including an unrecognized dash option, was
        // collected here as an interface name.
        String[] classesArr = new String[classes.size()];
        classes.toArray(classesArr);
        int len = classesArr.length;
        for ( int i=0; i<len; i++ )
        {
            String clName = classesArr[i];
            // Each call uses the same compiler instance, so the message format converted during
            // the first success is reused for later interfaces.
            boolean ok = cmp.genCommClasses(clName);
            if (ok)
            {
                System.out.println("Succeeded for "+clName);
                // The delimiter follows every success except the one at the last index. For
                // example, three successful interfaces give message1, delim, message2, delim,
                // message3.
                if (msgfmt!=null && i<len-1)
                    pw.write(msgdel);
            }
            else
                System.out.println("Failed for "+clName);
            // Without `-i`, the first failure exits with status 1 before any collected messages
            // are written.
            if (!ok && !ignoreFailure)
                System.exit(1);
        }
        //
        if (msgfmt!=null)
        {
            // Flushing makes everything printed through pw visible in the StringWriter before it
            // is read.
            pw.flush();
            String msg = sw.toString();
            // FileWriter creates or truncates the message file. The whole text is written in one
            // call and the writer is closed immediately.
            if ( msgfile != null )
            {
                PrintWriter msgpwr = new PrintWriter(
                                      new BufferedWriter(new FileWriter(msgfile)));
                msgpwr.write(msg);
                msgpwr.flush();
                msgpwr.close();
            }
            else
            {
                System.out.println(" ==== Messages ===== ");
                System.out.println(msg);
                System.out.println(" ==== eof Messages ===== ");
            }
        }
        // Exit status 0 is reached only when every interface succeeded or `-i` let failures pass.
        System.exit(0);
    }

    /**
     * Shared exit path for bad or missing option values and explicit help: it prints help and
     * usage, then exits with status 1.
     */
    protected static void showHlpMsgAndQuit()
    {
        System.out.println(HELP_MSG);
        System.out.println("");
        System.out.println(USAGE_MSG);
        System.exit(1);
    }

    // ------------------------------------------------------------------
    //
    public UamsCommCompiler(String basepakage, String path,
                            boolean overwrite, boolean nogens,
                            String msgfmt, PrintWriter msgpw )
    {
        // Stores the options without validation. Passing null for msgpw sends `-msgfmt` output to
        // `System.out`.
        this.basepakage = basepakage;
        this.path = path;
        this.overwrite = overwrite;
        this.justShowNames = nogens;
        this.messageFormat = msgfmt;
        this.msgPW = msgpw;
    }


  // ------------------------------------------------------------------
  // Main procedure.
  // 1. Get the class 'clazz'.
  //    If class cannot be found try to compile its source.
  // 2. If 'clazz' is not an interface "return false".
  // 3. Create classes: request, response, request_handler, proxy
  //

    public boolean genCommClasses( String clName ) throws Exception
    {
        // try to find the class
        Class clazz = null;
        //
        try {
            // Looks the interface up on the tool's own classpath first. Only when it is missing is
            // its source compiled, from `<path>/<package dirs>/<Name>.java`.
            clazz = Class.forName(clName);
        }
        catch (ClassNotFoundException cnf){
            System.out.println("Warning: class "+clName+" not found, "+
                               "trying to compile the source");
            try {
                // Any exception from compilation or loading counts as failure for this interface.
                // A null result means the source was missing or javac reported errors.
                clazz = compileClass(clName, path);
            }catch(Exception ex){
                System.out.println("compillation failed: "+ex);
                return false;
            }
            if (clazz==null)
                return false;
        }

        // Only interfaces are processed, since the generated proxy implements the type and the
        // handler casts the looked-up service to it.
        if (!clazz.isInterface())
        {
            System.out.println("The class must be interface.");
            return false;
        }
        //
        MethodPrototype[] prototypes = getPrototypes(clazz);

        //
        // Create the request/response/handler/proxy classes.
        //
        boolean ok =
            justShowNames ? justShowNames :
            (
             createRequest(clazz, prototypes) &&
             createResponse(clazz, prototypes) &&
             createHandler(clazz, prototypes) &&
             createProxy(clazz, prototypes)
            );
        //
        String rqCl = getRequestClassName(clazz);
        // In names-only mode `ok` is simply true and nothing is written. Otherwise the `&&` chain
        // stops at the first generator that returns false, so later files are not produced. With
        // doCheck false, `getSourceFile` returns these four paths whether or not the files exist.
        File rqF = getSourceFile(rqCl, path, false);
        String rsCl = getResponseClassName(clazz);
        File rsF = getSourceFile(rsCl, path, false);
        String pxCl = getProxyClassName(clazz);
        File pxF = getSourceFile(pxCl, path, false);
        String hdlCl = getHandlerClassName(clazz);
        File hdlF = getSourceFile(hdlCl, path, false);

        // delete the sources if operation failed
        //
        if ( ! ok )
        {
            // On failure, any file at the four target paths is deleted, whether it was written
            // during this call or not.
            if (rqF.exists())
                rqF.delete();
            if (rsF.exists())
                rsF.delete();
            if (pxF.exists())
                pxF.delete();
            if (hdlF.exists())
                hdlF.delete();
        }
        else if (ok)
        {
            // The same four paths are printed in both modes; only the wording differs.
            if ( verbose || justShowNames)
            {
                String format =
                    justShowNames ? "source to be created : {0}" :
                     "verbose: source created: {0}";
                System.out.println(MessageFormat.format(format, rqF));
                System.out.println(MessageFormat.format(format, rsF));
                System.out.println(MessageFormat.format(format, pxF));
                System.out.println(MessageFormat.format(format, hdlF));
            }
            if(messageFormat != null)
            {
                // Rewrites each tag to its MessageFormat index. For example, "{rq.cl}:{hdl.cl}"
                // becomes "{0}:{6}" and, for interface Foo without `-p`, formats as
                // "FooRequest:ServerFooHandler". MessageFormat's usual quote and brace rules then
                // apply to the rest of the user text.
                messageFormat =
                    replace(messageFormat,REQUEST_CLASS_FMT_TAG,"{0}");
                messageFormat =
                    replace(messageFormat,REQUEST_SRC_FMT_TAG,"{1}");
                messageFormat =
                    replace(messageFormat,RESPONSE_CLASS_FMT_TAG,"{2}");
                messageFormat =
                    replace(messageFormat,RESPONSE_SRC_FMT_TAG,"{3}");
                messageFormat =
                    replace(messageFormat,PROXY_CLASS_FMT_TAG,"{4}");
                messageFormat =
                    replace(messageFormat,PROXY_SRC_FMT_TAG,"{5}");
                messageFormat =
                    replace(messageFormat,HANDLER_CLASS_FMT_TAG,"{6}");
                messageFormat =
                    replace(messageFormat,HANDLER_SRC_FMT_TAG,"{7}");
                // The File arguments are formatted with their `toString`, that is, the path as
                // built by `getSourceFile`.
                String msg = MessageFormat.format(messageFormat,
                                                  rqCl, rqF,
                                                  rsCl, rsF,
                                                  pxCl, pxF,
                                                  hdlCl, hdlF);
                // No newline is added here. Separation between interfaces comes only from the
                // delimiter that `main` writes.
                if (msgPW == null)
                    System.out.print(msg);
                else
                    msgPW.print(msg);
                //
            }
        }
        // True also in names-only mode, even though nothing was generated.
        return ok;
    }

  // ------------------------------------------------------------------
  // Request source ( 'shortclName'+"Request" ).
  //

    protected boolean createRequest( Class cl, MethodPrototype[] prototypes ) throws Exception
    {
        // Constants to be used
        String const_mods = "public final static int ";
        // Per-method idempotence flags are emitted as a static boolean array indexed by the method
        // constants.
        String isIdempArr = "isIdempotentMap";
        String idempMapDecl =
            "private static boolean[] "+isIdempArr+"= {";
        // The handler is held in a static field, so every instance of the generated request class
        // dispatches to whichever handler was set last.
        String handlerDelc =
            "static UamsRequestHandler m_serverHandler = null;";
        // The no-argument constructor leaves the parameter array unset, while the other stores the
        // caller's array directly without copying.
        String emptyCtor = "() {}";
        String argCtor = "(Object[] params) { m_params = params; }";
        // The generated setter returns the previous handler so that a caller can restore it.
        String setHadlerString =
            IDENTATION + "public static UamsRequestHandler setServerRequestHandler"+
            "(UamsRequestHandler handler)\n"+
            IDENTATION+"{\n"+
            DIDENTATION+"UamsRequestHandler old = m_serverHandler;\n"+
            DIDENTATION+"m_serverHandler = handler;\n"+
            DIDENTATION+"return old;\n"+
            IDENTATION+"}";
        // The generated method indexes the array directly, so methodId must be one of the
        // generated constants, from 0 to the method count minus 1.
        String isIdempString =
            IDENTATION + "public boolean isIdempotent(int methodId)\n"+
            IDENTATION+"{ return isIdempotentMap[methodId]; }";
        // The generated method delegates to the static handler, so setServerRequestHandler must
        // have been called before a request is invoked.
        String invokeString =
            IDENTATION + "public UamsGenericResponse invokeServerRequestHandler()\n"+
            IDENTATION+"{ return m_serverHandler.handle(this); }";
        // --- END declarations

        //
        // Request part - constant fields
        //
        CharArrayWriter sourceCopy = new CharArrayWriter();
        // Qualified with the shared package when `-p` was given, for example
        // `base.shared.comm.impl.FooRequest`.
        String classname = getRequestClassName(cl);
        // With a tee writer, everything written to the file is also copied into sourceCopy,
        // including the package line and the header comment.
        PrintWriter requestPW = createSourceWriter(classname, sourceCopy);
        // Discarding the package line and header means sourceBeginning starts at the imports.
        // `addSerialVerID` writes a fresh package line and header through its own
        // `createSourceWriter` call, so keeping them would duplicate them.
        sourceCopy.reset();
        //

        requestPW.println("import mellano.uamsimpl.shared.comm.generic.*;");
        requestPW.println("import mellano.uamsimpl.shared.comm.impl.*;");
        requestPW.println("");
        // Define the class body !
        String shortName = getShortClassName(getRequestClassName(cl));
        // The class is named without a package. Its package, if any, came from the package line
        // written by `createSourceWriter`.
        requestPW.println("public class "+shortName+
                          " extends UamsAbstractRequest"+
                          "\n{");
        // Flushing pushes all output through the tee before the copied text is read.
        requestPW.flush();

        // put the class beginning to the variable ...
        // will be used for calculation of serial Version UID
        char[] sourceBeginning = sourceCopy.toCharArray();
        // Clearing the copy means the next snapshot holds only the class body.
        sourceCopy.reset();
        //
        // Methods constants definitions
        //
        for (int i=0; i<prototypes.length; i++ )
            requestPW.println(IDENTATION+const_mods+" " +
                              getMethodConstantID(prototypes[i])+" = "+i+";");
        //
        if (debug)
            System.out.println("debug: request class "+shortName+
                               " is created. Method description: ");
        // Before this point, one int constant per prototype was written, valued by its array
        // index, for example GET_INT_METHOD = 0. The boolean array below is written in the same
        // index order, so isIdempotentMap[GET_INT_METHOD] describes that method.
        requestPW.print(IDENTATION+idempMapDecl);
        for (int i=0; i<prototypes.length; i++ )
        {
            // A null value means no valid `@idemp` tag was found for this method in any interface
            // source, so the `-idemp` default is used.
            Boolean isIdemp = prototypes[i].isIdempotent;
            if ( isIdemp==null && this.verbose)
                System.out.println("verbose: no IDEMP type found for method "+
                                   getMethodSignature(prototypes[i])+
                                   ". Default value <"+this.defaultIdemp+
                                   "> applied.");
            // For example, with three methods where only the second is tagged `@idemp false` and
            // the default is true, the output reads `{true,false,true};`.
            boolean b = isIdemp!=null ? isIdemp.booleanValue() : defaultIdemp;
            requestPW.print(b);
            if (debug)
                System.out.println("debug: request: "+
                                   getMethodSignature(prototypes[i])+"  IDEMP = "+b);
            // A comma goes between values, not after the last. With zero methods the array literal
            // is written empty.
            if (i<prototypes.length-1)
                requestPW.print(",");
        }
        requestPW.println("};\n");
        //
        requestPW.println(IDENTATION + handlerDelc);
        requestPW.println("");
        requestPW.println("// Source generation time for run-time checks.Do not delete");
        // timeLable is a static string fixed when this class was initialized, so every file
        // generated in one run carries the same timestamp.
        requestPW.println(IDENTATION+timeLable);
        requestPW.println("");
        requestPW.println(IDENTATION+"public "+shortName+emptyCtor);
        requestPW.println("");
        requestPW.println(IDENTATION+"public "+shortName+argCtor);
        requestPW.println("");
        requestPW.println(setHadlerString);
        requestPW.println("");
        requestPW.println(isIdempString);
        requestPW.println("");
        requestPW.println(invokeString);
        requestPW.println("}");
        requestPW.flush();

        // Taken before close; this is the rest of the body, including the closing brace. A failed
        // serialVersionUID step makes createRequest return false only when svIDrequired is true.
        char[] sourceEnd = sourceCopy.toCharArray();
        //
        requestPW.close();
        // preform the adding of serial version id
        //
        boolean ok = addSerialVerID(classname, sourceBeginning, sourceEnd);
        //
        return ok || !svIDrequired;
    }

  // ------------------------------------------------------------------
  // Response source ( 'shortclName'+"Response" ).
  //

    protected boolean createResponse( Class cl, MethodPrototype[] prototypes ) throws Exception
    {
        // The generated one-argument constructor passes the handler's result or exception object
        // straight into `m_obj`.
        String emptyCtor = "(){}";
        String argCtor = "(Object obj){ m_obj = obj; }";
        //
        //


        String classname = getResponseClassName(cl);
        // Uses the same capture scheme as `createRequest`: a tee writer, a reset after the header,
        // then beginning and end snapshots.
        CharArrayWriter sourceCopy = new CharArrayWriter();

        // Resetting after creating the writer drops the package line and header from the copy,
        // since `addSerialVerID` writes them again.
        PrintWriter responsePW = createSourceWriter(classname, sourceCopy);
        sourceCopy.reset();

        responsePW.println("import mellano.uamsimpl.shared.comm.generic.*;");
        responsePW.println("import mellano.uamsimpl.shared.comm.impl.*;");

        //
        // Define the class.
        //
        responsePW.println("");
        // The class extends UamsAbstractAppResponse and declares only the time label and two
        // constructors. Failure state and the response accessor used by the proxy come from the
        // base class.
        String shortName = getShortClassName(getResponseClassName(cl));
        responsePW.println("public class "+shortName+
                          " extends UamsAbstractAppResponse"+
                          "\n{");
        // The flush and snapshot mark where `addSerialVerID` inserts the serialVersionUID line,
        // directly after the opening brace.
        responsePW.flush();
        // put the class beginning to the variable ...
        // will be used for calculation of serial Version UID
        char[] sourceBeginning = sourceCopy.toCharArray();
        // Clearing the copy means sourceEnd holds only the rest of the body.
        sourceCopy.reset();
        //

        responsePW.println("");
        responsePW.println("// Source generation time for run-time checks.Do not delete");
        responsePW.println(IDENTATION+timeLable);
        responsePW.println("");
        responsePW.println(IDENTATION+"public "+shortName+emptyCtor);
        responsePW.println("");
        responsePW.println(IDENTATION+"public "+shortName+argCtor);
        responsePW.println("}");
        responsePW.flush();

        // The rest of the body, including the closing brace, is captured before close. The result
        // follows the same svIDrequired rule as the request.
        char[] sourceEnd = sourceCopy.toCharArray();
        //
        responsePW.close();
        // preform the adding of serial version id
        //
        boolean ok = addSerialVerID(classname, sourceBeginning, sourceEnd);
        //
        return ok || !svIDrequired;
    }


  // ------------------------------------------------------------------
  // Proxy module ( 'shortclName'+"ProxyModule" ).
  //

    protected boolean createProxy( Class cl, MethodPrototype[] prototypes ) throws Exception
    {
        //
        // header.
        //
        String shortName = getShortClassName(getProxyClassName(cl));
        // The generated proxy refers to the request and response by simple names. With `-p` these
        // resolve through the explicit imports written below; without `-p` all generated classes
        // sit in the default package.
        String shortRequestName = getShortClassName(getRequestClassName(cl));
        String shortResponseName = getShortClassName(getResponseClassName(cl));
        //
        String importString =
            "import mellano.uams.*;\n"+
            "import mellano.uams.module.*;\n"+
            "import mellano.uamsimpl.client.comm.generic.*;\n"+
            "import mellano.uamsimpl.shared.comm.generic.*;\n"+
            "import mellano.uamsimpl.shared.utils.debug.DebugLog;\n";
        //
        String declarationsString =
            IDENTATION+"public static final String PN_INVOKER=\"invoker.class\";\n"+
            IDENTATION+"public static final String PN_SERVICE_NAME=\"servicename\";\n"+
            IDENTATION+"protected UamsRemoteTarget m_target = null;\n"+
            IDENTATION+"protected UamsRemoteServiceInvoker remoteInvoker = null;\n"+
            IDENTATION+"protected String serviceName = null;\n"+
            IDENTATION+"protected UamsService service = null;\n";
        //
        String serviceClassSuffix = "_serviceImpl";
        // The module builds its service object through this overridable factory. The default
        // creates the inner class named proxy name plus "_serviceImpl", which implements the
        // interface.
        String createServiceMethodString =
            IDENTATION+"protected UamsService createService()\n"+
            IDENTATION+"{ return new "+shortName+serviceClassSuffix+"(); }";
        //
        String initMethodString =
            IDENTATION+"public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) "+
            "throws UamsOperationException \n"+
            IDENTATION+"{\n"+
            DIDENTATION+"service = this.createService();\n"+
            DIDENTATION+"String invokerName = props.getString(PN_INVOKER,null);\n"+
            DIDENTATION+"if (invokerName==null)\n"+
            TIDENTATION+"throw new UamsConfigurationException(\"not configured: \" + PN_INVOKER);\n"+
            DIDENTATION+"remoteInvoker = (UamsRemoteServiceInvoker)ctx.lookup(invokerName);\n"+
            DIDENTATION+"if ( remoteInvoker == null )\n"+
            TIDENTATION+"throw new UamsOperationException(\"invoker not found: \" + invokerName);\n"+
            DIDENTATION+"serviceName = props.getString(PN_SERVICE_NAME,null);\n"+
            DIDENTATION+"if ( serviceName == null ) \n"+
            TIDENTATION+"throw new UamsConfigurationException(\"not configured: \" + PN_SERVICE_NAME);\n"+
            IDENTATION+"}";
        // activate
        String activateMethodString =
            IDENTATION+"public void activate() throws UamsOperationException \n"+
            IDENTATION+"{\n"+
            DIDENTATION+"super.activate();\n"+
            DIDENTATION+"try{\n"+
            TIDENTATION+"m_target = remoteInvoker.getRemoteTarget(serviceName);\n"+
            DIDENTATION+"}catch (UamsConfigurationException e){\n"+
            TIDENTATION+"throw e;}\n"+
            IDENTATION+"}";
        //
        String introduceMethodString =
            IDENTATION+"public UamsModuleDescriptor introduce() {return null;}";
        //
        String terminateMethodString =
            IDENTATION+"public void terminate()\n"+
            IDENTATION+"{ service = null; remoteInvoker = null; }";
        //
        String getServiceMethidString =
            IDENTATION+"public UamsService getService() { return service; }";
        //
        String handleRequestMethodString =
            DIDENTATION+"/**\n"+
            DIDENTATION+" *  General invocation method\n"+
            DIDENTATION+" **/\n"+
            DIDENTATION+"protected Object handleRequest("+shortRequestName+" request) "+
            "throws UamsException\n"+
            DIDENTATION+"{\n"+
            TIDENTATION+"UamsGenericResponse res = " +
            "remoteInvoker.invoke(request,m_target);\n"+
            TIDENTATION+"if (res instanceof UamsErrorResponse) {\n"+
            FIDENTATION+"if(UamsVersion.DEBUG_MODE)\n"+
            PIDENTATION+"DebugLog.log(\"N/A\", this, \"handleRequest()\",\n"+
            PIDENTATION+TIDENTATION+
            " \" UAMS FAILURE: \" + ((UamsErrorResponse)res).getMessage());\n"+
            FIDENTATION+"throw new UamsOperationException(\n"+
            PIDENTATION+"UamsOperationException.COMMUNICATION_ERROR,\n"+
            PIDENTATION+"((UamsErrorResponse)res).getMessage());\n"+
            TIDENTATION+"}\n"+
            TIDENTATION+shortResponseName+" response = ("+shortResponseName+")res;\n"+
            TIDENTATION+"if (response.UAMS_FAILURE) {\n"+
            FIDENTATION+"Object exc = response.getResponse();\n"+
            FIDENTATION+"if ( exc instanceof UamsException )\n"+
            PIDENTATION+"throw (UamsException)exc;\n"+
            FIDENTATION+"throw new UamsOperationException(\n"+
            PIDENTATION+"UamsOperationException.COMMUNICATION_ERROR,\n"+
            PIDENTATION+"exc.toString());\n"+
            TIDENTATION+"}\n"+
            TIDENTATION+"return response.getResponse();\n"+
            DIDENTATION+"}";

        // The proxy and handler use a writer without a copy, because they get no serialVersionUID.
        PrintWriter proxyPW = createSourceWriter(getProxyClassName(cl));
        proxyPW.println(importString);
        // With a base package, the request and response live in a different package from the
        // proxy, so they must be imported by full name.
        if (basepakage != null)
        {
            proxyPW.println("import "+getRequestClassName(cl)+';');
            proxyPW.println("import "+getResponseClassName(cl)+';');
        }
        //
        // Define the class.
        //
        proxyPW.println("");
        // The generated module gets its invoker and service name from the configuration in init,
        // and resolves its remote target in activate, before any service method can reach
        // handleRequest.
        proxyPW.println("public class "+shortName+
                        " extends UamsAbstractModule"+
                        "\n{");
        //
        proxyPW.println("");
        proxyPW.println("// Source generation time for run-time checks.Do not delete");
        proxyPW.println("");
        // The proxy, like the other generated files, embeds the run-wide time label.
        proxyPW.println(IDENTATION+timeLable);
        proxyPW.println("");
        proxyPW.println(declarationsString);
        proxyPW.println(createServiceMethodString);
        proxyPW.println("");
        proxyPW.println(initMethodString);
        proxyPW.println("");
        proxyPW.println(activateMethodString);
        proxyPW.println("");
        proxyPW.println(introduceMethodString);
        proxyPW.println("");
        proxyPW.println(terminateMethodString);
        proxyPW.println("");
        proxyPW.println(getServiceMethidString);
        proxyPW.println("");
        // service implementation
        //
        proxyPW.println(IDENTATION+"protected class "+shortName+serviceClassSuffix+"\n"+
                        TIDENTATION+"implements "+cl.getName()+", UamsService\n"+
                        IDENTATION+"{");
        // In the generated helper, a UamsErrorResponse becomes a UamsOperationException. A
        // response flagged UAMS_FAILURE rethrows its UamsException payload or wraps the payload's
        // text. Otherwise the payload object is returned.
        proxyPW.println(handleRequestMethodString);
        proxyPW.println("");
        //
        // methods implementation
        for (int i=0; i<prototypes.length; i++ )
        {
            // Each interface method gets one implementation that boxes its arguments, builds a
            // request tagged with the method constant, calls handleRequest and converts the result
            // back.
            MethodPrototype pt = prototypes[i];

            // Modifiers have ABSTRACT removed by `getPrototype`, so an interface method's "public
            // abstract" prints as "public".
            proxyPW.print(DIDENTATION+Modifier.toString(pt.modifiers));
            proxyPW.print(" ");
            // Types in java.lang print by simple name, for example java.lang.String as String.
            // Primitives have no package, so they print unchanged. Other types keep their full
            // name, and arrays keep their `[]` suffixes from `getDataEntry`.
            if ("java.lang".equals(getPackageName(pt.retValue.classname)))
                proxyPW.print(getShortClassName(pt.retValue.classname));
            else
                proxyPW.print(pt.retValue.classname);
            proxyPW.print(" ");
            proxyPW.print(pt.methodname);
            proxyPW.print("(");
            //
            int argc = pt.methodArgs == null ? 0 : pt.methodArgs.length;
            // Parameters are named positionally: arg_1, arg_2 and so on.
            for ( int j=0; j<argc; j++ )
            {
                if ("java.lang".equals(getPackageName(pt.methodArgs[j].classname)))
                    proxyPW.print(getShortClassName(pt.methodArgs[j].classname));
                else
                    proxyPW.print(pt.methodArgs[j].classname);
                proxyPW.print(" ");
                // Parameter numbering starts at 1, while the params array below is indexed from 0.
                proxyPW.print("arg_"+(j+1) );
                if ( j < argc-1 )
                    proxyPW.print(", ");
            }
            proxyPW.print(")");

            // The declared exceptions are copied into the generated throws clause, so the proxy
            // keeps the interface's checked-exception contract.
            if (pt.exceptions != null && pt.exceptions.length != 0)
            {
                proxyPW.println(" throws");
                for ( int h=0; h<pt.exceptions.length; h++ )
                {
                    // Exceptions are written by the full names taken from reflection, one per
                    // line, with commas between them.
                    proxyPW.print(TIDENTATION+pt.exceptions[h]);
                    if ( h<pt.exceptions.length-1 )
                        proxyPW.print(",");
                    proxyPW.println("");
                }
            }
            // The generated body follows this signature.
            proxyPW.println(DIDENTATION+"{");
            //
            // data copying
            proxyPW.println( TIDENTATION+"Object[] params = new Object["+ argc + "];");

            // Primitive arguments are boxed with their wrapper constructor, so that every
            // parameter fits the Object array. For example, `int` gives `params[0] = new
            // Integer(arg_1);`.
            for ( int g=0; g<argc; g++ )
            {
                String val =
                    pt.methodArgs[g].isprimitive ?
                    ( "new "+pt.methodArgs[g].wrapperclass+"("+"arg_"+(g+1)+");") :
                    ( "arg_"+(g+1)+";");
                proxyPW.println( TIDENTATION+"params["+g+"] = "+val);
            }

            // The generated request stores the params array directly through its one-argument
            // constructor.
            proxyPW.println( TIDENTATION+shortRequestName+" req = new "+
                             shortRequestName+"(params);");
            // The method is identified by its generated constant, which the handler's switch uses
            // as its case label.
            proxyPW.println( TIDENTATION+"req.setMethodId("+shortRequestName+"." +
                             getMethodConstantID(pt)+");" );

            // For a primitive result, the reply is cast to the wrapper and unwrapped, for example
            // `((Integer)handleRequest(req)).intValue()`. An Object result is returned uncast. Any
            // other type, arrays included, gets a cast to its source-form name.
            String retval = pt.retValue.isvoid ? "" :
                pt.retValue.isprimitive ?
                ( "((" + pt.retValue.wrapperclass + ")" + "handleRequest(req))." +
                  pt.retValue.wrapperGetterMethod + "()"
                ) :
                "java.lang.Object".equals(pt.retValue.classname) ?
                "handleRequest(req)" :
                ("("+pt.retValue.classname+")handleRequest(req)");
            //
            proxyPW.println(TIDENTATION+"try{");
            // For void methods the call is written on its own line, and the following line becomes
            // a bare `return ;`.
            if (pt.retValue.isvoid)
                proxyPW.println(FIDENTATION+"handleRequest(req);");
            // The return statement is always written inside the try, so void and non-void methods
            // share the same catch chain.
            proxyPW.println( FIDENTATION+"return "+retval+";");
            proxyPW.println( TIDENTATION+"}");
            //
            if (pt.exceptions != null && pt.exceptions.length != 0)
            {
                // Each declared exception is caught and rethrown unchanged, so these reach the
                // caller before the generic catch below can wrap them.
                for ( int v=0; v<pt.exceptions.length;v++ )
                {
                    proxyPW.println( TIDENTATION+"catch ("+pt.exceptions[v]+" exc_"+v+"){");
                    proxyPW.println( FIDENTATION+"throw exc_"+v+";");
                    proxyPW.println( TIDENTATION+"}");
                }
            }
            // Any other Exception, including UamsException from handleRequest when it is not
            // declared, is turned into a RuntimeException carrying only its text.
            proxyPW.println( TIDENTATION+"catch (Exception genEx){");
            proxyPW.println( FIDENTATION+"throw new RuntimeException(genEx.toString());");
            proxyPW.println( TIDENTATION+"}");
            //
            proxyPW.println(DIDENTATION+"}");
            proxyPW.println("");
            proxyPW.println("");
        }
        // Closes the inner service class, then the module class.
        proxyPW.println(IDENTATION+"}");
        proxyPW.println("}");
        proxyPW.flush();
        proxyPW.close();
        return true;
    }


  // ------------------------------------------------------------------
  // Handler source ( "Server"+'shortclName'+"Handler" ).
  //

    protected boolean createHandler( Class cl, MethodPrototype[] prototypes ) throws Exception
    {
        //
        // header.
        //
        String importString = "import mellano.uams.*;\n"+
            "import mellano.uamsimpl.shared.comm.generic.*;\n"+
            "import mellano.uamsimpl.shared.utils.debug.DebugLog;\n";
        //
        PrintWriter handlerPW = createSourceWriter(getHandlerClassName(cl));
        // With `-p`, the handler lives in the server package, so it imports the request and
        // response from the shared package.
        handlerPW.println(importString);
        if (basepakage != null)
        {
            handlerPW.println("import "+getRequestClassName(cl)+';');
            handlerPW.println("import "+getResponseClassName(cl)+';');
        }
        handlerPW.println("");
        //
        // Body.
        //
        String shortName = getShortClassName(getHandlerClassName(cl));
        // As in the proxy, simple names are used in the generated code and resolved through
        // imports or the default package.
        String shortRequestName = getShortClassName(getRequestClassName(cl));
        String shortResponseName = getShortClassName(getResponseClassName(cl));

        //
        // Define the class.
        //
        handlerPW.println("public class "+shortName+
                          " implements UamsRequestHandler"+
                          "\n{");
        handlerPW.println("");
        handlerPW.println("// Source generation time for run-time checks. Do not delete");
        handlerPW.println(IDENTATION+timeLable);
        handlerPW.println("");
        handlerPW.println(IDENTATION+"public UamsGenericResponse handle"+
                          "(UamsGenericRequest req)"+"\n"+IDENTATION+"{");
        //
        //
        //
        handlerPW.println(DIDENTATION+shortRequestName+" request = "+
                          "("+shortRequestName+")req;");
        // The generated code looks the service up by index when the request carries a non-negative
        // index, and otherwise by the service name carried in the request.
        handlerPW.println(DIDENTATION+"int serviceIndex = request.getServiceIndex();");
        handlerPW.println(DIDENTATION+cl.getName()+"  service = null;");
        // Any failure in the lookup, including a cast failure, becomes a UamsErrorResponse with
        // the exception text, which the proxy turns into a communication error.
        handlerPW.println(DIDENTATION+"try {");
        handlerPW.println(TIDENTATION+"if (serviceIndex>=0){");
        handlerPW.println(TIDENTATION+" service = ("+cl.getName()+")");
        handlerPW.println(FIDENTATION+DIDENTATION+
                          "UamsSystem.getService(null, serviceIndex);");
        handlerPW.println(TIDENTATION+"}");
        handlerPW.println(TIDENTATION+"else {");
        handlerPW.println(TIDENTATION+" service = ("+cl.getName()+")");
        handlerPW.println(FIDENTATION+DIDENTATION+
                          "UamsSystem.getService(null, request.getServiceName());");
        handlerPW.println(TIDENTATION+"}");
        handlerPW.println(DIDENTATION+"}");
        handlerPW.println(DIDENTATION+"catch (Exception e) {");
        handlerPW.println(TIDENTATION+"if(UamsVersion.DEBUG_MODE)");
        handlerPW.println(FIDENTATION+"DebugLog.log(\"N/A\", this, \"handleRequest()\",");
        handlerPW.println(PIDENTATION+
                          " \" UAMS FAILURE: service ID not found: \" + serviceIndex " +
                          "+\" \"+request.getServiceName());");
        handlerPW.println(TIDENTATION+"return new UamsErrorResponse(e.toString());");
        handlerPW.println(DIDENTATION+"}");
        //
        handlerPW.println(DIDENTATION+"int methodId = request.getMethodId();");
        handlerPW.println(DIDENTATION+"Object[] params = request.getParams();");
        // Switches on the method constant the proxy set with setMethodId, so both sides must be
        // generated from the same prototype array.
        handlerPW.println(DIDENTATION+"switch (methodId){");
        //
        for ( int i=0; i<prototypes.length; i++ )
        {
            MethodPrototype pt = prototypes[i];

            // Case labels refer to the request class constants, so changing their numbering only
            // requires regenerating, not editing the handler.
            handlerPW.println(TIDENTATION+"case "+shortRequestName+"." +
                              getMethodConstantID(pt)+": { ");
            handlerPW.println(FIDENTATION+"try{");
            // For non-void methods, the result is captured in retval using the return type's
            // source-form name.
            handlerPW.print(PIDENTATION);
            // to capture the result if non-void function
            //
            if (!pt.retValue.isvoid)
                handlerPW.print(pt.retValue.classname+" retval = ");
            //
            handlerPW.print("service."+pt.methodname+"(");
            //
            // handling of method's arguments
            int argc = pt.methodArgs == null ? 0 : pt.methodArgs.length ;
            // Each argument is unpacked from params: primitives by casting to the wrapper and
            // calling its getter, for example `((Integer)params[0]).intValue()`; Object uncast;
            // other types by a cast.
            for ( int k=0; k<argc; k++ )
            {
                String val = pt.methodArgs[k].isprimitive ?
                    ( "((" + pt.methodArgs[k].wrapperclass + ")" +
                      "params[" + k + "])." +
                      pt.methodArgs[k].wrapperGetterMethod + "()"
                    ) :
                    "java.lang.Object".equals(pt.methodArgs[k].classname) ?
                    "params[" + k + "]" :
                    ("(" + pt.methodArgs[k].classname + ")params[" + k+"]");
                handlerPW.print(val);
                if ( k<argc-1 )
                    handlerPW.print( "," );
            }
            // After the call, the result is wrapped in a new response, which the generated code
            // returns.
            handlerPW.println(");");
            //
            //
            handlerPW.print(PIDENTATION+shortResponseName+" response = "+
                            "new "+shortResponseName+"(");
            // A void method gets an empty argument list here, so the response is built with its
            // no-argument constructor. Primitive results are boxed first.
            String retval = pt.retValue.isvoid ? "" :
                pt.retValue.isprimitive ?
                ( "new "+pt.retValue.wrapperclass+"(retval)") :
                "retval";
            handlerPW.println(retval+");");
            handlerPW.println(PIDENTATION+"return response;");
            handlerPW.println(FIDENTATION+"}");
            //
            handlerPW.println(FIDENTATION+"catch (Throwable tx ){");
            // Any Throwable from the service call becomes a response flagged as failure. A
            // UamsException is passed on as is, and anything else is wrapped in a
            // UamsOperationException with UNKNOWN_ERROR.
            handlerPW.println(PIDENTATION+
                              "UamsException uex = ( tx instanceof UamsException ) ?");
            handlerPW.println(PIDENTATION+PIDENTATION+
                              "(UamsException)tx :");
            handlerPW.println(PIDENTATION+PIDENTATION+
                              "new UamsOperationException(");
            handlerPW.println(PIDENTATION+PIDENTATION+PIDENTATION+
                              "UamsOperationException.UNKNOWN_ERROR,");
            handlerPW.println(PIDENTATION+PIDENTATION+PIDENTATION+
                              "UamsException.getNestedMessage(tx));");
            handlerPW.println(PIDENTATION+shortResponseName+" failResp = "+
                              "new "+shortResponseName+"(uex);");
            handlerPW.println(PIDENTATION+"failResp.setUamsFailure();");
            handlerPW.println(PIDENTATION+"return failResp;");
            handlerPW.println(FIDENTATION+"}");
            //
            handlerPW.println(TIDENTATION+"}");
        }

        // An unknown method id is logged in debug mode and answered with null rather than a
        // response object.
        handlerPW.println(TIDENTATION+"default:");
        handlerPW.println(FIDENTATION+"if(UamsVersion.DEBUG_MODE)");
        handlerPW.println(PIDENTATION+"DebugLog.log(\"N/A\", this, \"handleRequest()\",");
        handlerPW.println(PIDENTATION+TIDENTATION+
                          "\"unknown method request: \" + methodId);");
        handlerPW.println(FIDENTATION+"return null;");
        handlerPW.println(DIDENTATION+"}");
        handlerPW.println(IDENTATION+"}");
        handlerPW.println("}");
        handlerPW.flush();
        //
        handlerPW.close();
        return true;
    }


  // ------------------------------------------------------------------
  // Add header.
  //
  protected void addSourceHeader( PrintWriter sourceWriter ) throws IOException
  {
      Calendar cl = Calendar.getInstance();
      cl.get(Calendar.YEAR);
      //
      sourceWriter.println("/**");
      sourceWriter.println("*");

      sourceWriter.println("*");
      sourceWriter.println("*");
      sourceWriter.println("*  NOTE: this is a generated source, so it shoudn't");
      sourceWriter.println("*        be edited manually without special reasons.");
      // The header names this generator class and the time of this call. That time can differ from
      // the run-wide timeLable, and it is regenerated when `addSerialVerID` rewrites a file.
      sourceWriter.println("*  Source generator: "+this.getClass().getName());
      sourceWriter.println("*  Generated at: "+new Date(System.currentTimeMillis()));
      sourceWriter.println("*");
      //
      sourceWriter.println("**/");
      sourceWriter.println("");
      sourceWriter.println("");
      sourceWriter.println("");
  }

  // ------------------------------------------------------------------
  // Primitive type / wrapper class mappings.
  //

    static Map primTOwrapper = new HashMap();
    static {
        // Maps each primitive type name to its wrapper class's simple name. `getDataEntry` uses
        // it, and the generated code uses the result for boxing and unboxing.
        primTOwrapper.put("byte", "Byte");
        primTOwrapper.put("short", "Short");
        primTOwrapper.put("char", "Character");
        primTOwrapper.put("int", "Integer");
        primTOwrapper.put("long", "Long");
        primTOwrapper.put("float", "Float");
        primTOwrapper.put("double", "Double");
        primTOwrapper.put("boolean", "Boolean");
        primTOwrapper.put("void", "Void");
    }

    /**
     * Reverse of primTOwrapper, keyed by wrapper simple name.
     */
    static Map wrapperTOprim = new HashMap();
    static {
        wrapperTOprim.put("Byte", "byte");
        wrapperTOprim.put("Short", "short");
        wrapperTOprim.put("Character", "char");
        wrapperTOprim.put("Integer", "int");
        wrapperTOprim.put("Long", "long");
        wrapperTOprim.put("Float", "float");
        wrapperTOprim.put("Double", "double");
        wrapperTOprim.put("Boolean", "boolean");
        wrapperTOprim.put("Void", "void");
    }

    /**
     * Gives each wrapper's unboxing method. Void has no entry, so a void DataEntry gets a null
     * getter.
     */
    static Map unwrapMethod = new HashMap();
    static {
        unwrapMethod.put("Byte", "byteValue");
        unwrapMethod.put("Short", "shortValue");
        unwrapMethod.put("Character", "charValue");
        unwrapMethod.put("Integer", "intValue");
        unwrapMethod.put("Long", "longValue");
        unwrapMethod.put("Float", "floatValue");
        unwrapMethod.put("Double", "doubleValue");
        unwrapMethod.put("Boolean", "booleanValue");
    }

    /**
     * Describes one parameter or return type as the generators need it. For arrays, classname uses
     * source form such as `java.lang.String[]`. wrapperclass and wrapperGetterMethod are set only
     * for primitives.
     */
    class DataEntry {
        boolean isprimitive = false;
        boolean isvoid = false;
        String classname = null;
        String wrapperclass = null;
        String wrapperGetterMethod = null;
    }

    /**
     * One interface method as reflected by `getPrototype`, plus an optional idempotence flag from
     * `checkIdemp`.
     */
    class MethodPrototype {
        /**
         * Stays -1 until `getPrototype` fills in the reflected modifiers.
         */
        int modifiers = -1;

        // Note: if this field stays null the defaultIdemp value will be used
        Boolean isIdempotent = null;

        /**
         * methodArgs is always an array, possibly empty, once built by `getPrototype`. exceptions
         * stays null when the method declares none.
         */
        DataEntry retValue = null;
        String methodname = null;
        DataEntry[] methodArgs = null;
        String[] exceptions = null;
    }

    protected void checkIdemp( Class clazz, MethodPrototype[] prots ) throws Exception
    {
        // With doCheck true, a missing source gives null, so an interface loaded without its
        // source gets no tag information.
        File sourceF = getSourceFile( clazz.getName(), path );
        if ( sourceF == null || !sourceF.exists() )
            return;

        BufferedReader br = new BufferedReader(new FileReader(sourceF));
        StreamTokenizer st = new StreamTokenizer(br);
        st.eolIsSignificant(false);
        st.slashSlashComments(true);
        st.wordChars('@','@');
        st.wordChars('*','*');
        st.wordChars('/','/');
        st.ordinaryChar('(');
        st.ordinaryChar(')');
        st.wordChars('[','[');
        st.wordChars(']',']');
        st.whitespaceChars(',',',');

        // Keyed by the short-name signature, for example "get(int,String[]):String". A repeated
        // signature keeps the last tag seen.
        Map idempsMap = new HashMap(prots.length);
        try {

        // Each pass handles one tagged doc comment and the declaration after it. Comments without
        // the tag are skipped at the next step.
        while ( st.ttype != st.TT_EOF )
        {
            st.slashStarComments(false);
            // try to catch IDEMP explanation ... 'IDEMP_TAG' must trail '/**'
            while ( (st.nextToken() != st.TT_EOF) &&
                    ((st.sval==null) || (! st.sval.startsWith("/**"))));
            // At end of input the loop condition ends the scan.
            if (st.ttype == st.TT_EOF)
                continue;

            while ( (st.nextToken() != st.TT_EOF) &&
                    ((st.sval==null) || (!st.sval.equals(this.IDEMP_TAG) && !st.sval.endsWith("*/") )));
            if (st.ttype == st.TT_EOF || ( st.sval!=null && st.sval.endsWith("*/") ))
                continue;

            // The word after the tag is the value. It is compared case-insensitively, so "TRUE"
            // counts, while any other word leaves isIdemp null.
            st.nextToken();
            if (st.ttype == st.TT_EOF)
                continue;
            // st.sval should hold idemp explation ...
            String idempStrVal = st.sval;
            Boolean isIdemp = null;
            if ( Boolean.TRUE.toString().equalsIgnoreCase(idempStrVal) )
                isIdemp = Boolean.TRUE;
            else if ( Boolean.FALSE.toString().equalsIgnoreCase(idempStrVal) )
                isIdemp = Boolean.FALSE;
            // continue untill come to end of comment
            while ( (st.nextToken() != st.TT_EOF) &&
                    ((st.sval==null) || (!st.sval.endsWith("*/"))) && st.ttype != st.TT_EOF );

            // start waiting for method prototype
            st.slashStarComments(true);
            // With block comments skipped again, the next tokens are expected to be the
            // declaration: an optional "public", then return type, name, "(" and parameters.
            st.nextToken();
            if (st.ttype == st.TT_EOF)
                break;

            // Only "public" is recognized as a modifier to skip. Any other leading word would be
            // read as the return type.
            if ("public".equals(st.sval) )
            {
                st.nextToken();
                if (st.ttype == st.TT_EOF)
                    break;
            }
            // The return type is stored as written. `getMethodSignature` shortens it, so
            // "java.lang.String" and "String" give the same signature.
            String rettype = st.sval;
            // get method name
            st.nextToken();
            if (st.ttype == st.TT_EOF)
                break;
            // The token after the name is read and dropped as the opening parenthesis.
            String methname = st.sval;
            //
            st.nextToken();
            if (st.ttype == st.TT_EOF)
                break;
            //
            List args = new ArrayList();
            // Reads a type token, then skips the following name token, until ")". For example,
            // "String get(int id, String[] keys)" yields args [int, String[]] and signature
            // "get(int,String[]):String".
            while ( st.nextToken() != st.TT_EOF && ( ')' != st.ttype ) )
            {
                args.add(getShortClassName(st.sval));
                st.nextToken(); // trail arg's name
            }
            //
            // make signature
            String signature = getMethodSignature(methname, rettype, args);

            // A tag whose value is neither true nor false only produces a warning. That method
            // keeps the default, since nothing is stored.
            if (isIdemp==null)
            {
                System.out.println("Warning: unexpected Idemp value="+idempStrVal+
                                   "  found for method "+signature+
                                   " The default value assigned.");
                continue;
            }

            // Only valid tags reach the map.
            idempsMap.put(signature, isIdemp);
        } // end of while ( st.ttype != st.TT_EOF )
        } finally {
            // The reader is closed even when tokenizing throws, and the exception then reaches
            // `getPrototypes`, which reports it.
            br.close();
        }

        if (debug)
            System.out.println("debug: class "+getShortClassName(clazz.getName())+
                               " source analyze ");
        //
        for ( int j=0; j<prots.length; j++ )
        {
            // Looks up each reflected method by the same short-name signature. A missing entry
            // assigns null, meaning the default applies unless a superinterface supplied a value.
            String signature = getMethodSignature(prots[j]);
            Boolean isIdemp = (Boolean)idempsMap.get(signature);
            prots[j].isIdempotent = isIdemp;
            if (debug)
                System.out.println("debug: Method "+
                                   getShortClassName(clazz.getName())+"."+signature+
                                   " found to be IDEMP type def: "+isIdemp);
        }
        //
        if (debug)
            System.out.println("debug: source end reached : class "+getShortClassName(clazz.getName()));
    }

    /**
     * Builds "name(ArgShort,...):RetShort" from a prototype. For example, get(java.lang.String[])
     * returning int gives "get(String[]):int". Short names let reflected types match the source
     * text.
     */
    protected String getMethodSignature(MethodPrototype method)
    {
        StringBuffer sb = new StringBuffer(method.methodname);
        sb.append('(');
        // Relies on methodArgs being non-null, which `getPrototype` guarantees by always assigning
        // an array.
        for (int k=0; k<method.methodArgs.length; k++)
        {
            sb.append(getShortClassName(method.methodArgs[k].classname));
            if ( k < method.methodArgs.length-1 )
                sb.append(',');
        }
        sb.append("):").append(getShortClassName(method.retValue.classname));
        return sb.toString();
    }

    /**
     * Same signature format, built directly from reflection parameter and return types.
     */
    protected String getMethodSignature(Method method)
    {
        Class[] args = method.getParameterTypes();
        StringBuffer sb = new StringBuffer(method.getName());
        sb.append('(');
        int len = args == null ? 0 : args.length;
        for ( int i=0; i<len; i++ )
        {
            sb.append(getShortClassName(args[i].getName()));
            if ( i < len-1 )
                sb.append(',');
        }
        sb.append("):").append(getShortClassName(method.getReturnType().getName()));
        return sb.toString();
    }

    /**
     * Source-parsed variant: argument types are already shortened by `checkIdemp`, and only the
     * return type is shortened here.
     */
    protected String getMethodSignature( String name, String rettype, List args )
    {
        StringBuffer sb = null;
        sb = new StringBuffer(name).append( '(' );

        for (int i=0, num=args.size(); i<num; i++)
        {
            sb.append(args.get(i));
            if (i!=num-1)
                sb.append(',');
        }
        sb.append("):").append(getShortClassName(rettype));
        //
        return sb.toString();
    }


    /**
     * Collects every method of the interface and its superinterfaces, keyed by signature, so that
     * each signature appears once. Superinterfaces are handled recursively first. An entry is
     * replaced only by one that carries an explicit idempotence tag, so a tag in a superinterface
     * survives when a subinterface redeclares the method without one.
     */
    protected MethodPrototype[] getPrototypes( Class cl )
    {
        //
        Map methodsMap = new HashMap();
        //
        Class[] superInfs = cl.getInterfaces();
        // Each superinterface is resolved recursively, including its own source scan for tags.
        int superNum = superInfs == null ? 0 : superInfs.length;
        for( int m=0; m<superNum; m++ )
        {
            MethodPrototype[] superMethods = getPrototypes(superInfs[m]);
            int methNum = superMethods == null ? 0 : superMethods.length;
            //
            for( int idx=0; idx<methNum; idx++ )
            {
                String signature = getMethodSignature(superMethods[idx]);
                // A first entry for a signature is always stored. Later ones overwrite it only if
                // they have an explicit flag.
                if ( !methodsMap.containsKey(signature) ||
                     superMethods[idx].isIdempotent!=null )
                     methodsMap.put(signature, superMethods[idx]);
            }
        }
        //
        Method[] methods = cl.getMethods();
        int size = methods == null ? 0 : methods.length;
        // `getMethods` on an interface also returns the public methods it inherits, so inherited
        // methods are reflected again here. The map rule below keeps any tagged version found
        // earlier.
        MethodPrototype[] prots = new MethodPrototype[size];
        int count = 0;
        int len = methods == null ? 0 : methods.length;
        for ( int i=0; i<len; i++ )
        {
            // Only public methods become prototypes. Interface methods reflected here are public,
            // so count usually equals the array length.
            if ( Modifier.isPublic(methods[i].getModifiers()) )
                prots[count++] = getPrototype(methods[i]);
        }
        //
        try{
            // A failure while reading tags is reported and ignored. The flags then stay null and
            // the default applies.
            checkIdemp(cl, prots);
        }catch(Exception ex){
            System.out.println("Warning: failed on idemp check for class "+
                               cl.getName()+" : ");
            System.out.println(" "+ex);
            ex.printStackTrace();
        }
        //
        for (int j=0; j<count; j++)
        {
            String signature = getMethodSignature(prots[j]);
            // Own methods go through the same replacement rule as inherited ones.
            if ( !methodsMap.containsKey(signature) ||
                 prots[j].isIdempotent!=null)
                methodsMap.put(signature, prots[j]);
        }
        //
        int mapsize = methodsMap.size();
        // The array follows the HashMap's iteration order, not source order. Method constant
        // numbers come from this order, and one array is shared by all four generators in a run,
        // so they agree.
        MethodPrototype[] mparr = new MethodPrototype[mapsize];
        Collection mthcol = methodsMap.values();
        mthcol.toArray(mparr);
        return mparr;
    }

    /**
     * Builds one prototype from reflection. Argument and return types are described by
     * `getDataEntry`, and exceptions by their full class names.
     */
    protected MethodPrototype getPrototype( Method method )
    {
        MethodPrototype prot = new MethodPrototype();
        //
        prot.methodname = method.getName();
        // Clearing ABSTRACT makes the modifiers usable on a concrete method. For an interface
        // method, public abstract (1 | 1024 = 1025) becomes public (1).
        prot.modifiers = method.getModifiers() & ~Modifier.ABSTRACT;
        //
        Class[] excs = method.getExceptionTypes();
        // With no declared exceptions the field stays null, which the proxy generator checks
        // before writing a throws clause.
        if ( excs != null && excs.length > 0 )
        {
            String sarr[] = new String[excs.length];
            for ( int j=0; j<excs.length; j++ )
                sarr[j] = excs[j].getName();
            prot.exceptions = sarr;
        }
        //
        Class rettype = method.getReturnType();
        // The return type is described the same way as the arguments, so `void` gets isvoid and
        // isprimitive.
        prot.retValue = getDataEntry(rettype);

        // Get arguments information ...

        Class[] methodArgs = method.getParameterTypes();
        //
        List argslist = new ArrayList();
        // Argument entries are copied into a typed array, so methodArgs is never null, only empty
        // for no-argument methods.
        int argc = methodArgs == null ? 0 : methodArgs.length;
        for ( int k=0; k<argc; k++ )
            argslist.add(getDataEntry(methodArgs[k]));
        Object[] argArray = argslist.toArray();
        DataEntry[] args = new DataEntry[argArray.length];
        System.arraycopy(argArray, 0, args, 0, argArray.length);
        prot.methodArgs = args;
        //
        return prot;
    }

    protected String getShortClassName( String clname )
    {
        // Takes the text after the last dot, for example "a.b.C" gives "C". With no dot the index
        // is -1 + 1 = 0, so the whole name is returned.
        int inx = clname.lastIndexOf('.') + 1;
        return clname.substring(inx);
    }

    protected String getPackageName( String clname )
    {
        // Returns the text before the last dot, or "" when there is none, as for primitives like
        // "int" or an unpackaged class.
        int inx = clname.lastIndexOf('.');
        return inx == -1 ? "" : clname.substring(0,inx);
    }

    /**
     * Primitives get their wrapper class name and getter; `void` is also flagged isvoid. For
     * arrays, the reflected name is rebuilt in source form: String[][] has getName
     * "[[Ljava.lang.String;". The loop strips two component levels and produces
     * "java.lang.String[][]".
     */
    protected DataEntry getDataEntry( Class cl )
    {
        DataEntry dd = new DataEntry();
        dd.classname = cl.getName();
        if ( cl.isPrimitive() )
        {
            dd.isprimitive = true;
            dd.wrapperclass = (String)primTOwrapper.get(dd.classname);
            if ( dd.classname.equals("void") )
                dd.isvoid = true;
            else
                dd.isvoid = false;
            // assign the wrapper's getter method
            dd.wrapperGetterMethod = (String)unwrapMethod.get(dd.wrapperclass);
        }
        else
        {
            dd.isprimitive = false;
            // Arrays of primitives, such as int[], are not primitive here, so the generators cast
            // them like objects.
            if ( cl.isArray() )
            {
                Class basetype = cl;
                int depth = 0;
                do {
                    basetype = basetype.getComponentType();
                    depth++;
                }
                while (basetype.isArray());
                dd.classname = basetype.getName();
                for ( int j=0; j<depth; j++ )
                    dd.classname+="[]";
            }
            else
                dd.classname = cl.getName();
        }
        return dd;
    }

  // ------------------------------------------------------------------
  // Get method constant ID ('[' and ']' of array types become 'a' and 'r').
  //

    protected String getMethodConstantID( MethodPrototype prot )
    {
        // Builds the method constant as NAME_ARGTYPE_..._METHOD from upper-cased short argument
        // types, with '[' as 'a' and ']' as 'r'. For example, find(java.lang.String, int[]) gives
        // FIND_STRING_INTar_METHOD, and a no-argument size() gives SIZE_METHOD.
        StringBuffer sb = new StringBuffer(prot.methodname.toUpperCase()).append('_');
        int argc = prot.methodArgs == null ? 0 : prot.methodArgs.length;
        for ( int i=0; i<argc; i++ )
        {
            String cln = prot.methodArgs[i].classname;
            int inx = cln.lastIndexOf('.');
            cln = cln.substring(inx+1).toUpperCase().replace('[','a').replace(']','r');
            sb.append(cln).append('_');
        }
        sb.append("METHOD");
        return sb.toString();
    }

  // ------------------------------------------------------------------
  // Get source names.
  //

    protected String getRequestClassName( Class cl )
    {
        // For interface com.x.Foo, gives FooRequest without `-p`, or
        // base.shared.comm.impl.FooRequest with `-p base`. The other three name builders follow
        // the same pattern with their own suffix and package.
        String s = cl.getName();
        int inx = 1 + s.lastIndexOf(".");
        String classname = s.substring(inx);
        String packageName =
            this.basepakage != null ? basepakage+'.'+SHARED_PACKAGE+'.' : "";
        //
        return packageName + classname + "Request";
    }

    /**
     * Same scheme as the request name, with the "Response" suffix in the shared package.
     */
    protected String getResponseClassName( Class cl )
    {
        String s = cl.getName();
        int inx = 1 + s.lastIndexOf(".");
        String classname = s.substring(inx);
        String packageName =
            this.basepakage != null ? basepakage+'.'+SHARED_PACKAGE+'.' : "";
        //
        return packageName + classname + "Response";
    }

    /**
     * The proxy module goes to the client package, for example
     * base.client.comm.impl.FooProxyModule.
     */
    protected String getProxyClassName( Class cl )
    {
        String s = cl.getName();
        int inx = 1 + s.lastIndexOf(".");
        String classname = s.substring(inx);
        String packageName =
            this.basepakage != null ? basepakage+'.'+CLIENT_PACKAGE+'.' : "";
        //
        return packageName + classname + "ProxyModule";
    }

    /**
     * The handler adds a "Server" prefix as well, for example
     * base.server.comm.impl.ServerFooHandler.
     */
    protected String getHandlerClassName( Class cl )
    {
        String s = cl.getName();
        int inx = 1 + s.lastIndexOf(".");
        String classname = s.substring(inx);
        String packageName =
            this.basepakage != null ? basepakage+'.'+SERVER_PACKAGE+'.' : "";
        return packageName + "Server" + classname + "Handler";
    }

  // ------------------------------------------------------------------
  //
  // Create source writer, including the package definition (if any)
  //
    protected PrintWriter createSourceWriter( String className ) throws IOException
    {
        // Used for the proxy and handler, which need no copy of their text.
        return createSourceWriter( className, null );
    }

    /**
     * Opens the target file for writing and writes the package line, if any, followed by the
     * generated header. When bcc is given, every character also goes to bcc through BCCedWriter.
     * Callers reset bcc afterwards to drop these lines.
     */
    protected PrintWriter createSourceWriter( String className, Writer bcc ) throws IOException
    {
        // The path is built without an existence check, because the file is about to be created.
        File sourcefile = getSourceFile( className, path, false );
        // FileWriter cannot open a read-only file, so under `-o` the old file is deleted first to
        // let a new one be created. Without `-o`, an existing writable file is simply truncated by
        // FileWriter.
        if ( overwrite && sourcefile.exists() )
            sourcefile.delete();
        // Create all path directory
        File path = sourcefile.getParentFile();
        // Missing package directories are created, so that `-d` may point at an empty tree.
        if (path!=null && !path.exists())
            path.mkdirs();
        //
        Writer mainWriter = new BufferedWriter(new FileWriter(sourcefile));
        // Both paths put a PrintWriter over a BufferedWriter, so output reaches the file only on
        // flush or close.
        PrintWriter sourceWriter = ( bcc == null ) ?
            new PrintWriter( mainWriter ) :
            new PrintWriter( new BCCedWriter(mainWriter, bcc) );

        String packageName = getPackageName(className);
        // Without `-p` the class name has no dot, so no package line is written and the class goes
        // to the default package.
        if ( packageName != null && !"".equals(packageName) )
        {
            sourceWriter.println("package "+packageName+';');
            sourceWriter.println("");
        }
        // The header follows the package line. With a bcc writer, both are copied too, which is
        // why callers reset the copy after this returns.
        addSourceHeader(sourceWriter);
        //
        return sourceWriter;
    }


    /**
     * Passes every write, flush and close to the wrapped writer and repeats it on the second
     * writer. `createRequest` and `createResponse` use it to keep an in-memory copy of the source
     * they write.
     */
    class BCCedWriter extends FilterWriter
    {
        Writer cc = null;
        BCCedWriter( Writer w, Writer cc )
        {
            super(w);
            this.cc = cc;
        }
        public void write( int c )throws IOException
        {
            // Each write variant forwards to the file first and then to the copy, so both receive
            // the same characters in the same order.
            super.write(c);
            cc.write(c);
        }

        public void write(char cbuf[], int off, int len) throws IOException {
            super.write( cbuf, off, len );
            cc.write( cbuf, off, len );
        }

        public void write(String str, int off, int len) throws IOException {
            super.write( str, off, len );
            cc.write( str, off, len);
        }

        /**
         * Flush and close also reach the copy. Callers take their snapshot before close.
         */
        public void flush() throws IOException {
            super.flush();
            cc.flush();
        }
        public void close() throws IOException {
            super.close();
            cc.close();
        }
    }

  // ------------------------------------------------------------------
  // Source file name of a given class.
  //
    protected File getSourceFile( String className, String path ) {
      // The two-argument form checks existence and returns null for a missing file. `checkIdemp`
      // and `addSerialVerID` rely on this.
      return getSourceFile( className, path, true );
    }

    protected File getSourceFile( String className, String path, boolean doCheck ) {
        // Maps a class name to its source path: "a.b.C" gives "a/b/C.java", or "out/a/b/C.java"
        // with path "out". A '/' separator is used here, while `compileClass` uses the platform
        // separator for its temporary directory.
        String sourceName = className.replace('.','/')+".java";
        if (path!=null)
            sourceName = path+'/'+sourceName;
        File sourceFile = new File(sourceName);
        return !doCheck ? sourceFile :
            (sourceFile.exists() ? sourceFile : null);
    }


  // try to compile the classfile.
  // @param className full classname <package>'.'<classname> or '<classname>'
  // @param path if not null - the class hierarchy root

    protected Class compileClass(String className, String path) throws Exception
    {
        // Compiles the class's source into a fresh temporary directory, then loads the class from
        // a new class loader. It returns null when the source, the compiler, the compilation or
        // the load is missing or fails.
        File sourceFile = getSourceFile(className, path, false);
        if (!sourceFile.exists()) {
            System.out.println("Failed: Neither interface class nor source were found: "+sourceFile);
            return null;
        }
        //
        // The JDK's own compiler (javax.tools); null when running on a JRE without one.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            System.out.println("Failed: No Java compiler in this runtime (a JDK is needed): "+sourceFile);
            return null;
        }
        // Compile the class ...
        //
        String tmpdirName = "ucm_" + System.currentTimeMillis();
        if (path!=null)
            tmpdirName = path+pathSeparator+tmpdirName;
        File tmpDir = new File(tmpdirName);
        tmpDir.mkdir();
        //
        String classPath = System.getProperty("java.class.path");
        //
        boolean isOK = javac.run(null, System.out, System.out,
         new String[]{"-proc:none", "-d", tmpdirName, "-classpath", classPath, sourceFile.getAbsolutePath() }) == 0;
        // JavaCompiler.run returns 0 on success. Compiler messages go to System.out. `-proc:none`
        // turns off annotation processing, and the tool's own classpath lets the source refer to
        // any class the tool itself can see. On failure the temporary directory is removed.
        if ( !isOK )
        {
            rm(tmpDir);
            return null;
        }
        //
        File tf = new File(tmpdirName);
        // The temporary directory becomes the first loader URL, followed by one URL per classpath
        // entry.
        URL tmpPathURL = tf.getCanonicalFile().toURL();
        // Class path for loading: the tmp dir followed by the classpath entries

        StringTokenizer cps = new StringTokenizer( classPath, classPathSeparator );
        //
        URL[] urls = new URL[cps.countTokens()+1];
        // The freshly compiled directory is searched before the classpath entries, so a
        // just-generated class wins over any older copy on the classpath.
        urls[0] = tmpPathURL;
        for ( int i=1; i<urls.length; i++ )
            urls[i] = (new File(cps.nextToken())).getCanonicalFile().toURL();

        // A null parent means only the bootstrap loader is consulted before these URLs. The
        // application class loader therefore cannot supply a stale version of the class.
        URLClassLoader classLoader = new URLClassLoader(urls, null);
        //
        Class cl = null;
        try{
            // On success the loader is left open for the caller. `addSerialVerID` closes it after
            // reading the UID.
            cl = classLoader.loadClass(className);
        }
        catch (Exception ex)
        {
            System.out.println("failed to load class "+className+" : "+ex);
            ex.printStackTrace();
            cl = null;
            classLoader.close();
        }
        // The temporary directory is removed on both success and failure after the load attempt.
        rm(tmpDir);
        return cl;
    }

    /**
     * Deletes a file, or a directory after recursively deleting its contents. A directory must be
     * empty before File.delete can remove it.
     */
    protected void rm( File f)
    {
        if (f.isFile())
            f.delete();
        else
        {
            File[] fs = f.listFiles();
            // listFiles returns null when the path is not a listable directory, which is treated
            // as having no entries.
            int len = fs==null ? 0 : fs.length;
            for ( int i=0; i<len; i++ )
                rm(fs[i]);
            f.delete();
        }
    }


    // ------------------------------------------------------------------
    // serialVersionUID calculation
    //

    // Note: If insertion of the declaration to some static code
    // block will be produced - make sure that this static block
    // is the first in the declared order.
    //
    protected boolean addSerialVerID( String className,
                                      char[] beginning, char[] end )
    {
        // Compiles the just-written source, reads the UID that Java serialization derives for the
        // compiled class, and rewrites the source as the beginning text, the UID declaration and
        // the end text. The header is regenerated. Any exception restores the backed-up original
        // and returns false.
        String serialverDecl = "static final long serialVersionUID = ";

        File origFile = null;
        File bakFile = null;
        try{
            // try to compile the class.
            //
            Class cl = compileClass(className,path);
            // Compilation failure is reported and returns false. The caller keeps the source
            // without a UID only when svIDrequired is false.
            if (cl==null)
            {
                System.err.println("Warning: failed to compile class "+className);
                return false;
            }
            //
            ObjectStreamClass osc = ObjectStreamClass.lookup(cl);
            // Because the source has no explicit declaration yet, this is the default UID computed
            // from the class's structure.
            long serialVerID = osc.getSerialVersionUID();
            ((URLClassLoader)cl.getClassLoader()).close();
            // move the original file to backup
            origFile = getSourceFile(className, path);
            // The source is expected to exist because the caller just wrote it. If it is gone,
            // nothing is rewritten.
            if (origFile==null)
                return false;

            // This local path shadows the field and holds the source's own directory, where the
            // "_bak" copy is made.
            File path = origFile.getParentFile();
            String bakname = origFile.getName()+"_bak";
            bakFile = new File(path, bakname);
            // The original is moved aside, so that it can be restored if writing the new version
            // throws.
            origFile.renameTo(bakFile);
            // write out the code
            PrintWriter pwr = createSourceWriter(className);
            // The UID line goes directly after the class's opening brace, before all other
            // members, for example `static final long serialVersionUID = 123L;`.
            pwr.write(beginning);
            pwr.println("");
            pwr.println(IDENTATION + serialverDecl +serialVerID+"L;");
            pwr.println("");
            //
            pwr.write(end);
            // The backup is deleted only after the new file has been written and closed.
            pwr.flush();
            pwr.close();
            //
            bakFile.delete();
            return true;
        }
        catch (Exception ex)
        {
            // Errors are logged and the original text is restored, so the caller still has the
            // version without a UID when svIDrequired is false.
            System.err.println("Warning: failed to compute SerialVerID for "+
                               className);
            System.err.println("Failure description: "+ex);
            ex.printStackTrace();
            System.err.println("Continuing..");
            // restore the backed up file
            if ( origFile != null && bakFile!=null )
                bakFile.renameTo(origFile);
            return false;
        }
    }

    // ------------------------------------------------------------------
    // String utilities
    //

    protected static String replace( String str, String replaced, String replacing )
    {
        // Replaces every non-overlapping occurrence, scanning left to right, and copies the text
        // between matches. For example, replace("a{x}b{x}", "{x}", "1") gives "a1b1".
        int prev = 0;
        int next = 0;
        StringBuffer sb = new StringBuffer();

        while ( (next = str.indexOf(replaced, prev)) > -1 )
        {
            sb.append(str.substring(prev, next)).append(replacing);
            prev = next + replaced.length();
        }
        sb.append(str.substring(prev));
        return sb.toString();
    }

    /**
     * Order matters: backslash-n is handled before the double backslash. For `-msgdel` typed as
     * `,\\\n`, the final backslash-n becomes the line separator first, then the pair of
     * backslashes collapses to one, giving a comma, a backslash and a newline.
     */
    protected static String replaceEscapes( String str )
    {
        String s = str;
        s = replace(s, "\\n", System.getProperty("line.separator"));
        s = replace(s, "\\t", "\t");
        s = replace(s, "\\\\", "\\");
        return s;
    }

}
