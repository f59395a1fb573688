package mellano.uams.module;

/** Module management event: an event id and the id of its source. */
public interface MMEvent
{
	public int getId();

	public int getSourceId();
}
