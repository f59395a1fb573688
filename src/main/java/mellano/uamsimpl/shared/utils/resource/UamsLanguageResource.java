package mellano.uamsimpl.shared.utils.resource;

import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/***
 * This class reads all languages resources from xml formatted
 * files at initialization stage.
 * The files names are identified by convention where the LANG_COUNTRY
 * combination of even one language is sufficient to determine a valid file name.
 *
 * The file naming should take the following naming convention: <filename>_LANG_COUNTRY.xml
 *
 * The application which is required to localized content should pass in the
 * corresponding country,language among others. The resources are looked up
 * as illustrated in detail as follows.
 * The filename provided is LanguageResource, with the following arguments: ("uk","uk")
 *
 * This is the code sequence. As soon as one of the files is found, it is loaded and lookup is exit
 * 1. resource/mellano/uams/LanguageResource_uk_uk.xml
 * 2. resource/mellano/uams/LanguageResource_uk.xml
 * 3. resource/mellano/uams/LanguageResource.xml
 */
public class UamsLanguageResource
{

	/**********************************************
	 *
	 * Class Attributes
	 *
	 **********************************************/

	private static Hashtable cache;

	private final static String XML_SUFFIX = ".xml";
	private final static String RES_NAME
		= "resource/mellano/uams/LanguageResource";
	private final static String MESSAGE_NODE = "message";
	private final static String VALUE_NODE = "value";
	private final static String ID_ATTRIBUTE = "id";
	private final static String DEFAULT = "default";

	private static String defLanguage = null;
	private static String defCountry = null;
	private static String custResName = null;

	private static String localeLanguage = null;
	private static String localeCountry = null;

	/**
	 * init
	 * @param countriesArray String[]
	 * @param languagesArray String[]
	 * @param defCountryParam String - country for default language
	 * @param defLanguageParam String - default language string
	 * @throws UamsOperationException
	 */
	public static void init(String[] countriesArray, String[] languagesArray,
		String defCountryParam, String defLanguageParam, String custResNameParam,
		String locLanguage, String locCountry)
		throws UamsOperationException
	{
		// We treat null as a null/empty String...
		cache = new Hashtable();
		// Nulls become "" because the values are later concatenated into cache keys and compared
		// with equals. Each call replaces the whole cache.
		if (defLanguageParam == null)
		{
			defLanguage = "";
		}
		else
		{
			defLanguage = defLanguageParam;
		}
		if (defCountryParam == null)
		{
			defCountry = "";
		}
		else
		{
			defCountry = defCountryParam;
		}
		// Now if someone already set the locale language/country for us...
		if (locLanguage == null)
		{
			localeLanguage = "";
		}
		else
		{
			localeLanguage = locLanguage;
		}
		if (locCountry == null)
		{
			localeCountry = "";
		}
		else
		{
			localeCountry = locCountry;
		}
		custResName = custResNameParam;
		// Language at position [i] matches the country at position [i]
		if (languagesArray != null)
		{
			// countriesArray must be at least as long as languagesArray. Null entries are replaced
			// with "" in the caller's arrays.
			for (int i = 0; i < languagesArray.length; i++)
			{
				if (languagesArray[i] == null)
				{
					languagesArray[i] = "";
				}
				if (countriesArray[i] == null)
				{
					countriesArray[i] = "";
				}
				loadLanguage(languagesArray[i], countriesArray[i]);
			}
		}
		// We want to insure that we have the default language and default country.
		// If not included in above, we ensure it here.
		if (cache.get(defLanguage + defCountry) == null)
		{
			loadLanguage(defLanguage, defCountry);
		}
		// We just load the language and country that is defined as their default constant;
		// if that group of messages existed, as either all or an overlay, we included them.
		// If they did not, or exist as a subset, we follow suit.
		loadDefault();
	}

