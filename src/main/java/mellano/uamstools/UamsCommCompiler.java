/*
 * Launcher that forwards its arguments to the generic comm UamsCommCompiler.main and lets its
 * exceptions propagate.
 */
package mellano.uamstools;

/**
 * <code>UamsCommCompiler</code>.
 *
 *
 */
public class UamsCommCompiler {

    public UamsCommCompiler() {
    }

    public static void main(String[] args) throws Exception{
       mellano.uamsimpl.shared.comm.generic.UamsCommCompiler.main(args);
    }
}
