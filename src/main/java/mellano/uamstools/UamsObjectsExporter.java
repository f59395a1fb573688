package mellano.uamstools;

import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.tools.UamsExportService;
import mellano.uamsimpl.shared.obj.generator.ExportUtils;
import mellano.uamsimpl.shared.utils.UamsConfigProperitesImpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * This tool is for exporting UAMS property objects into xml files
 * <p/>
 */
public class UamsObjectsExporter {
    /**
     * UamsObjectsExporter default property file name
     */
    public static final String PROPERTY_FILE_NAME = "uams.properties";

    /**
     * Main method to run the UAMS Objects Exporter .
     *
     * @param args
     */
    public static void main(String args[]) {
        // Any exception, such as an unreadable properties file or a bad number, is printed and
        // ends with exit code 1. Every other path exits 0.
        try {
            // load the file properties and put them into the UamsProperties implementation (UamsConfigProperties)
            String uamsHomeDirectory = System.getProperty("mellano.system.home");
            // The mellano.system.home property must be set, or endsWith throws and the run exits 1.
            // A slash is added when missing, so "home" gives "home/uams.properties".
            if (!uamsHomeDirectory.endsWith("/")){
                uamsHomeDirectory =uamsHomeDirectory+"/";
            }
            String exportPropertiesFileName = uamsHomeDirectory + PROPERTY_FILE_NAME ;
            File propertiesFile = new File(exportPropertiesFileName);
            // When that file is absent, uams.properties is read from the working directory
            // instead.
            if (!propertiesFile.exists()){
                exportPropertiesFileName = PROPERTY_FILE_NAME;
            } 
            Properties properties = new Properties();
            FileInputStream in = new FileInputStream(exportPropertiesFileName);
            properties.load(in);
            in.close();
            UamsProperties up = new UamsProperties();
            up.putAll(properties);
            // Constructed only for its effect with the loaded properties; the instance is not
            // kept.
            new UamsConfigProperitesImpl(up);

            // create an instance from the input data
            ExportUtils.ExportInput exportInput = new ExportUtils.ExportInput();
            exportInput.setExportFilesLocation(ExportUtils.getSystemProperty("export.file.location"));
            exportInput.setExportProperties(ExportUtils.getSystemProperty("export.props.file.location"));
            String tmp = "";
            // get the start and end object numbers from the input parameters
            tmp = ExportUtils.getSystemProperty("export.start.object.number");
            // An empty value leaves the ExportInput default in place; a non-numeric value throws
            // NumberFormatException and the run exits 1.
            if (!"".equals(tmp)) {
                exportInput.setStartObjectNumber(new Long(tmp));
            }
            tmp = ExportUtils.getSystemProperty("export.end.object.number");
            if (!"".equals(tmp)) {
                exportInput.setEndObjectNumber(new Long(tmp));
            }

            // get the number of objects allowed in one file and the number of files in one directory limitations from the
            // input parameters
            tmp = ExportUtils.getSystemProperty("export.number.objects.in.file");
            if (!"".equals(tmp)) {
                exportInput.setNumberObjectsInFile(new Integer(tmp));
            }

            tmp = ExportUtils.getSystemProperty("export.number.files.in.directory");
            if (!"".equals(tmp)) {
                exportInput.setNumberFilesInOneDirectory(new Integer(tmp));
            }

            // create an instance of the UamsExportService
            UamsExportService export = (UamsExportService) UamsSystem.getService(null, "UamsExportService");
            // call it for exporting the objects. The ret value will indicate if everything done OK.
            int ret = export.exportObjects(null, exportInput);
            // Only codes 0 and 8 print a message. Any other code prints nothing, and the exit code
            // is 0 in every case.
            switch (ret) {
                case 0:
                    System.out.println("Export finished successfuly.");
                    break;
                case 8:
                    System.out.println("Export finished with errors. Please see the export log file for more information.");
                    break;
            }
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
