package mellano.uamstools;

/**
 * <code>WAdmin</code>.
 *
 * This admin program is for administration tasks on a uams system.
 * any changes done to data structure (like adding or removing types)
 * will be persistently saved.
 *
 */
public class WAdmin {

    public WAdmin() {
    }

    public static void main(String[] args) {
       // Forwards the arguments unchanged to the client WAdmin, which the class comment says saves
       // structure changes.
       mellano.uamsimpl.client.ejb.admin.WAdmin.main(args);
    }
}
