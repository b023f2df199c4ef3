// Stand-in for the host's report of the versions of the products it patches.
package org.zeroturnaround.javarebel.util;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {
	private static final Set<String> reported = new HashSet<>();

	public static synchronized void reportPackageImplVersion(String product, Class klass) {
		if (reported.add(product)) {
			LoggerFactory.getInstance().log(product + " " + klass.getPackage().getImplementationVersion());
		}
	}
}
