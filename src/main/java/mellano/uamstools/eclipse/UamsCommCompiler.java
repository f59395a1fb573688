package mellano.uamstools.eclipse;

/** UamsCommCompiler provides a convenience to the use of this utilities from Eclipse.
*/

public class UamsCommCompiler {

	public UamsCommCompiler() {
		super();
	}
	
	public static void main (String args[]) throws Exception{
		// The last argument must be a source path holding the package root "mellano", or substring throws.
		String path = args[args.length-1];
		String pathToSrc = path.substring(0, path.indexOf(java.io.File.separator + "mellano"));
		args[args.length-1] = pathToSrc;
		
		// Example: "/ws/src/mellano/x/Y.java" gives source root "/ws/src" and class
		// "mellano.x.Y".
		String className = path.substring(path.indexOf("mellano"));
		className = className.replace(java.io.File.separatorChar, '.');
		className = className.replaceAll("\\.java","");
		
		String[] temp = new String[args.length+1];
		
		int i=0;
		for( ; i< args.length; i++){
			temp[i] = args[i];
		}
		temp[i]= className;
		mellano.uamsimpl.shared.comm.generic.UamsCommCompiler.main(temp);
	}
}
