// Stand-in for the host's lookup of class files that does not load the classes.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
	URL getClassResource(String className);
}
