/*
 * Collects event-to-message pairs grouped by locale and writes each group to its own UTF-8
 * properties file. addMessage fills the per-locale lists, then writeResourceBundles turns each
 * locale into one file of event=message lines, in the order the messages were added.
 */
package mellano.uamsimpl.tools.log.compiler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class LogEventMsgResource
{
	public static final String RESOURCE_ID = "_res";
	
	/**
	 * Maps each locale string to a Vector of EventMessage.
	 */
	protected Hashtable resource = new Hashtable();
	
	void addMessage( String locale, String event, String msg )
	{
		Vector vec = null;
		if( resource.containsKey( locale ) )
			vec = (Vector)resource.get( locale );
		else
		{
			vec = new Vector();
			resource.put( locale, vec );
		}
		EventMessage em = new EventMessage( event, msg );
		vec.add( em );
	}

	class EventMessage
	{
		String event;
		String msg;
		
		EventMessage( String event, String msg )
		{
			this.event = event;
			this.msg = msg;
		}
	}
	
	private static String escapeValue( String s )
	{
		if( s == null )
			return s;
		StringBuffer sb = new StringBuffer();
		for( int i=0; i<s.length(); i++ )
		{
			char c = s.charAt( i );
			switch( c )
			{
				case '\\': sb.append( "\\\\" ); break;
				case '\n': sb.append( "\\n" ); break;
				case '\r': sb.append( "\\r" ); break;
				case '\t': sb.append( "\\t" ); break;
				case '\f': sb.append( "\\f" ); break;
				// Only a leading space is escaped, so " hi" becomes "\ hi" and keeps its space
				// when the properties file is loaded.
				case ' ': sb.append( i == 0 ? "\\ " : " " ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	public void writeResourceBundles( String name, String path ) throws IOException, IllegalArgumentException
	{
		// A null or blank name throws; an empty table writes no files.
		if( ( name != null ) && ( ( name.trim().equals( "" ) == false ) ) )
		{
			Enumeration keys = resource.keys();
			
			while( keys.hasMoreElements() )
			{
				Object key = keys.nextElement();

				if( path == null )
					path = "";
				// An empty path gets no separator, so files go to the working directory.
				if( path.trim().equals( "" ) == false && path.endsWith( File.separator ) == false )
					path = path + File.separator;
				
				File outfile = null;
				// With name "app", locale "default" gives app_res.properties and "fr" gives
				// app_res_fr.properties.
				if( key.toString().equals("default") )
					outfile = new File( path + name + RESOURCE_ID + ".properties" );
				else
					outfile = new File( path + name + RESOURCE_ID + "_" + key.toString() + ".properties" );
					
				Vector vec = (Vector)resource.get( key );
									
				FileOutputStream fop = new FileOutputStream( outfile );
				OutputStreamWriter osw = new OutputStreamWriter( fop, "utf-8" );
				BufferedWriter writer = new BufferedWriter( osw ); 
				for( int i=0; i<vec.size(); i++ )
				{
					EventMessage em = (EventMessage)vec.elementAt( i );
					// Event keys are written unescaped, and a duplicate event appears twice.
					writer.write( em.event + "=" + escapeValue( em.msg ) + "\n" );	
				}
				writer.close();
			}			
		}
		else
			throw new IllegalArgumentException( "Null argument" );

	}
}
