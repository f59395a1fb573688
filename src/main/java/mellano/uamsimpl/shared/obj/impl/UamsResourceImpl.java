/*
 * A named resource whose type is a bracketed tag and whose name is split into levels by a
 * delimiter character. The constructor fixes the type, the full name and the delimiter.
 * getParentResource walks up the name one level at a time.
 */
package mellano.uamsimpl.shared.obj.impl;

import mellano.uams.obj.UamsResource;

public class UamsResourceImpl extends AbstractPropertiesOwnerImpl implements UamsResource
{
		/** serialVersionUID */
	static final long serialVersionUID = 2762842663250886424L;

	public UamsResourceImpl()
	{
	}
    
	
	public UamsResourceImpl( String name )
	{
	    this(name, null);
	}
	
	public UamsResourceImpl( String name, String type )  
	{
	    this( name, type, null );
	}
	
    public UamsResourceImpl( String name, String type, String parent )  
    {
        this( name, type, parent, DEFAULT_DELIM );
    }	
	
    /**
     * p_name must be non-null. A name that begins with one of the seven tags keeps its own tag as
     * type and ignores p_type; otherwise the type, defaulting to "<generic>", is put in front,
     * e.g. "doc" with no type gives "<generic>.doc". The tag test uses the untrimmed name, so
     * leading spaces prevent a tag from matching.
     */
    public UamsResourceImpl( String p_name, String p_type, String p_parent, char p_delim )  
    {
        super(p_name.trim());        
        type = p_type;
        parent_name = p_parent;
        delim = p_delim;
        if( p_name.startsWith("<class>") )
			type = "<class>";
		else if( p_name.startsWith("<crypto>") )
			type = "<crypto>";
		else if( p_name.startsWith("<ejb>") )
			type = "<ejb>";
		else if( p_name.startsWith("<generic>") )
			type = "<generic>";
		else if( p_name.startsWith("<gui>") )
			type = "<gui>";
		else if( p_name.startsWith("<multi>") )
			type = "<multi>";
		else if( p_name.startsWith("<url>") )
			type = "<url>";
		else
		{
			if( type==null || type.trim().length()==0 )
				type = "<generic>";
			m_name = type + p_delim + p_name.trim();
		}	
		// The delimiter is taken from the character right after the tag, so "<ejb>/a" gives '/'. A
		// bare tag such as "<ejb>" keeps p_delim.
		if( m_name.length() > type.length() )
		    delim = m_name.charAt( type.length() );
    }	
    
	public static final char DEFAULT_DELIM = '.';

	protected String type = null;
	protected String parent_name = null;
	protected String policy_name = null;
	protected char delim = DEFAULT_DELIM;
	
	/**
	 * Policy and delimiter are not compared.
	 */
	public boolean equals(Object another)
	{
		if (this == another) return true; // the same object
		
		if(!(another instanceof UamsResourceImpl))
		{
			return false;
		}
		UamsResourceImpl o = (UamsResourceImpl)another;
		if (!m_name.equals(o.m_name))
			return false;
		if (!((type != null)?type.equals(o.type):(o.type == null)))
			return false;
		if (!((parent_name != null)?parent_name.equals(o.parent_name):(o.parent_name == null)))
			return false;		
		return super.equals(another);
	}
	
	public String getType()
	{
		return type;
	}

	public char getDelim()
	{
		return delim;
	}

	//
	// implementation of UamsResource
	//	
	
    public UamsResource getParentResource()
    {
        // Without a parent name, the parent is found by cutting at the last delimiter, e.g.
        // "<generic>.a.b" gives "<generic>.a", then "<generic>", then null. A given parent_name
        // goes through the constructor, so "folder" becomes "<generic>.folder".
        if( parent_name != null )
            return new UamsResourceImpl( parent_name );
        int i = m_name.lastIndexOf( delim );
		if( i == -1 )
		    return null;
		return new UamsResourceImpl( m_name.substring(0, i) );
    }	
	
    public String getPolicy()
    {
        return policy_name;
    }        
    public void setPolicy(String policyName)
    {
        policy_name = policyName != null ? policyName.trim() : null; 
    }
   
}
