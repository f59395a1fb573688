package mellano.uams.log;

// Decides once per bundle event whether it is loggable (see UamsLogEventBundle).
public interface UamsLogGlobalFilter {
	boolean isLoggable(UamsLogEventBundle bundle, String eventName);
}