	/**
	 * loadLanguage
	 * @param language String that indicats the language
	 * @param country String that indicats the country
	 */
	private static void loadLanguage(String language, String country)
		throws UamsOperationException
	{
		// These checks only log warnings, and the language is loaded anyway.
		if (!isValidLocale(language, country))
		{
			DebugLog.log(UamsLog.S_UAMS_WARNING,
				UamsLog.F_UAMS_TOOLS,
				"WARNING! Language '" + language + "' and country '" 
				+ country + "' combination does not match any valid locale.");
		}
		if (!language.equals(language.toLowerCase()))
		{
			DebugLog.log(UamsLog.S_UAMS_WARNING,
				UamsLog.F_UAMS_TOOLS,
				"WARNING! Language '" + language + "' is not in lower case.");
		}
		if (!country.equals(country.toUpperCase()))
		{
			DebugLog.log(UamsLog.S_UAMS_WARNING,
				UamsLog.F_UAMS_TOOLS,
				"WARNING! Country '" + country + "' is not in upper case.");
		}
		// The base resource is read first and the custom resource into the same table, so a custom
		// id overrides a base id with the same name.
		Hashtable langTable = new Hashtable();
		readXmlToTable(getInputStream(RES_NAME, language, country,
			true), langTable);
		readXmlToTable(getInputStream(custResName, language, country,
			false), langTable);
		// The key is language plus country, e.g. "en" and "US" give "enUS", and "en" with an empty
		// country gives "en".
		cache.put(language + country, langTable);
	}

	/**
	 * Loads the default language and country under the "default" key.
	 */
	private static void loadDefault()
		throws UamsOperationException
	{
		Hashtable langTable = new Hashtable();
		readXmlToTable(getInputStream(RES_NAME, defLanguage, defCountry,
			true), langTable);
		readXmlToTable(getInputStream(custResName, defLanguage, defCountry,
			false), langTable);
		cache.put(DEFAULT, langTable);
	}

	/**
	 * getInputStream
	 * @param resName String
	 * @param language String
	 * @param country String
	 * @return InputStream
	 */
	private static InputStream getInputStream(String resName, String language,
		String country, boolean debug)
	{
		InputStream is = null;
		// If the country is not relevant, use the language suffix on its own.
		// Otherwise, try language plus country first, then language only.
		if (country.equals("") && language.equals(""))
		{
			return ((UamsLanguageResource.class).getClassLoader().
				getResourceAsStream(resName + XML_SUFFIX));
		}
		else if (country.equals(""))
		{
			is = ((UamsLanguageResource.class).getClassLoader().
				getResourceAsStream(resName + "_" + language
					+ XML_SUFFIX));
			if (is != null)
			{
				return is;
			}
			DebugLog.log(UamsLog.S_UAMS_WARNING,
				UamsLog.F_UAMS_TOOLS,
				"WARNING! " + "Language Resource " + resName + "_" + language + XML_SUFFIX
				+ " was not found.");
			return (UamsLanguageResource.class.getClassLoader().
					getResourceAsStream(resName + XML_SUFFIX));
		}
		else
		{
			// try it the "natural" way first
			is = ((UamsLanguageResource.class).getClassLoader().
				getResourceAsStream(resName + "_" + language + "_"
					+ country + XML_SUFFIX));
			if (is != null)
			{
				return is;
			}
			// fall back on "country neutral: still language specific
			is = ((UamsLanguageResource.class).getClassLoader().
				getResourceAsStream(resName + "_" + language + XML_SUFFIX));
			if (is != null)
			{
				return is;
			} else
			{
				DebugLog.log(UamsLog.S_UAMS_WARNING,
				UamsLog.F_UAMS_TOOLS,
				"WARNING! " + "Language Resource " + resName + "_" + language + XML_SUFFIX
				+ " was not found.");
				return (UamsLanguageResource.class.getClassLoader().
					getResourceAsStream(resName + XML_SUFFIX));
			}
		}
	}

