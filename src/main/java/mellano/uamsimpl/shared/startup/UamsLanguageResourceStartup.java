package mellano.uamsimpl.shared.startup;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import java.util.StringTokenizer;

/**
 * Impl class that initializes Uams Language Resource file
 * <br><b>Configuration:</b>
 * <br><br>   objects.<i>EJB-Name</i>-ejb
 * <br><br>   startup.callbacks=mellano.uamsimpl.shared.startup.UamsLanguageResourceStartup
 * <br><br>   mellano.uamsimpl.shared.startup.UamsLanguageResourceStartup.languages.list=eng:US;fra:mon
 * <br><br>   mellano.uamsimpl.shared.startup.UamsLanguageResourceStartup.default.language=[language from languages list]:US
 * <br><br>   mellano.uamsimpl.shared.startup.UamsLanguageResourceStartup.custom.lang.resourse=[absolute path or relative]
 * <br><br>   mellano.uamsimpl.shared.startup.UamsLanguageResourceStartup.locale.language.country=eng:US
 * (language and country parameters are used for reaching values from server's LanguageResource xml file)
 */

public class UamsLanguageResourceStartup implements UamsStartupCallback
{
	private static final String PN_LANGUAGES 		= "languages.list";
	private static final String PN_DEFAULT_LANGUAGE = "default.language";
	private static final String PN_CUSTOM_XML_LOCATION = "custom.lang.resourse";
	private static final String PN_LOCALE_LANGUAGE_COUNTRY = "locale.language.country";
	private static final String DELIMITER 			= ":";
	private static final String CUST_RES_NAME 		= "resource/mellano/uams/LanguageResourceCustomized";
    /**
     * These fields are static, so a value not configured on a later call keeps what an earlier
     * call set.
     */
    private static String defLanguage = null;
    private static String defCountry = null;
    private static String custResName = null;
    private static String localeLanguage = null;
    private static String localeCountry = null;

    /**
     * Reads the languages list (language:country pairs, e.g. eng:US), the locale
     * and the default language, and initializes UamsLanguageResource with them.
     * @exception UamsOperationException Description of the Exception
     */    
	
	public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props) throws UamsOperationException, UamsSecurityException
	{
		  custResName = props.getString(PN_CUSTOM_XML_LOCATION, CUST_RES_NAME);
		  String[] languages =props.getStringArray(PN_LANGUAGES, null);
		  String[] languagesArray = null;
		  String[] countriesArray = null;   
		  // With no list, both arrays stay null and are passed on as null.
		  if ((languages != null) && (languages.length != 0))
		  {
		  // These are parallel arrays, and index i of both comes from the same entry. "eng:US"
		  // gives "eng" and "US", while "fra" gives "fra" and a null country.
		  languagesArray = new String[languages.length];
		  countriesArray = new String[languages.length];
		  for (int i=0; i<languages.length; i++)
	      {
		        StringTokenizer st = new StringTokenizer(languages[i], DELIMITER);
		        languagesArray[i] = st.nextToken().trim();
		        if (st.hasMoreElements())
		           countriesArray[i] = st.nextToken().trim();
	      	 } // for
		  } // if

	      String localLanguageCountry = props.getString(PN_LOCALE_LANGUAGE_COUNTRY, null);
	      if (localLanguageCountry != null)
	      {
		     // Only the first two colon-separated parts are used. An empty value fails with
		     // NoSuchElementException from nextToken.
		     StringTokenizer st = new StringTokenizer(localLanguageCountry, DELIMITER);
		     localeLanguage = st.nextToken().trim();
		     if (st.hasMoreTokens())
		       localeCountry = st.nextToken().trim();	   	
	      } // if

	      String defaultLanguageData = props.getString(PN_DEFAULT_LANGUAGE, null);
		  if (defaultLanguageData != null)
		  {
			  StringTokenizer st = new StringTokenizer(defaultLanguageData, DELIMITER);
			  defLanguage = st.nextToken().trim();
			  if (st.hasMoreTokens())
			  defCountry = st.nextToken().trim();
		  }// if
		  
		// Countries come before languages here, which is the reverse of the order in each
		// configured pair.
		UamsLanguageResource.init(countriesArray, languagesArray, defCountry, defLanguage,  custResName,
			                              localeLanguage, localeCountry);
	}

} // class
