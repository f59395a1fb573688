/*
 * Holds the settings for an export run: the names of the system properties that configure it, a
 * reader for those properties, a descriptor of one kind of object to export, and a holder for a
 * run's location, batch sizes and object number range. getSystemProperty returns a trimmed value,
 * or an empty string when the property is unset. ExportObject normalises its table and column
 * names to upper case when constructed and builds its XML handler by reflection. ExportInput is a
 * plain value holder whose two string setters trim.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.obj.xml.Object2XmlHandler;

public class ExportUtils {

    public static final String SYSTEM_PROPS_FILE_LOCATION = "export.props.file.location";
    public static final String SYSTEM_NUMBER_FILES_IN_ONE_DIRECTORY = "export.number.files.in.directory";
    public static final String SYSTEM_EXPORT_FILE_LOCATION = "export.file.location";
    public static final String SYSTEM_NUMBER_OBJECTS_IN_FILE = "export.number.objects.in.file";
    public static final String SYSTEM_START_OBJECT_NUMBER = "export.start.object.number";
    public static final String SYSTEM_END_OBJECT_NUMBER = "export.end.object.number";

    /**
     * Returns the named system property without surrounding whitespace; an unset property gives an
     * empty string, so the result is never null.
     */
    public static String getSystemProperty(String prpName) {
        String property = System.getProperty(prpName);
        if (property == null) {
            property = "";
        }
        return property.trim();
    }

    /**
     * Describes one kind of object to export: its class name, the table and order column it is
     * read from, a short name, the column holding its data and the handler that turns it to XML.
     * Setters store values as given, without the trimming and upper-casing the constructor
     * applies.
     */
    public static class ExportObject {
        private String objClass;
        private String objTable;
        private String objOrderField;
        private String objShortName;
        private Object2XmlHandler objXmlHandler;
        private String objBlobField;

        public String getObjClass() {
            return objClass;
        }

        public void setObjClass(String objClass) {
            this.objClass = objClass;
        }

        public String getObjTable() {
            return objTable;
        }

        public void setObjTable(String objTable) {
            this.objTable = objTable;
        }

        public String getObjOrderField() {
            return objOrderField;
        }

        public void setObjOrderField(String objOrderField) {
            this.objOrderField = objOrderField;
        }

        /**
         * Package-private, like getObjBlobField, so only classes in this package can read it.
         */
        String getObjShortName() {
            return objShortName;
        }

        public void setObjShortName(String objShortName) {
            this.objShortName = objShortName;
        }

        public Object2XmlHandler getObjXmlHandler() {
            return objXmlHandler;
        }

        public void setObjXmlHandler(Object2XmlHandler objXmlHandler) {
            this.objXmlHandler = objXmlHandler;
        }

        String getObjBlobField() {
            return objBlobField;
        }

        public void setObjBlobField(String objBlobField) {
            this.objBlobField = objBlobField;
        }

        /**
         * Every string argument must be non-null, since each is trimmed. Table, order field, short
         * name and blob field are also upper-cased, so " orders " becomes "ORDERS", while the
         * class name keeps its case. The handler is created before the blob field is set, so a bad
         * handler class aborts construction.
         */
        public ExportObject(String argClass, String argTable, String argOrderField,
                            String argShortObjName, String objXmlHandlerClass, String argBlobField) throws UamsOperationException {
            this.objClass = argClass.trim();
            this.objTable = argTable.trim().toUpperCase();
            this.objOrderField = argOrderField.trim().toUpperCase();
            this.objShortName = argShortObjName.trim().toUpperCase();
            this.objXmlHandler = initObjXmlHandler(objXmlHandlerClass);
            this.objBlobField = argBlobField.trim().toUpperCase();
        }

        /**
         * Loads the trimmed class name and creates an instance through the no-argument
         * constructor. Any failure, including a class that is not an Object2XmlHandler, is
         * rethrown as a UamsConfigurationException whose message carries the class name and the
         * cause.
         */
        private Object2XmlHandler initObjXmlHandler(String objXmlHandlerClass) throws UamsConfigurationException {
            Object2XmlHandler localObjXmlHandler = null;
            try {
                localObjXmlHandler = (Object2XmlHandler) Class.forName(objXmlHandlerClass.trim()).newInstance();
            } catch (Exception e) {
                throw new UamsConfigurationException(objXmlHandlerClass + " creation error. Check if the handler is defined in uams.properties file." + e);
            }
            return localObjXmlHandler;
        }
    }

    /**
     * Parameters of one export run. Numeric fields start at 0 and are stored as given, with no
     * range check here.
     */
    public static class ExportInput {
        private String exportFilesLocation;
        private String exportProperties;
        private int numberObjectsInFile;
        private int numberFilesInOneDirectory;
        private long startObjectNumber;
        private long endObjectNumber;

        public String getExportFilesLocation() {
            return exportFilesLocation;
        }

        /**
         * Trims the value, so a null argument throws NullPointerException; setExportProperties
         * behaves the same way.
         */
        public void setExportFilesLocation(String exportFilesLocation) {
            this.exportFilesLocation = exportFilesLocation.trim();
        }

        public String getExportProperties() {
            return exportProperties;
        }

        public void setExportProperties(String exportProperties) {
            this.exportProperties = exportProperties.trim();
        }

        public int getNumberObjectsInFile() {
            return numberObjectsInFile;
        }

        public void setNumberObjectsInFile(int numberObjectsInFile) {
            this.numberObjectsInFile = numberObjectsInFile;
        }

        public int getNumberFilesInOneDirectory() {
            return numberFilesInOneDirectory;
        }

        public void setNumberFilesInOneDirectory(int numberFilesInOneDirectory) {
            this.numberFilesInOneDirectory = numberFilesInOneDirectory;
        }

        public long getStartObjectNumber() {
            return startObjectNumber;
        }

        public void setStartObjectNumber(long startObjectNumber) {
            this.startObjectNumber = startObjectNumber;
        }

        public long getEndObjectNumber() {
            return endObjectNumber;
        }

        public void setEndObjectNumber(long endObjectNumber) {
            this.endObjectNumber = endObjectNumber;
        }
    }
}
