/*
 * Describes a GUI control by component type, container, component id and the delimiter that splits
 * its names. Null or blank type and container become the ANY_TYPE and ANY_CONTAINER wildcards, so
 * their getters never return null, while componentId is kept as given. The class also holds string
 * constants for control kinds and for disabled, read-only and hidden attribute names.
 */
package mellano.uamsimpl.shared.obj.impl.resource;

import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;

import java.io.Serializable;

public class UamsGuiResourceSpec implements UamsResourceSpec,
		UamsSerializable, Serializable {

	/**
	 * No constructor falls back to this value; the default delimiter is '.'.
	 */
	public static final char WEB_DEFAULT_DELIM = '/';

	public static final String KEY_CONTAINER = "Container";

	public static final String KEY_COPMPONENT_TYPE = "ComponentType";

	public static final String KEY_COPMPONENT_ID = "ComponentId";

	public static final String KEY_DELIM = "ComponentDelim";

	public static final String CONTROL_DISABLED_ATTR = "gui_disabled";

	public static final String CONTROL_READONLY_ATTR = "gui_readonly";

	public static final String CONTROL_HIDDEN_ATTR = "gui_hidden";
	
	public static final String TEXT_BOX_TYPE = "<text-box>";

	public static final String TEXT_AREA_TYPE = "<text-area>";

	public static final String PASSWORD_BOX_TYPE = "<password>";

	public static final String CHECK_BOX_TYPE = "<check-box>";

	public static final String LIST_BOX_TYPE = "<list-box>";

	public static final String DROP_DOWN_TYPE = "<drop-down>";

	public static final String RADIO_BUTTON_TYPE = "<radio-button>";

	public static final String PUSH_BUTTON_TYPE = "<push-button>";

	public static final String LABEL_TYPE = "<label>";

	public static final String PICTURE_TYPE = "<picture>";

	public static final String FILE_TYPE = "< file>";

	public static final String ANY_TYPE = "<any-type>";

	public static final String ANY_CONTAINER = "<any-container>";

	protected String componentType = null;

	protected String container = null;

	protected String componentId = null;

	protected char delim = '.';

	public UamsGuiResourceSpec(String componentType, String container,
			String componentId) {
		// The three-argument form delegates with '.' as the delimiter.
		this(componentType, container, componentId, '.');
	}


	public UamsGuiResourceSpec(String componentType, String container,
			String componentId, char delimiter) {
		
		// The blank test trims, so "  " is treated like null and becomes ANY_TYPE, but a non-blank
		// value is stored untrimmed, so " <label>" keeps its space.
		if (componentType == null || componentType.trim().equals(""))
			this.componentType = ANY_TYPE;
		else
			this.componentType = componentType;

		if (container == null || container.trim().equals(""))
			this.container = ANY_CONTAINER;
		else
			this.container = container;

		// componentId has no wildcard fallback and may stay null.
		this.componentId = componentId;
		delim = delimiter;

	}

	/**
	 * Create a GUI resource spec from hash table
	 * 
	 * @param map
	 */
	public UamsGuiResourceSpec(UamsObjectHashtableSpec map) {
		// Applies the same wildcard defaults as the four-argument constructor, reading
		// KEY_COPMPONENT_TYPE, KEY_CONTAINER and KEY_COPMPONENT_ID; a non-String value throws
		// ClassCastException.
		super();
		componentType = (String) map.get(KEY_COPMPONENT_TYPE);
		if (componentType == null || componentType.trim().equals(""))
			componentType = ANY_TYPE;
		container = (String) map.get(KEY_CONTAINER);
		if (container == null || container.trim().equals(""))
			container = ANY_CONTAINER;
		componentId = (String) map.get(KEY_COPMPONENT_ID);
		// Only the first non-blank character is used, so " / " gives '/'. An empty or all-blank
		// value falls back to '.'.
		String temp = (String) map.get(KEY_DELIM);
		if (temp == null || temp.trim().equals(""))
			delim = '.';
		else
			delim = temp.trim().charAt(0);
	}


	/**
	 * Get the GUI component type.
	 * 
	 * @return a string representation of the GUI component type
	 */
	public String getComponentType() {
		return componentType;
	}

	public String getContainer() {
		return container;
	}

	public String getComponentId() {
		return componentId;
	}

	/**
	 * Returns '.' unless a delimiter was passed in or read from KEY_DELIM.
	 */
	public char getDelim() {
		return delim;
	}

}
