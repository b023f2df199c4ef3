/*
 * Tests the Velocity plug-in in three ways: its dependency check against a lookup of class files,
 * the rebuild of the patched ClassMap's method cache once the bean's class file changes, and the
 * bytecode processor's output for ClassMap and for an unrelated class. The cache test passes only
 * when ClassMap was already patched as it loaded.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import org.apache.velocity.runtime.log.Log;
import org.apache.velocity.util.introspection.ClassMap;
import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.velocity.VelocityPlugin;
import org.zeroturnaround.javarebel.velocity.cbp.ClassMapCBP;

public class VelocityPluginTest {
	static final String CLASS_MAP = "org.apache.velocity.util.introspection.ClassMap";
	/**
	 * Its timestamp is moved later to imitate a reload, so this must be a file: URL, or new
	 * File(URI) throws.
	 */
	static final URL EXAMPLE = Example.class.getResource("Example.class");

	@Test
	public void findsVelocityByClassMapFile() {
		// The lookup answers only for the ClassMap name, so true shows that the check asks for
		// that class; the second call finds nothing and must report false.
		assertTrue(new VelocityPlugin().checkDependencies(null, name -> CLASS_MAP.equals(name) ? EXAMPLE : null));
		assertFalse(new VelocityPlugin().checkDependencies(null, name -> null));
	}

	@Test
	public void rebuildsCacheWhenBeanIsReloaded() throws Exception {
		ClassMap map = new ClassMap(Example.class, new Log());
		// The real ClassMap does not implement this interface, so this holds only if ClassMap was
		// patched as it loaded.
		assertTrue(map instanceof ClassEventListener);
		Field cache = ClassMap.class.getDeclaredField("methodCache");
		cache.setAccessible(true);
		// The cache is private, so it is read by reflection to compare its identity.
		Object before = cache.get(map);
		assertNotNull(map.findMethod("getName", new Object[0]));
		// While the class is unchanged, the lookup keeps the same cache object.
		assertSame(before, cache.get(map));
		File file = new File(EXAMPLE.toURI());
		// Two seconds later changes the file time that ReloaderFactory folds into its stamp, so
		// the next lookup should build a new cache.
		file.setLastModified(file.lastModified() + 2000);
		assertNotNull(map.findMethod("getName", new Object[0]));
		assertNotSame(before, cache.get(map));
	}

	@Test
	public void patchesConversionHandlerClassMapOnly() throws Exception {
		URL handler = ClassLoader.getSystemResource("org/apache/velocity/util/introspection/ConversionHandler.class");
		// Reads the ClassMap that sits beside ConversionHandler's class file.
		CtClass map = process(CLASS_MAP, new URL(handler.toString().replace("ConversionHandler", "ClassMap")));
		assertNotNull(map.getDeclaredField("__jrConversionHandler"));
		assertTrue(isListener(map));
		// Other classes are not given the listener interface.
		assertFalse(isListener(process("Example", EXAMPLE)));
	}

	static CtClass process(String className, URL url) throws Exception {
		byte[] bytecode = new ClassMapCBP().process(VelocityPluginTest.class.getClassLoader(), className, url.openStream().readAllBytes());
		return new ClassPool().makeClass(new ByteArrayInputStream(bytecode));
	}

	static boolean isListener(CtClass ctClass) {
		// Counts only interfaces that the class file declares directly.
		return Arrays.asList(ctClass.getClassFile().getInterfaces()).contains(ClassEventListener.class.getName());
	}
}
