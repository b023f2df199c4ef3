// Stand-in for the host's listener of class reloads.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
	int PRIORITY_DEFAULT = 0;
	int EVENT_RELOADED = 1;

	void onClassEvent(int eventType, Class klass);

	int priority();
}
