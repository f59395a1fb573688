/*
 * Describes one input field of a login prompt: an id, a display name, a type code and optional
 * choices. It is serialized as a TC_OBJECT code followed by the fields in a fixed order.
 */
package mellano.uamsimpl.shared.login;

import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

import java.io.EOFException;
import java.io.IOException;

public class UamsAdditionalLoginParameter implements LoginAdditionalData
{
	protected String m_nameId;
	/**
	 * Display text; UamsAdditionalLoginData.getParameters(Locale) keeps the original name as the
	 * id and puts the localized text here.
	 */
	protected String m_name;
	protected int m_type;
	/**
	 * Null for types without choices; writeArray and readArray carry the null through.
	 */
	protected String[] m_options;

	
	public static final int TYPE_TEXT_FIELD = 1;
	public static final int TYPE_TEXT_AREA = 2;
	public static final int TYPE_CHECKBOX = 3;
	public static final int TYPE_RADIO = 4;
	public static final int TYPE_DROPDOWN = 5;
	public static final int TYPE_LIST = 6;
	public static final int TYPE_PASSWORD = 7;
	


	/**
	 * Used before readExternal.
	 */
	public UamsAdditionalLoginParameter()
	{
	}
	
	public UamsAdditionalLoginParameter(String nameId, String name, int type)
	{
		this(nameId, name, type, null);
	}
	
	public UamsAdditionalLoginParameter(String nameId, String name, int type, String[] options)
	{
		m_nameId = nameId;
		m_name = name;
		m_type = type;
		m_options = options; 
	}
	
	public String getNameId()
	{
		return m_nameId;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public int getType()
	{
		return m_type;
	}

	public String[] getOptions()
	{
		return m_options;
	}

	public void writeExternal(UamsObjectOutput out)
		throws IOException
	{
		// readExternal reads these values back in exactly this order.
		out.writeCode(UamsObjectStreamConstans.TC_OBJECT);
		out.writeUTF(m_nameId);
		out.writeUTF(m_name);
		out.writeInt(m_type);
		out.writeArray(m_options, null);
	}


    public Object readExternal(UamsObjectInput in)
    	throws IOException
    {
    	int code = in.readCode();
		
    	switch(code)
		{
			case UamsObjectStreamConstans.TC_OBJECT:
			{
				m_nameId = in.readUTF();
				m_name = in.readUTF();
				m_type = in.readInt();
				m_options = (String[])in.readArray();
				break;
			}
			// Only TC_OBJECT is accepted, so a TC_NULL marker throws here.
			default:
				throw new EOFException("Unexpected code : "+code); 
		}   	
    	return this;
    }
}
