// Stand-in for the SSH library's event service: hands each fired event to every listener.
package com.maverick.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventServiceImplementation {
	private static final EventServiceImplementation INSTANCE = new EventServiceImplementation();
	private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

	public static EventServiceImplementation getInstance() {
		return INSTANCE;
	}

	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	public void fireEvent(Event evt) {
		for (EventListener l : listeners) {
			l.processEvent(evt);
		}
	}
}
