// Stand-in for the host's weak listener wrapper.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {
	public static ClassEventListener weakCEL(ClassEventListener listener) {
		final WeakReference<ClassEventListener> ref = new WeakReference<>(listener);
		return new ClassEventListener() {
			public void onClassEvent(int eventType, Class klass) {
				ClassEventListener l = ref.get();
				if (l != null) {
					l.onClassEvent(eventType, klass);
				}
			}

			public int priority() {
				return PRIORITY_DEFAULT;
			}
		};
	}
}
