// Stand-in for the host's plug-in interface.
package org.zeroturnaround.javarebel;

public interface Plugin {
	boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);
	String getAuthor();
	String getDescription();
	String getId();
	String getName();
	String getWebsite();
	String getSupportedVersions();
	String getTestedVersions();
	void preinit();
}
