package mellano.uamstools;

/**
 * <code>Admin</code>.
 *
 * This admin program is for administration tasks on a uams system.
 *
 */
public class Admin {

    public Admin() {
    }

    public static void main(String[] args) {
       // Forwards all arguments unchanged to the client admin tool of the same name.
       mellano.uamsimpl.client.ejb.admin.Admin.main(args);
    }
}
