package mellano.uamsimpl.shared.login;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ResourceLocalizer
{
	public static final String USAGE = " <>.ResourceLocalizer <options> <class_name>\n"
		+"\tOptions:\n"
		+"\t\t-template : flag to create localized resources text file\t or\n"
		+"\t\t-make : flag to create resource class\n"
		+"\t\t\t-lang : locale's language\n"
		+"\t\t\t[ -country ]: locale's country \n"
		+"\t\t[ -d <source path> ] - sources path root\n"
		+"\t\t-file template file name";
	public static final String RESOURCE_FILE_EXT = ".properties";


	public static void main(String[] args)
		throws Exception
	{
		int opt = -1;

		String path = null;
		String file = null;
		String classname = null;
		String lang = null;
		String country = "";

		int len = args == null? 0: args.length;
		for(int i = 0; i < len-1; i++)
		{
			if(opt == -1 && args[i].equals("-template"))
				opt = 1;
			else if(opt == -1 && args[i].equals("-make"))
				opt = 2;
			else if(args[i].equals("-d") && i < len-2)
				path = args[++i];
			else if(args[i].equals("-file") && i < len-2)
				file = args[++i];
			else if(args[i].equals("-lang") && i < len-2)
				lang = args[++i];
			else if(args[i].equals("-country") && i < len-2)
				country = args[++i];
		}

		if(len == 0 || opt == -1)
		{
			System.out.println("usage: "+USAGE);
			System.exit(0);
		}

		if(opt == 2 && lang == null)
		{
			System.out.println("Resource language is not set. Usage: "+USAGE);
			System.exit(0);
		}

		classname = args[len-1];

		Class cl = null;
		try
		{
			cl = Class.forName(classname);
		}catch(Exception ex)
		{
			System.out.println("Class "+classname+" is invalid : "+ex.getMessage());
			System.exit(0);
		}

		if((file = getResourceFilename(file, path, cl)) == null)
		{
			System.out.println("failed.");
			System.exit(0);
		}

		boolean success = false;

		if(opt == 1)
			success = new TemplateGenerator().generateTemplate(cl, file);
		else
			success = new ResourceGenerator().generateResource(cl, lang, country, file, path);

		if(success)
			System.out.println("Operation succeeded");
		else
			System.out.println("Operation failed");

		System.exit(0);
	}


	protected static String getResourceFilename(String file, String path, Class clazz)
	{
		if(file != null) return file;

		String resCN  = getResourceClassname(clazz);
		if(resCN == null) return null;

		String pathSeparator = System.getProperty("file.separator");

		file = path == null? resCN.substring(resCN.lastIndexOf('.')+1)+RESOURCE_FILE_EXT:
							path+pathSeparator+resCN.replace('.','/')+RESOURCE_FILE_EXT;

		return file;
	}


	protected static String getResourceClassname(Class clazz)
	{
		try
		{
			Method m = RejectReason.class.getDeclaredMethod("getResourceClassname", new Class[] {Class.class});
			m.setAccessible(true);
			return (String)m.invoke(null, new Object[] {clazz});
		}catch(Exception ex)
		{
			System.out.println("failed: "+ex);
		}

		return null;
	}


	protected static LocalizedResourceEntry[] getLocalizedResources(Class clazz)
	{
		Method m = null;

		try
		{
			m = clazz.getDeclaredMethod("getLocalizedResources", new Class[] {});
		}catch(NoSuchMethodException nsmx)
		{
			System.out.println("The class "+clazz.getName()+" must contain method getLocalizedResources() "
								+" describing \nresources to be localized\n");

			return null;
		}

		try
		{
			m.setAccessible(true);
			return (LocalizedResourceEntry[])m.invoke(null, new Object[] {});
		}catch(Exception ex)
		{
			System.out.println("failed to retrieve localized resources list: "+ex);
		}

		return null;
	}


    protected static class TemplateGenerator
    {
    	public TemplateGenerator()
    	{
    	}

	    protected boolean generateTemplate(Class clazz, String file)
	    {
	    	final LocalizedResourceEntry[] lr = getLocalizedResources(clazz);
	    	if(lr == null) return false;

			try
			{
				File f = new File(file);
				File parentF = f.getParentFile();

				if(parentF != null && !parentF.exists()) parentF.mkdirs();

				System.out.println("Creating template file "+f.getAbsolutePath());

				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(f)));
	       		pw.println("## Resources local template for class ");
	       		pw.println("##   "+clazz.getName());
	       		pw.println("");

				for(int i = 0;  i < lr.length; i++)
				{
	       			pw.println("");
					pw.println("# "+lr[i].getDescription());
	       			pw.println(lr[i].getName()+"=");
				}

				pw.flush();
				pw.close();

				return true;
			}catch(Exception ex)
			{
				System.out.println("failed: "+ex);
			}

			return false;
	    }
    }


    protected static class ResourceGenerator
    {
    	public ResourceGenerator()
    	{
    	}

	    boolean generateResource(Class clazz, String lang, String country, String file, String path)
	    {
	    	final LocalizedResourceEntry[] lr = getLocalizedResources(clazz);
	    	if(lr == null) return false;

	    	try
	    	{
    			String jHome = System.getProperty("java.home");
	    		String pathSeparator = System.getProperty("file.separator");

	    		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
	    		Properties props = new Properties();
	    		props.load(bis);
	    		bis.close();

	    		for(int i = 0; i < lr.length; i++)
	    		{
	    			if(!props.containsKey(lr[i].getName()))
	    			{
	    				System.out.println("Template file missing definition for "+lr[i].getName());
	    				return false;
	    			}
	    		}

	    		Locale currLocale = new Locale(lang, country);
	    		Locale[] availableLocals = Locale.getAvailableLocales();

    			int i;
    			for(i = 0; i < availableLocals.length && !currLocale.equals(availableLocals[i]); i++);

    			if( i == availableLocals.length)
    			{
    				System.out.println("Locale <lang="+lang+" country="+country+" not found>");
    				return false;
    			}

			    String fullClName = (country == null || "".equals(country)) ? ResourceLocalizer.getResourceClassname(clazz)+'_'+currLocale.getLanguage() : ResourceLocalizer.getResourceClassname(clazz)+'_'+currLocale.getLanguage()+'_'+currLocale.getCountry();
			    String filename = path == null?  fullClName.substring(fullClName.lastIndexOf('.')+1)+".java" :
								   path+pathSeparator+fullClName.replace('.','/')+".java";

	    		File f = new File(filename);

				File pathFile = f.getParentFile();
				if(pathFile != null && !pathFile.exists()) pathFile.mkdirs();

	    		String encodedFile = filename+".tmp";

	    		if(jHome.endsWith(pathSeparator))
	    			jHome = jHome.substring(0, jHome.length()-pathSeparator.length());

	    		if(jHome.endsWith("jre"))
	    			jHome = jHome.substring(0, jHome.length()-3);

	    		String exeFile = jHome+pathSeparator+"bin"+pathSeparator+"native2ascii";
	    		if (!new File(exeFile).exists() && !new File(exeFile+".exe").exists())
	    		{
	    			// no native2ascii in this JDK: read the template in the platform encoding, as native2ascii does
	    			InputStreamReader tr = new InputStreamReader(new FileInputStream(file));
	    			props.load(tr);
	    			tr.close();
	    		}
	    		else
	    		{
	    		Process pr = Runtime.getRuntime().exec(new String[]{exeFile, file, encodedFile});

				InputStream ois = pr.getInputStream();
				InputStream eis = pr.getErrorStream();

	    		pr.waitFor();

	    		int ch;

	    		if(pr.exitValue() != 0)
	    		{
	    			InputStreamReader iosr = new InputStreamReader(ois);
    				StringWriter osw = new StringWriter();

    				for(ch = iosr.read(); ch != -1; ch = iosr.read()) osw.write(ch);
    				System.out.println(osw.toString());
    				iosr.close();

	    			InputStreamReader iesr = new InputStreamReader(eis);
    				StringWriter esw = new StringWriter();

    				for(ch = iesr.read(); ch != -1; ch = iesr.read()) esw.write(ch);
    				System.out.println(esw.toString());
    				iesr.close();

	    			return false;
	    		}

	    		InputStream is = new BufferedInputStream(new FileInputStream(encodedFile));
	    		props.load(is);
	    		is.close();

	    		new File(encodedFile).delete();
	    		}

			    int inx = fullClName.lastIndexOf('.');
			    String pkgName = inx == -1? null: fullClName.substring(0, inx);
			    String clName = fullClName.substring(inx+1);

				System.out.println("Creating source file "+f.getAbsolutePath());

				PrintWriter pw = new PrintWriter(new FileWriter(f));

		        pw.println("/**");
		        pw.println(" */");
		        pw.println("");
		        pw.println(" ////  Generated code ///// ");
		        pw.println("");
		        pw.println(" //\t Localized resource for class");
		        pw.println(" //\t\t"+clazz.getName());
		        pw.println(" //\t Local :");
		        pw.println(" //\t\t language : "+currLocale.getISO3Language());
		        pw.println(" //\t\t country: "+currLocale.getDisplayCountry());
		        pw.println("");

		        if(pkgName != null)
		        {
			        pw.print("package ");
			        pw.print(pkgName);
			        pw.println(";");
			        pw.println("");
		        }

		        pw.print("public class ");
		        pw.print(clName);
		        pw.println(" extends java.util.ListResourceBundle");
		        pw.println("{");
		        pw.println("\t\tprivate static Object[][] contents = { ");

				Set entries = props.entrySet();
				Iterator itr = entries.iterator();

				boolean isfirst = true;

				while(itr.hasNext())
				{
					if(isfirst)
						isfirst = false;
					else
						pw.println(",");

					Map.Entry entry = (Map.Entry)itr.next();
					String key = (String)entry.getKey();
					String val = (String)entry.getValue();

					if(val != null)
					{
						// encode every character as a \\uXXXX escape, or as an octal escape for line breaks, quotes and backslashes
						String nols = "\\u000";
						char[] charr = val.toCharArray();
						StringBuffer sb = new StringBuffer();

						for(int j = 0; j < charr.length; j++)
						{
							char c = charr[j];
							if(c == '\n' || c == '\r' || c == '"' || c == '\\')
							{
								String ov = Integer.toOctalString(c);
								sb.append("\\000".substring(0, 4-ov.length())).append(ov);
								continue;
							}
							String hv = Integer.toHexString(c);
							sb.append(nols.substring(0, 6-hv.length())).append(hv);
						}
						val = sb.toString();
					}else val = "";

		        	pw.print("\t\t\t{\"");
		        	pw.print(key);
		        	pw.print("\",");

		        	int len = val.length();
		        	int charsInLine = 42;

		        	if(len > charsInLine)
		        	{
		        		pw.println("");
		        		int prev = 0;
		        		int nxt = prev + charsInLine;

		        		while(prev < len)
		        		{
		        			while(nxt < len && val.charAt(nxt) != '\\') nxt--;
		        			if(prev != 0) pw.println(" + ");

		        			pw.print("\t\t\t\t\""+val.substring(prev, nxt < len? nxt: len)+"\"");
		        			prev = nxt;
		        			nxt += charsInLine;
		        		}
		        	}else
		            	pw.print("\""+val+"\"");

		        	pw.print("}");
				}

				pw.println("");
		        pw.println("\t\t};");
		        pw.println("");
		        pw.println("");
		        pw.println("\tprotected Object[][] getContents()");
		        pw.println("\t{ return contents; }");
		        pw.println("} // class ");

				pw.flush();
				pw.close();

				return true;

	    	}catch(Exception ex)
	    	{
	    		System.out.println("failed: "+ex);
	    		ex.printStackTrace();
	    	}

	    	return false;
	    }
    }
}
