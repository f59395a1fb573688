/*
 * Copies every object that the manager named by the first argument returns into the manager named
 * by the second. Each object is added on its own, so a duplicate or other failure is printed and
 * the loop goes on to the next object.
 */
package mellano.uamsimpl.tools.general;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;

public class TranferObjectBatch 
{

  public static void main(String[] args) throws Exception
  {  
    UamsObjectManager read_man = (UamsObjectManager)UamsSystem.getService(null, args[0]);
    UamsObjectManager write_man = (UamsObjectManager)UamsSystem.getService(null, args[1]);
    
    UamsEnumeration objs = read_man.getObjects(null, null, Long.MAX_VALUE);  
    
    // The counter rises on every outcome, so each printed number is the object's place in the
    // enumeration; a duplicate third object prints 3.
    int i = 1;
    
    while (objs.hasMore())
    {
      UamsObject obj = (UamsObject)objs.next();
      
      try
      {
        write_man.addObject(null, obj);
        System.out.println("Uams Object " + obj.getName() + " added: " + i);  
        i = i + 1;
      }
      catch (UamsDuplicationException e)
      {
        System.out.println("Failed: Uams Object " + obj.getName() + " already exists: " + i++);
      }
      catch (UamsException e)
      {
        System.out.println(i++ + " Error: " + "Failed to add " + obj.getName());
        e.printStackTrace();
      }
    }
  }
}
