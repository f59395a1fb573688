package mellano.uamsimpl.server.standalone;

/**
 * A pooled server thread body: alive until shutdown, synchronized on its monitor while working.
 */
public interface ManagedRunnable extends Runnable {
    public boolean isAlive();

    public Object getMonitor();

    public void shutdown();
}
