// Stand-in for the host's reloader, which is its own factory here: a class counts as reloaded when its class file, or a superclass's, changes.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReloaderFactory {
	private static final ReloaderFactory instance = new ReloaderFactory();
	private final Map<Class, List<ClassEventListener>> listeners = new HashMap<>();
	private final Map<Class, Long> stamps = new HashMap<>();

	public static ReloaderFactory getInstance() {
		return instance;
	}

	public synchronized void addHierarchyReloadListener(Class klass, ClassEventListener listener) {
		listeners.computeIfAbsent(klass, k -> new ArrayList<>()).add(listener);
		stamps.put(klass, stamp(klass));
	}

	public synchronized void checkAndReload(Class klass) {
		Long stamp = stamp(klass);
		Long before = stamps.put(klass, stamp);
		if (before != null && !before.equals(stamp)) {
			for (ClassEventListener listener : listeners.getOrDefault(klass, Collections.emptyList())) {
				listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
			}
		}
	}

	private static long stamp(Class klass) {
		long stamp = 0;
		for (Class c = klass; c != null && c.getClassLoader() != null; c = c.getSuperclass()) {
			URL url = c.getClassLoader().getResource(c.getName().replace('.', '/') + ".class");
			if (url != null && "file".equals(url.getProtocol())) {
				stamp = stamp * 31 + new File(url.getPath()).lastModified();
			}
		}
		return stamp;
	}
}
