/*
 * Module management event that the constructor sets once with an event id and the id and name of
 * its source; no setters change it afterwards.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.module.MMEvent;

/**
 * Module management event.
 */
public class MMEventImpl implements MMEvent {
	private int id;
	private int sourceId;
	private String source;

	public MMEventImpl(int id, int sourceId, String source) {
		this.id = id;
		this.sourceId = sourceId;
		this.source = source;
	}

	public int getId() {
		return id;
	}

	public int getSourceId() {
		return sourceId;
	}
}
