/*
 * Runs an interactive console tool that gets the UamsDataManager service and looks up the type ids
 * of four ACM object kinds. It then loops, reading a menu number from standard input and creating,
 * storing or removing logic environments, environments, environment items or roles through that
 * manager. The manager and type ids are fetched once and shared by every loop pass. If the service
 * or type lookup fails, the program returns before reading any input. A closed input stream or a
 * non-numeric menu answer also ends the program.
 */
package mellano.uamsx.acm.client.admin;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentImpl;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItemImpl;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironmentImpl;
import mellano.uamsx.acm.shared.obj.ACMRole;
import mellano.uamsx.acm.shared.obj.ACMRoleSpec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class ACMEnvAdmin {

	/**
	 * Menu codes that match the numbers in the printed menu. Any other number falls to the default
	 * case and the menu is shown again.
	 */
	public static final int LEnv = 1;
	public static final int Env = 2;
	public static final int EnvItem = 3;
	public static final int Role = 4;
	public static final int Delete = 5;
	public static final int Quit = 6;
	

	public static void main(String args[]) throws IOException{
		
		UamsDataManager manager = null;
		try {
			// Without the manager nothing below can work, so a lookup failure returns before any
			// input is read.
			manager = (UamsDataManager) UamsSystem.getService(null,"UamsDataManager");
		}
		catch(UamsException e) {
			System.out.println("Couldn't get the manager");
			e.printStackTrace();
			return;
		}
		
		int leTypeId = 0;
		int envTypeId = 0;
		int envItemTypeId = 0;
		int roleTypeId = 0;
		try{
			// Every newObject, addObject and removeObject call below passes one of these ids. That
			// is why a single failure here stops the tool.
			envTypeId = manager.getTypeId(ACMEnvironment.class.getName());
			leTypeId = manager.getTypeId(ACMLogicEnvironment.class.getName());
			envItemTypeId = manager.getTypeId(ACMEnvironmentItem.class.getName());
			roleTypeId = manager.getTypeId(ACMRole.class.getName());
		}
		catch(UamsException e){
			System.out.println("Can't get type id's - wrong configuration");
			e.printStackTrace();
			return;	
		}
		
		BufferedReader lineReader = new BufferedReader(new InputStreamReader(System.in));
		
		// Env vars
		String envName = null;
		
		// loop control
		boolean quit_flag = false;
		int cmd = 0;
		
		while (!quit_flag){
			
			//
			// printout the command options
			//
			System.out.print("Choose the number of command you wish to use: \n");
			System.out.print(" 1. Create LE \n 2. Create Env \n 3. Create EnvItem \n 4. Create Role \n 5. Delete \n 6. Quit \n >");
			
			// reading the user's command and anylizing it
			String answer = lineReader.readLine();
			// readLine returns null once standard input is closed, which ends the tool here.
			if (answer == null)
				return;
			answer = answer.trim();
			try{
				// A non-numeric answer such as "x" ends the program instead of showing the menu
				// again.
				cmd = Integer.parseInt(answer);
			}
			catch(NumberFormatException e){
				System.out.print("Wrong NumberFormat");
				return;
			}
			
			
			
			switch(cmd){
			
			case LEnv:
			{
				System.out.print("Enter the LE name: ");
				
				// creating the LE name
				answer = lineReader.readLine().trim();
				ACMLogicEnvironmentImpl le = null;
				try{
					// The LE object is built under its name before the Env and BE names are asked
					// for. If building fails, break returns to the menu without reading those
					// lines.
					le = (ACMLogicEnvironmentImpl) manager.newObject(null, answer, leTypeId);
				}
				catch(UamsException ue){
					System.out.print("Uams Exception was caught: couldn't create the LE object");
					break;
				}
				
				System.out.print("Enter the Env name: ");
				answer = lineReader.readLine().trim();
				envName = answer;
				
				System.out.print("Enter the BE name: ");
				answer = lineReader.readLine().trim();
				String beName = answer;
				
				// The LE holds the environment and business entity only as name strings. Nothing
				// here checks that objects with those names exist.
				le.setEnvironment(envName);
				le.setBusinessEntity(beName);
				try{
					// newObject only builds the object; addObject stores it. A duplicate or other
					// failure is printed, and the menu loop continues.
					manager.addObject(null, le, leTypeId);
				}
				catch(UamsDuplicationException e){
					System.out.print("Object is already in the system");
				}
				catch(UamsException ue){
					System.out.print("Uams Exception was caught");
				}
				break;
			}
			
		
			case Env:
			{
				//	name
				System.out.print("Enter the Env name: ");
				answer = lineReader.readLine().trim();
				envName = answer;
				ACMEnvironmentImpl env = null;
				try{
					env = (ACMEnvironmentImpl) manager.newObject(null, envName, envTypeId);
				}
				catch(UamsException ue){
					System.out.print("Uams Exception was caught: couldn't create the Env object");
					break;
				}

				// add env items
				System.out.print("How many env items do you want to add to the "+envName+" ?");
				boolean flag = false;
				int numOfEnvItems=0;
				// The flag is set on the first pass, so this reads exactly one line. An answer
				// like "abc" leaves numOfEnvItems at 0, so no items are added.
				while (!flag){
					answer = lineReader.readLine().trim();
					try{
						numOfEnvItems = Integer.parseInt(answer);
					}
					catch (NumberFormatException e){
						System.out.print("Wrong NumberFormat");
					}
					flag = true;
				}

				String envItemName = null;
				for (int j=0; j<numOfEnvItems; j++){
					System.out.print("Enter the env item's name: ");
					answer = lineReader.readLine().trim();
					envItemName = answer;
					// Items are attached by name only; each name is read and added in turn.
					env.addEnvItem(envItemName);
				}

				//	properties
				System.out.println("You may enter properties to the "+env.getName()+" environment.");
				System.out.println("To do so please enter <prop name> <prop value> and than press enter.");
				System.out.println("when you finish write 'end'");
				answer = lineReader.readLine();
				String prop_name = null;
				String prop_val = null;
				boolean ok = true;
				StringTokenizer strTok = null;
				// Each line is split on whitespace, and its first two tokens become the name and
				// value; e.g. "color red extra" sets color=red. A line with fewer than two tokens
				// prints the format hint and sets nothing. The loop stops only when the untrimmed
				// line equals "end", ignoring case.
				while (!answer.equalsIgnoreCase("end")){
					prop_name = null;
					prop_val = null;
					ok = true;
					strTok = new StringTokenizer(answer);
					if (strTok.hasMoreTokens())
						prop_name = strTok.nextToken();
					else {
						System.out.println("wrong format. should be : <prop name> <prop value> ");
						ok = false;
					}
					if (strTok.hasMoreTokens())
						prop_val = strTok.nextToken();
					else{
						System.out.println("wrong format. should be : <prop name> <prop value> ");
						ok = false;
					}
					if (ok){
						System.out.println("prop_name= "+prop_name+" prop_val= "+prop_val);
						env.setProperty(prop_name, prop_val);						
					}
					answer = lineReader.readLine();
				}

				//	add the environment
				try{
					// The environment is stored only after its items and properties are set, so
					// they go in with it.
					manager.addObject(null, env, envTypeId);
				}
				catch(UamsDuplicationException e){
					System.out.print("Object is already in the system");
				}
				catch(UamsException ue){
					System.out.print("Uams Exception was caught");
				}
				break;
			}
			
			
			case EnvItem:
			{
				//	name
				System.out.print("Enter the env item's name: ");
				answer = lineReader.readLine().trim();
				String envItemName = answer;
				// Unlike the other kinds, the item is built directly rather than through
				// manager.newObject, and stored afterwards with envItemTypeId.
				ACMEnvironmentItemImpl item = new ACMEnvironmentItemImpl();
				item.setName(envItemName);
				
				//	scope
				System.out.print("Enter the env item'ss target (application ID): ");
				// The scope line is not trimmed, so leading or trailing spaces are kept.
				answer = lineReader.readLine();
				item.setScope(answer);
				
				//	properties
				System.out.println("You may enter properties to the "+item.getName()+" item.");
				System.out.println("To do so please enter <prop name> <prop value> and than press enter.");
				System.out.println("when you finish write 'end'");
				answer = lineReader.readLine();
				boolean ok = true;
				StringTokenizer strTokn = null;
				String prop_name = null;
				String prop_val = null;
				// Same property format and "end" rule as the Env case.
				while (!answer.equalsIgnoreCase("end")){
					prop_name = null;
					prop_val = null;
					ok = true;
					strTokn = new StringTokenizer(answer);
					if (strTokn.hasMoreTokens())
						prop_name = strTokn.nextToken();
					else {
						System.out.println("wrong format. should be : <prop name> <prop value> ");
						ok = false;
					}
					if (strTokn.hasMoreTokens())
						prop_val = strTokn.nextToken();
					else{
						System.out.println("wrong format. should be : <prop name> <prop value> ");
						ok = false;
					}
					if (ok){
						System.out.println("prop_name= "+prop_name+" prop_val= "+prop_val);
						item.setProperty(prop_name, prop_val);						
					}
					answer = lineReader.readLine();
				}

				try{
					manager.addObject(null, item, envItemTypeId);
				}
				catch(UamsDuplicationException e){
					System.out.print("Object is already in the system");
				}
				catch(UamsException ue){
					System.out.print("Uams Exception was caught");
				}
				break;	
			}


			case Role:
			{
				System.out.print("Enter the Role name: ");
				String n = lineReader.readLine().trim();
				System.out.print("Enter the Role type (0-Business, 1-AppPublic, 2-AppPrivate): ");
				String temp = lineReader.readLine().trim();
				// If the type is not a number, tt stays -1, and the role is still built with that
				// type.
				int tt = -1;
				try{
					tt = Integer.parseInt(temp);
				}
				catch(NumberFormatException e){
					System.out.println("Illegal type.");
				}
				final int type = tt;
				System.out.print("Enter the Role scope: ");
				final String scope = lineReader.readLine().trim();
				
				// An anonymous spec returns the captured type and scope. Both are copied into
				// final locals first so the inner class can use them.
				ACMRoleSpec spec = new ACMRoleSpec(){
					public int getType(){
						return type;
					}
					public String getScope(){
						return scope;
					}
				};
				
				try{
					// Building and storing share one try block, so a failure in either prints the
					// stack trace and returns to the menu.
					ACMRole role = (ACMRole)manager.newObject(null, n, spec, roleTypeId);
					manager.addObject(null, role, roleTypeId);
				}
				catch(UamsException e){
					e.printStackTrace();
				}
				break;						
			}


			case Delete:
			{
				System.out.print("Do you want to delete Role, LE , Env or EnvItem ? ");
				String kind = lineReader.readLine().trim();
				// An unknown kind only prints a warning; the name is still read. Then none of the
				// equality tests below match, so nothing is removed.
				if (!(kind.equals("Role") || kind.equals("LE") || kind.equals("Env") || kind.equals("EnvItem")))
					System.out.print("You entered wrong data ! ");
				System.out.print("Please enter the name of the "+kind+" to remove: ");
				String name = lineReader.readLine().trim();
				try { 
					// The kind must match exactly, case included, to choose the type id; e.g.
					// "role" removes nothing.
					if (kind.equals("Role")) manager.removeObject(null, name, roleTypeId);
					if (kind.equals("LE")) manager.removeObject(null, name, leTypeId);
					if (kind.equals("Env")) manager.removeObject(null, name, envTypeId);
					if (kind.equals("EnvItem")) manager.removeObject(null, name, envItemTypeId);
				}
				catch (UamsException e){
					// Any UamsException from removal is reported as a missing item, whatever its
					// cause.
					System.out.println("The item you wished to remove didn't exist in the storage");
				}
				break;	
			}

			case Quit:
				// Apart from closed input or a bad number, this is the only way the loop ends.
				quit_flag = true;
				break;	
			
			default:
				break;

			}
		}
	}
	
	
}
