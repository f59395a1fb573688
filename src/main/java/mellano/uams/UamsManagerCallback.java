package mellano.uams;

/** User-defined start-up of a UamsManager (manager.callback.class); false aborts the start. */
public interface UamsManagerCallback {
	public boolean onStartup(UamsManager manager);
}