	/**
	 * Reads an XML file's data into a Hashtable.
	 * Each 'message' tag is made up of an 'id' attribute and the 'value' node child.
	 * Therefore, in each 'message', we add the Hashtable an entry key/value pair.
	 * @param is InputStream - the provided XML file
	 * @param langTable Hashtable
	 */
	private static void readXmlToTable(InputStream is, Hashtable langTable)
		throws UamsOperationException
	{
		// A resource that was not found leaves the table unchanged.
		if (is == null)
		{
			return;
		}
		try {
			Document document = XmlToDomParser.parse(is, false);
			// Below, we create a Hashtable out of the messages
			NodeList msg = document.getElementsByTagName(MESSAGE_NODE);
			for (int i=0; i< msg.getLength(); i++)
			{
				NamedNodeMap attributes = msg.item(i).getAttributes();
				NodeList txt = ((Element) msg.item(i))
					.getElementsByTagName(VALUE_NODE);
				// Only the first value element and its first child are used, and a later duplicate
				// id overwrites an earlier one. Only SAXException is converted; a message lacking
				// an id, value or text fails with a runtime exception.
				NodeList chl = txt.item(0).getChildNodes();
				langTable.put(
					attributes.getNamedItem(ID_ATTRIBUTE).getNodeValue(),
					chl.item(0).getNodeValue());
			}
		}
		catch (SAXException e)
		{
			throw new UamsOperationException(
				"UamsLanguageResource: SAX problem during XML parsing  "
				+ e.getMessage());
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				// nothing more to do once parsing has finished
			}
		}
	}

	/**
	 * Builds the Locale from the configured locale language and country.
	 * @return Locale
	 */
	public static java.util.Locale getLocale()
	{
		Locale locale = null;
		if (!isValidLocale(localeLanguage, localeCountry))
		{
			DebugLog.log("N/A", 
				"UamsLanguageResource",
				"getLocale",
				"WARNING! " + localeLanguage 
				+ " and " + localeCountry + " do not match any valid locale.");
		}
		
		// After init both fields are non-null, so the first branch is taken. Locale.getDefault is
		// reached only when language is null, i.e. before init.
		if (localeLanguage != null && localeCountry != null)
		{
			locale = new java.util.Locale(localeLanguage, localeCountry);
		}
		else if (localeLanguage != null)
		{
			locale = new java.util.Locale(localeLanguage, "");
		}
		else
		{
			locale = java.util.Locale.getDefault();
		}
		return locale;
	}

	/**
	 * isValidLocale
	 * @param language
	 * @param country
	 * @return boolean
	 */
	public static boolean isValidLocale(
		String language, String country)
	{
		if (language == null) language="";
		if (country == null) country="";
		if (language.trim().equals("") && country.trim().equals("")) return true;
		Locale locale = new Locale(language, country);
		Locale[] availableLocales = Locale.getAvailableLocales();
		for (int i=0; i < availableLocales.length;i++)
		{
			if (availableLocales[i].equals(locale))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * getString
	 * @param key String to lookup in property file
	 * @param loc Locale based on region or country
	 * @return String
	 */
	public static String getString(String key, Locale loc)
	{
		// Returns null before init has built the cache.
		if (key == null || cache == null)
		{
			return null;
		}
		Hashtable langTable = null;
		if (loc == null)
		{
			langTable = (Hashtable) cache.get(DEFAULT);
		}
		else
		{
			// Same key scheme as loadLanguage, e.g. Locale("en","US") looks up "enUS".
			langTable = (Hashtable) cache.get(loc.getLanguage()
				+ loc.getCountry());
		}
		if (langTable == null)
		{
			// Falls back to a table loaded under the language alone, with an empty country.
			langTable = (Hashtable) cache.get(loc.getLanguage());
		}
		if (langTable == null)
		{
			langTable = (Hashtable) cache.get(DEFAULT);
		}
		if (langTable == null)
		{
			return null;
		}
		String msg = (String) langTable.get(key);
		if (msg == null)
		{
			// A key missing from the locale table is looked up in the "default" table, which init
			// always creates.
			msg = (String) ((Hashtable) cache.get(DEFAULT)).get(key);
		}
		return msg;
	}

	/**
	 * getString with the default language and country
	 * @param key String to lookup in property file
	 * @return String
	 */
	public static String getString(String key)
	{
		// Looks up the key using the default language and country given to init.
		if (cache == null || defLanguage == null)
		{
			return null;
		}
		Locale loc = new Locale(defLanguage, defCountry);
		return getString(key, loc);
	}
}
