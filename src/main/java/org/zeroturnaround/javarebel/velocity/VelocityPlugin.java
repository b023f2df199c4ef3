/*
 * Registers a JRebel plugin for Velocity that applies only when Velocity's ClassMap class can be
 * found. checkDependencies makes that test, and preinit then registers ClassMapCBP as the
 * integration processor for ClassMap, using this plugin's class loader. The remaining methods
 * return fixed metadata.
 */
package org.zeroturnaround.javarebel.velocity;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.velocity.cbp.ClassMapCBP;

public class VelocityPlugin implements Plugin {

	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		// Only ClassMap's presence is tested, so a null lookup makes the plugin report its
		// dependencies as missing.
		return (crs.getClassResource("org.apache.velocity.util.introspection.ClassMap") != null);
	}

	public String getAuthor() {
		return null;
	}

	public String getDescription() {
		String description =
			"Velocity has a method cache for its known beans that prevents changes to those beans "
			+ "(new getter methods) to become accessible from associated Velocity templates. "
			+ "The plugin remedies this by triggering a cache rebuild each time a bean accessed by velocity has been reloaded by JRebel. "
			+ "The implementation is fine-grained: cache will be emptied only for the bean that was reloaded.";
		return description;
	}

	public String getId() {
		return "velocity_plugin";
	}


	public String getName() {
		return "Velocity plugin";
	}

	public String getWebsite() {
		return null;
	}

	public String getSupportedVersions() {
		return "1.6.x, probably others as well";
	}

	public String getTestedVersions() {
		return "1.6.3";
	}

	public void preinit() {
		// The class is resolved by name on the first call and cached in the static field, and
		// later calls reuse it.
		ClassLoader cl = ((velocityPluginClass == null) ?
				(velocityPluginClass = classForName("org.zeroturnaround.javarebel.velocity.VelocityPlugin"))
				: velocityPluginClass).getClassLoader();
		IntegrationFactory.getInstance().addIntegrationProcessor(
				cl,
				"org.apache.velocity.util.introspection.ClassMap",
				new ClassMapCBP());
	}

	// Lazily resolved reference to this plugin's class
	static Class velocityPluginClass;
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (final ClassNotFoundException x) {
			// The checked lookup failure becomes an unchecked error, with the original exception
			// kept as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
		}
	}
}
