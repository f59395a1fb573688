/*
 * Reads an input XML file and an environment template XML file into DOM documents, passes both to
 * EnvsXmlGenerator to build the generated environments document, then serializes that result to
 * the startup module's log writer and saves it to the output file. init drives the whole run: the
 * input DOM is built first, then the template DOM, and both must exist before generation starts. A
 * bad input file surfaces as a UamsException, while a bad template file ends the process. main
 * does nothing but construct ACMConfigEnvStartupModule.
 */
package mellano.uamsx.acm.tools.envgenerator;

import mellano.uams.UamsException;
import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class EnvXmlParser {

    private String dtd = "";

    private String m_inputFilePath = null;

    private String m_envTemplateFilePath = null;

    private String m_genEnvsFilePath = null;

    private Document m_inputDoc = null;

    private Document m_envTemplateDoc = null;

    private File m_inputFile = null;

    private File m_envTemplateFile = null;

    private File m_genEnvXmlFile = null;

    /**
     * Only File objects are built from the three paths here; nothing is read or checked until
     * init, so a wrong path shows up only when init runs.
     */
    EnvXmlParser(String inputFilePath, String envTemplateFilePath, String genratedEnvXmlFilePath) {
        this.m_inputFilePath = inputFilePath;
        this.m_inputFile = new File(m_inputFilePath);

        this.m_envTemplateFilePath = envTemplateFilePath;
        this.m_envTemplateFile = new File(m_envTemplateFilePath);

        this.m_genEnvsFilePath = genratedEnvXmlFilePath;
        this.m_genEnvXmlFile = new File(m_genEnvsFilePath);
    }

    /**
     * A SAXException is printed and swallowed, which leaves m_inputDoc null; the null check below
     * then turns any parse failure into a UamsException for init's caller.
     */
    private void createInputDOM() throws UamsException {
        try {
            m_inputDoc = XmlToDomParser.parse(m_inputFile, dtd, false);
            ACMConfigEnvStartupModule.writeLogMessage( "Document parsed.\n");
        }
        catch (SAXException sxe) {
            // Error generated during parsing
            System.out.println(sxe.getMessage());
        }

        if (m_inputDoc == null) {
            System.out.println("++++Parse failed");
            throw new UamsException("Input XML is invalid and cannot be parsed correctly. Creating abroted");
        }

    }

    /**
     * Mirrors createInputDOM, but a failed template parse ends the JVM with status 1 instead of
     * throwing, so init's caller never receives an exception for a bad template.
     */
    private void createEnvTemplateDOM() {
        try {
            m_envTemplateDoc = XmlToDomParser.parse(m_envTemplateFile, dtd, false);
            ACMConfigEnvStartupModule.writeLogMessage( "Document parsed.\n");
        }
        catch (SAXException sxe) {
            // Error generated during parsing
            System.out.println(sxe.getMessage());
        }

        if (m_envTemplateDoc == null) {
            System.out.println("++++Parse failed");
            System.exit(1);
        }
    }

    /**
     * newTransformer without a stylesheet gives an identity transform, so the document is written
     * unchanged to the shared log writer; transform errors are printed, not rethrown, so a logging
     * failure never stops generation.
     */
    public static void printXML(Document document) {
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();

            Transformer transformer = tFactory.newTransformer();

            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(ACMConfigEnvStartupModule.m_logWriter);

            transformer.transform(source, result);
        }
        catch (TransformerConfigurationException tce) {
            System.out.println("\n** Transformer Factory error");
            System.out.println("   " + tce.getMessage());
            
		    // When the configuration error wraps an underlying exception, that cause's stack trace
		    // is printed instead, because it points at the real failure.
		    Throwable x = tce;
		    
		    if (tce.getException() != null) {
		        x = tce.getException();
		    }
            x.printStackTrace();
        }
        catch (TransformerException te) {
            System.out.println("\n** Transformation error");
            System.out.println("   " + te.getMessage());
            
            Throwable x = te;
            
            if (te.getException() != null) {
                x = te.getException();
            }
            x.printStackTrace();
        }
    }

    /**
     * The order matters: both DOMs must be filled before generate reads them, and the result is
     * logged before it is written to m_genEnvXmlFile.
     */
    public Document init() throws UamsException, InterruptedException, IOException, TransformerException {
        createInputDOM();
        createEnvTemplateDOM();
	
        EnvsXmlGenerator eg = new EnvsXmlGenerator();
	
        Document env = eg.generate(m_inputDoc, m_envTemplateDoc);
	
        printXML(env);
	
        XmlToDomParser.writeDom(env, m_genEnvXmlFile);

        return env;
    }

    /**
     * The arguments are ignored; all work starts from the ACMConfigEnvStartupModule constructor.
     */
    public static void main(String[] argv) throws IOException, UamsException, InterruptedException, TransformerException {

        new ACMConfigEnvStartupModule();
    }
}
