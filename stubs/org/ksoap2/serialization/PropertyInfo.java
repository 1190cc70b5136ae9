// Replacement for the ksoap2 library's PropertyInfo: one named request parameter.
package org.ksoap2.serialization;

public class PropertyInfo {
	private String name;
	private Object value;
	private Object type;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/** Kept for the callers; every value is written as text. */
	public void setType(Object type) {
		this.type = type;
	}
}
