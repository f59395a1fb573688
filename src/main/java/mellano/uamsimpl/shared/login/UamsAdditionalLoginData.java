package mellano.uamsimpl.shared.login;

import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;
import mellano.uamsx.external.login.AdditionalLoginData;
import mellano.uamsx.external.login.AdditionalLoginParameter;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Login prompt data: a message plus input parameters, with locale-based lookup. It is serialized
 * as code TC_OBJECT with the message and parameters, or as code TC_NULL when there are no parameters.
 */
public class UamsAdditionalLoginData implements LoginAdditionalData
{
	UamsAdditionalLoginParameter[] m_additionalParams = null;
	String m_message;
	String m_callbackName;
	
	public static final String ADDITIONALLOGINDATA_PREFIX = "ADDITIONALLOGINDATA.";	
	public static final String ADDITIONALPARAM_PREFIX = "PARAM.";
	public static final String SEPARATOR = ".";
	public static final String MESSAGE = "message";
	
	public UamsAdditionalLoginData()
	{
	}
	
	/**
	 * Joins the additional login data parameters with the call-back name.
	 */
	public UamsAdditionalLoginData(AdditionalLoginData data,String callbackName)
	{
		m_message = data.getMessage();
		m_additionalParams = new UamsAdditionalLoginParameter[data.getParameters().length];
		
		for (int i=0; i < data.getParameters().length; i++)
		{
			AdditionalLoginParameter parameter = data.getParameters()[i];
			// Each parameter's name is used as both its nameId and its display name.
			m_additionalParams[i] = new UamsAdditionalLoginParameter(parameter.getName(), parameter.getName(), parameter.getType(), parameter.getOptions());
		}
		
		m_callbackName = callbackName;
	}
	
	public UamsAdditionalLoginData(String message, UamsAdditionalLoginParameter[] additionalParams)
	{
		m_message = message;
		m_additionalParams = additionalParams;
		m_callbackName = null;
	}

	public String getMessage()
	{
		return m_message;
	}
	

    /**
     * Joins the additional login data keys with the call-back name.
     * 
     * @param locale - the Locale
     * @return String - The localized message according to the Locale supplied
     */
	public String getMessage(Locale locale)
	{
		// The lookup runs from most to least specific. For example, callback "otp" and message
		// "Enter code" try "ADDITIONALLOGINDATA.otp.Enter_code", then
		// "ADDITIONALLOGINDATA.otp.message", then "ADDITIONALLOGINDATA.message". If all of these
		// miss, m_message is returned unchanged.
		String key = ADDITIONALLOGINDATA_PREFIX+m_callbackName+SEPARATOR;
		// m_message must not be null here. Spaces become underscores so the message forms a single
		// key segment.
		String formattedMessage = m_message.replace(' ', '_');
		String localizedMessage = getLocalizedMessage(key, formattedMessage, locale);
		
		if (localizedMessage == null)
		{
			localizedMessage = getLocalizedMessage(key + MESSAGE,m_message, locale);
		}
		
		if (localizedMessage == null)
		{
			key = ADDITIONALLOGINDATA_PREFIX+MESSAGE;
			localizedMessage = getLocalizedMessage(key, m_message, locale);
		}
		
		return ((localizedMessage == null) ? m_message : localizedMessage);
	}
	

	public UamsAdditionalLoginParameter[] getParameters()
	{
		return m_additionalParams;
	}
	

    /**
     * Returns the AdditionalLoginParameters with names localized according
     * to the supplied Locale.
     *  
     * @param locale - the Locale
     * @return UamsAdditionalLoginParameter[] - The localized AdditionalLoginParameters according to the Locale 
     * supplied
     */
	public UamsAdditionalLoginParameter[] getParameters(Locale locale)
	{
        // m_additionalParams must not be null here; it is null after reading code TC_NULL.
        UamsAdditionalLoginParameter[] localizedParams = new UamsAdditionalLoginParameter[m_additionalParams.length];
        UamsAdditionalLoginParameter parameter;
        String name;
        String localizedName = "";
        String[] localizedOptions = null;
        String[] options;
        String prefix =  ADDITIONALLOGINDATA_PREFIX + ADDITIONALPARAM_PREFIX;

        for (int i = 0; i < m_additionalParams.length; i++)
        {
            parameter = m_additionalParams[i];
            name = parameter.getName();
            localizedName = getLocalizedMessage(prefix + name, name, locale);
            
            if (localizedName == null)
			{
				localizedName = name;
			}

            options = parameter.getOptions();
            if (options != null)
            {
                localizedOptions = new String[options.length];
                for (int j=0; j<options.length; j++)
                {
                    // The option key has the form "ADDITIONALLOGINDATA.PARAM.<name>.<option>". The
                    // raw option is used when no resource exists.
                    localizedOptions[j] = getLocalizedMessage(prefix + name + SEPARATOR + parameter.getOptions()[j], parameter.getOptions()[j], locale);
                    if (localizedOptions[j] == null)
					{
						localizedOptions[j] = parameter.getOptions()[j];
					}
                }
            }
            localizedParams[i] = new UamsAdditionalLoginParameter(name, localizedName, parameter.getType(), options);
        }
        
        return localizedParams;
	}

	public void writeExternal(UamsObjectOutput out)
		throws IOException
	{
		// With null parameters only code TC_NULL is written. The message is dropped, and readExternal
		// sets it to "".
		if (m_additionalParams != null)
		{
			out.writeCode(UamsObjectStreamConstans.TC_OBJECT);
			out.writeUTF(m_message);
			out.writeInt(m_additionalParams.length);
			
			for (int i=0; i< m_additionalParams.length; i++)
			{
				out.writeObject(m_additionalParams[i]);
			}
		}
		else
		{
			out.writeCode(UamsObjectStreamConstans.TC_NULL);
		}
	}


    public Object readExternal(UamsObjectInput in)
    	throws IOException
    {
    	int code = in.readCode();
		
    	switch(code)
		{
			case UamsObjectStreamConstans.TC_OBJECT:
			{
				m_message = in.readUTF();
				int length = in.readInt();
				// A negative count is rejected before allocating. A count of zero yields an empty
				// array, not null.
				if (length < 0)
				{
					throw new EOFException("Unexpected length : "+length);
				}
			
				ArrayList params = new ArrayList();
				
				for (int i = 0; i< length; i++)
				{
					// Every element must be a UamsAdditionalLoginParameter, otherwise a
					// ClassCastException is thrown.
					params.add((UamsAdditionalLoginParameter)in.readObject());
				}
				
				m_additionalParams = (UamsAdditionalLoginParameter[])params.toArray(new UamsAdditionalLoginParameter[params.size()]);
				
				break;
			}

			case UamsObjectStreamConstans.TC_NULL:
			{
				m_message = "";	
				m_additionalParams = null;				
				break;
			}
		default:
			throw new EOFException("Unexpected code : "+code); 
		}   	
    	return this;
    }

    /**
     * Looks up the localized string for the given key.
     * 
     * @param key - the key itself
     * @param defaultMessage  
     * @param locale - the Locale
     * @return the localized message in the specified Locale
     */
    protected String getLocalizedMessage(String key,String defaultMessage,Locale locale)
    {
    	// Returns null when no resource matches; callers fall back to their own default.
    	String result = UamsLanguageResource.getString(key, locale);
        
        return result;
    }
}
