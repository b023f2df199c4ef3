// Stand-in for the host's registry of bytecode processors, kept by the file name of the class they patch.
package org.zeroturnaround.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class IntegrationFactory {
	private static final IntegrationFactory instance = new IntegrationFactory();
	final Map<String, CacheAwareJavassistClassBytecodeProcessor> processors = new HashMap<>();

	public static IntegrationFactory getInstance() {
		return instance;
	}

	public void addIntegrationProcessor(ClassLoader cl, String className, CacheAwareJavassistClassBytecodeProcessor processor) {
		processors.put(className.replace('.', '/'), processor);
	}
}
