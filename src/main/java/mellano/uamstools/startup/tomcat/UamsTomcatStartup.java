package mellano.uamstools.startup.tomcat;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;

import java.io.IOException;

import org.apache.catalina.startup.Bootstrap;

/**
 * Hook the tomcat init to the UAMS system.
*/
public class UamsTomcatStartup {
	/**
	 * Constructor for UamsTomcatStartup
	 */
	public UamsTomcatStartup() {
		super();
	}
	/**
	 *	a. Read the password either from System property (for automated startup) or ask the user.
	 *	b. Start the UAMS system.	
	 *	c. Add a shutdown hook to shutdown the system.
	 *	d. Start the TOMCAT logic
	 */
	public static void main(String args[])
	{
		try
		{
			//	Read the UAMS password
			String pwd = System.getProperty("mellano.uams.startup.password");
			// A blank or whitespace-only property falls back to the interactive prompt.
			if (pwd == null || pwd.trim().equals("")) {
				String prompt = "<< UAMS >> Please enter UAMS startup password: ";
				try { pwd = UamsPasswordCredential.readPromptPassword(prompt); }
				catch(IOException e) { 
					String msg = UamsException.getNestedMessage("UamsSystem fatal error: failed to read startup password.", e);
					System.out.println(msg);
					throw new InternalError(msg);
				}
			}
			// Final so the shutdown hook can stop the system with the same credential.
			final UamsCredential m_cred = new UamsPasswordCredential(pwd);

			//	Start UAMS system according to the given password
			UamsSystem.start(m_cred);
			
			//	Add our shutdown hook
			Thread myThread = new Thread(new Runnable(){
				public void run(){ try { UamsSystem.stop(m_cred); } catch(UamsException ue) { ue.printStackTrace(); } }
			});

			Runtime runner = Runtime.getRuntime();
    		runner.addShutdownHook(myThread);

			//	Start the tomcat server
			Bootstrap.main(args);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
