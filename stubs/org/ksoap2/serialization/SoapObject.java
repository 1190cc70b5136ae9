// Replacement for the ksoap2 library's SoapObject: a method call (namespace, name, parameters in order).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Returns nothing here, unlike ksoap2, whose addProperty returns the SoapObject for chaining.
	 */
	public void addProperty(PropertyInfo property) {
		properties.add(property);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public List<PropertyInfo> getProperties() {
		return Collections.unmodifiableList(properties);
	}
}
