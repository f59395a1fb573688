/*
 * Writes log events as XML records into a chain of size-limited, numbered files in a configured
 * directory and exposes the writer as a log service. init resolves the settings, writes an XML
 * wrapper and an XSL stylesheet beside the logs, opens the first numbered file with room left and
 * creates the service. reportEvent then turns each event into a uams_log_event element and appends
 * it, moving to the next numbered file when the limit would be passed. The writer, file index and
 * size count belong to the outer module, and the inner service updates them under its own lock.
 */
package mellano.uamsimpl.server.log.file.xml;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogEventInfo;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class XmlLogModule extends UamsAbstractModule {
	
	public static final String PN_LOG_DIR_NAME			= "dir.name";
	public static final String PN_LOG_FILE_NAME			= "file.name";
	public static final String DEFAULT_LOG_FILE_NAME	= "uams_dbg";                             
	public static final String PN_LOG_FILE_EXT			= "file.extension";
	public static final String DEFAULT_LOG_FILE_EXT		= "log";
	public static final String PN_LOG_FILE_MAX_SIZE		= "file.maxSize";
	public static final int DEFAULT_LOG_FILE_MAX_SIZE	= 2048;
	public static final String PN_DATE_FORMAT_PATTERN		= "date.format.pattern";
	public static final String DEFAULT_DATE_FORMAT_PATTERN	= "yyyy.MM.dd 'at' HH:mm:ss z";
	public static final String PN_DEBUG_MODE			    = "debug.mode";
	public static final boolean DEFAULT_DEBUG_MODE   		= true;
	

	/**
	 * Caps the indexes openLogFile tries, so with the defaults the files run from uams_dbg0.log to
	 * uams_dbg9999.log at most.
	 */
	public static final int  MAX_OPEN_TRY               = 10000;

    protected String m_fileName		= null;        
    protected String m_dirName		= null;        
    protected long   m_maxSize		= DEFAULT_LOG_FILE_MAX_SIZE;
    protected String m_extension	= null;       
    protected SimpleDateFormat m_dateFormat	= null;
    protected boolean m_debugMode   = DEFAULT_DEBUG_MODE; 
    
    private int      m_index     = 0;		
    /**
     * Byte length of the file when opened, plus the characters and line separator of each record
     * written since.
     */
    private long     m_currentSize = 0;    
	private BufferedWriter  m_outStream = null;


	protected UamsService service = null;
	

	@Override
	public UamsModuleDescriptor introduce() {
		return null;
	}

	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		
		// The directory defaults to the mellano.security.home system property, or to
		// mellano.system.home when that is unset or blank; the dir.name property overrides both.
		String uams_home = System.getProperty("mellano.security.home");

		if (uams_home == null || uams_home.trim().equals("")) {
			uams_home = System.getProperty("mellano.system.home");
		}
		
		this.m_dirName = props.getString(PN_LOG_DIR_NAME, uams_home);
		if (this.m_dirName == null) {
			throw new UamsConfigurationException("No log directory is configured.");
		}
		File dir = new File(m_dirName);
		if (!dir.isDirectory()) {
			throw new UamsConfigurationException("The configured path " + this.m_dirName + " is not a valid directory.");
		}
		
        this.m_fileName = props.getString(PN_LOG_FILE_NAME, DEFAULT_LOG_FILE_NAME);
        this.m_extension = props.getString(PN_LOG_FILE_EXT, DEFAULT_LOG_FILE_EXT);
        // The limit is configured in kilobytes, so the default 2048 gives 2048 * 1024 = 2,097,152.
        this.m_maxSize = (1024L * props.getInt(PN_LOG_FILE_MAX_SIZE, DEFAULT_LOG_FILE_MAX_SIZE));
        String datePattern = props.getString(PN_DATE_FORMAT_PATTERN, DEFAULT_DATE_FORMAT_PATTERN);
        // SimpleDateFormat is not thread-safe, so getFormattedDate locks on this instance; an
        // invalid pattern throws IllegalArgumentException here.
        this.m_dateFormat = new SimpleDateFormat(datePattern);
        this.m_debugMode = props.getBoolean(PN_DEBUG_MODE, DEFAULT_DEBUG_MODE);

        //Generate xml wrapper and xsl stylesheet.
        File file = null;
		FileWriter writer = null;
		try {
			// Both files are overwritten on every init, and the wrapper links to m_fileName.xsl,
			// which is the file written next.
			file = new File(m_dirName, m_fileName.concat(".xml"));
			writer = new FileWriter(file, false);
			writer.write(XmlLogHelper.getXmlWrapping(m_fileName));
			writer.flush();
			writer.close();

			file = new File(m_dirName, m_fileName.concat(".xsl"));
			writer = new FileWriter(file, false);
			writer.write(XmlLogHelper.getXslt(null, null));
			writer.flush();
			writer.close();

		} catch (IOException e) {
			throw new UamsConfigurationException("The configured path " + this.m_dirName + " is read only. Please configure another log directory.");
		}

        // The log file is opened before the service is created, because reportEvent writes to
        // m_outStream without checking it.
        openLogFile();
		
        this.service = createService();
        
	}
	
	@Override
	public void terminate() throws UamsOperationException {
		closeLogFile();
		service = null;
	}

	@Override
	public UamsService getService() {
		return this.service;
	}
	
	@Override
	protected UamsService createService() {
		return new XmlLogService();
	}


	/**
	 * Scans indexes from m_index upward for a file named name + index + '.' + extension. A missing
	 * file is created; an empty file is opened for overwrite with size 0; a file shorter than
	 * m_maxSize is opened for append, with its length as the current size; a full file moves the
	 * scan on. For example, with the defaults and uams_dbg0.log at 3,000,000 bytes, index 0 is
	 * skipped and uams_dbg1.log is used. A file without write permission ends the scan with an
	 * exception instead of being skipped.
	 */
	protected void openLogFile() throws UamsOperationException {
	
		File   file = null;
		String fullName = null;
		long fileLen;

		while (m_index < MAX_OPEN_TRY) {
			try {
				fullName = m_fileName + m_index + '.' + m_extension;
				file = new File(m_dirName, fullName);
				if (!file.exists()) {
					file.createNewFile();
				}

				if (!file.canWrite()) {
					throw new UamsOperationException("<<< UAMS >>> Access denined: no write permission for " + file.getPath() + " file.");
				}

				if ((fileLen = file.length()) == 0L) {
					// Rewrite file.
					m_outStream = new BufferedWriter(new FileWriter(file, false));
					m_currentSize = 0L;
					return;

				} else if (fileLen < m_maxSize) {
					// Append existent file.
					m_outStream = new BufferedWriter(new FileWriter(file, true));
					m_currentSize = fileLen;
					return;
				}

			} catch (IOException e) {
				throw new UamsOperationException(UamsException.getNestedMessage(e));
			}

			// File length is bigger than allowed.
			// Look for next one.
			m_index ++;
		}

		m_outStream = null;
		throw new UamsOperationException("Maximum number of open log files is reached");
	}


	/**
	 * Flushes, closes and clears the writer, so a second call does nothing.
	 */
	protected void closeLogFile() throws UamsOperationException {
		try {
			if (m_outStream != null) {
				m_outStream.flush();
				m_outStream.close();
				m_outStream = null;
			}
		} catch (IOException e) {
			throw new UamsOperationException(UamsException.getNestedMessage(e));
		}

	}


	/**
	 * The format is shared by all callers and keeps mutable state while formatting, so each use is
	 * serialized on it.
	 */
	protected String getFormattedDate(long timestamp) {
		Date d = new Date(timestamp);
		synchronized (this.m_dateFormat) {
			return this.m_dateFormat.format(d);
		}
	}
	
