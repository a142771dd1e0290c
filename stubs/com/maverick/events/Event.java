// Stand-in for the SSH library's event: an id and named attributes.
package com.maverick.events;

import java.util.HashMap;
import java.util.Map;

public class Event {
	private final int id;
	private final Map<String, Object> attributes = new HashMap<>();

	/**
	 * Source and state are dropped here, unlike the library's event, which keeps both.
	 */
	public Event(Object source, int id, boolean state) {
		this.id = id;
	}

	public Event addAttribute(String name, Object value) {
		attributes.put(name, value);
		return this;
	}

	public int getId() {
		return id;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}
}