/******************************Log service inner class********************************/	
	protected class XmlLogService implements UamsLogService, UamsService {

		@Override
		public void reportEvent(UamsLogEvent event) throws UamsIllegalArgumentException, UamsOperationException {
			// The record is built before the lock is taken, so only the size check and the write
			// are serialized. A null field comes back null from escapeXml and is appended as the
			// text "null".
			StringBuffer sb = new StringBuffer();
			
			// <uams_log_event>
			sb.append("<uams_log_event>").append("\n");
		
			// Get event time stamp
			long timestamp = event.getTimestamp();

			// Set event date
			sb.append("\t<date>").append(getFormattedDate(timestamp)).append("</date>").append("\n");

			// Set event time stamp
			sb.append("\t<timestamp>").append(timestamp).append("</timestamp>").append("\n");

			// Set event bundle name
			sb.append("\t<event_bundle>").append(escapeXml(event.getSourceName())).append("</event_bundle>").append("\n");

			// Set event id
			sb.append("\t<event_id>").append(event.getEventID()).append("</event_id>").append("\n");
			
			// Severity
			int severity = event.getSeverity();
			// Zero-pads to four digits to match the stylesheet's severity tests: 8 becomes "0008"
			// and 16 becomes "0016", while 1000 and above stay unchanged.
			String severity_str = Integer.toString(severity);
			if (severity < 1000) 
				severity_str = "0".concat(severity_str);
			if (severity < 100)
				severity_str = "0".concat(severity_str);
			if (severity < 10)
				severity_str = "0".concat(severity_str);
			sb.append("\t<severity>").append(severity_str).append("</severity>").append("\n");
			
			// Facility
			int facility = event.getFacility();
			// Same padding as severity: 3 becomes "0003".
			String facility_str = Integer.toString(facility);
			if (facility < 1000)
				facility_str = "0".concat(facility_str);
			if (facility < 100)
				facility_str = "0".concat(facility_str);
			if (facility < 10)
				facility_str = "0".concat(facility_str);
			sb.append("\t<facility>").append(facility_str).append("</facility>").append("\n");
			
			// Process
			sb.append("\t<process>").append(escapeXml(event.getProcess())).append("</process>").append("\n");
			
			// System
			sb.append("\t<system>").append(escapeXml(event.getSystem())).append("</system>").append("\n");
			
			// Host
			sb.append("\t<host>").append(escapeXml(event.getHost())).append("</host>").append("\n");

			// Set session id
			sb.append("\t<session_id>").append(escapeXml(event.getSessionID())).append("</session_id>").append("\n");

			// User
			sb.append("\t<principal>").append(escapeXml(event.getUser())).append("</principal>").append("\n");
			
			// <attributes>
			setEventAttributes(sb, event); 
			
			// </uams_log_event>
			sb.append("</uams_log_event>").append("\n");
			
			// Write log record into file
			synchronized(this) {
                // The lock is this service instance, which guards the module's writer and size
                // counter for every caller of this service.
                try {
				    String rec = sb.toString();
				    // Counts characters plus the line separator that newLine writes: a
				    // 300-character record with "\n" adds 301.
				    int length = rec.length() + System.getProperty("line.separator").length();
				    // Check whether bounds of maximum size are exceeded
				    if (m_currentSize + length > m_maxSize) {
					    // Pad current log file up to maximum size and close it
					    for (long i = m_currentSize; i < m_maxSize; i++)
						    m_outStream.write((int)' ');				
					    // The spaces written above fill the file to at least m_maxSize.
					    // openLogFile resumes at the same m_index, finds that file full and moves
					    // to the next index instead of reopening it.
					    closeLogFile();
					    // Open next log file 
					    openLogFile();
				    }

				    // Store record into file
				    m_outStream.write(rec);
				    m_outStream.newLine();
				    m_outStream.flush();
				    m_currentSize += length;
                } catch (Exception ex) {
                    // I/O errors and failed rotations both surface here, and m_currentSize is not
                    // advanced for the failed record.
                    throw new UamsOperationException(UamsException.getNestedMessage("Write log record error", ex));
                }
			}
		}
		
		/**
		 * Writes an attributes element with one child per id in the event's attribute mask,
		 * walking ids with nextAttrId from -1 until it returns -1. Object-typed ids are offered
		 * first to handleObjectAttribute, which may write several children instead. Otherwise the
		 * string value is escaped and each newline starts a new line element, so "a\nb" gives
		 * <line>a</line> then <line>b</line>.
		 */
		protected void setEventAttributes(StringBuffer sb, UamsLogEvent event) {
			int attrId;
			String attr_name;
			String value;
			boolean handled;
			
			UamsLogEventBundle bundle = event.getSource();
			UamsLogEventInfo info = bundle.getEventInfo(event.getEventID());
	
			sb.append("\t<attributes>\n");
			for(attrId = UamsLogEventBundle.nextAttrId(info.attrMask, -1); attrId != -1; attrId = UamsLogEventBundle.nextAttrId(info.attrMask, attrId)) {
				attr_name = bundle.getAttributeInfo(attrId).name; 
				
				// Object and object-array attribute types may hold object values
				if (bundle.getAttributeInfo(attrId).type == UamsLogEventBundle.ATTR_TYPE_OBJECT || bundle.getAttributeInfo(attrId).type == UamsLogEventBundle.ATTR_TYPE_OBJECT_ARRAY) {
					handled = handleObjectAttribute(sb, event, attrId);
					if (handled)
						continue;
				}
				
				sb.append("\t\t<attribute name=\""+escapeXml(attr_name)+"\">\n").append("\t\t\t<line>");
				
				try {
					value = bundle.getStringAttributeValue(event, attrId);
					if (value != null) {
						value = escapeXml(value);
						value = value.replaceAll("\n", "</line>\n\t\t\t<line>");
						sb.append(value);
					}
				}
				catch (UamsIllegalArgumentException e) {
					// The attribute is still closed, leaving one empty line element.
					e.printStackTrace();
				}
				sb.append("</line>\n").append("\t\t</attribute>\n");
			}
			sb.append("\t</attributes>\n");
		}
		
		/**
		 * Returns true when it has written the attribute itself, which happens only for a plain
		 * object attribute holding a Map; each entry then becomes its own attribute, named by the
		 * key's string form. An empty map returns true and writes nothing, so the attribute is
		 * left out. Object arrays, non-Map values and lookup failures return false, and the caller
		 * falls back to the string value.
		 */
		protected boolean handleObjectAttribute(StringBuffer sb, UamsLogEvent event, int attrId) {
			UamsLogEventBundle bundle = event.getSource();
			Object obj;
			String key;
			String val;
			
			if (bundle.getAttributeInfo(attrId).type == UamsLogEventBundle.ATTR_TYPE_OBJECT) {
				try {
					obj = event.getObject(attrId);

					if (!(obj instanceof Map))
						return false;
					
					Map map = (Map) obj;

					if (map.isEmpty()) 
						return true;
					
					Iterator iter = map.entrySet().iterator();
					
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						key = entry.getKey().toString();
						val = String.valueOf(entry.getValue());
						sb.append("\t\t<attribute name=\""+escapeXml(key)+"\">\n").append("\t\t\t<line>");
						val = escapeXml(val);
						val = val.replaceAll("\n", "</line>\n\t\t\t<line>");
						sb.append(val);
						sb.append("</line>\n").append("\t\t</attribute>\n");
					}
					return true;
				}
				catch (UamsIllegalArgumentException e) {
					return false;
				}
			}
			
			return false;
		}
		
		/**
		 * Replaces the five XML special characters with entities, so a<b & "c" becomes a&lt;b
		 * &amp; &quot;c&quot;. This lets the text sit in element content or inside the
		 * double-quoted name attribute.
		 */
		private String escapeXml(Object obj) {
			if (obj == null)
				return null;
			String s = obj.toString();
			StringBuilder out = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
					case '&': out.append("&amp;"); break;
					case '<': out.append("&lt;"); break;
					case '>': out.append("&gt;"); break;
					case '"': out.append("&quot;"); break;
					case '\'': out.append("&apos;"); break;
					default: out.append(c);
				}
			}
			return out.toString();
		}
		
	}
	
}
