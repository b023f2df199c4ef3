// Stand-in for the class-reloading agent: loads the plug-in named by the agent argument and applies its processors.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class Agent {
	public static void premain(String pluginClassName, Instrumentation inst) throws Exception {
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		Plugin plugin = (Plugin) cl.loadClass(pluginClassName).getDeclaredConstructor().newInstance();
		boolean enabled = plugin.checkDependencies(cl, name -> cl.getResource(name.replace('.', '/') + ".class"));
		LoggerFactory.getInstance().log(plugin.getName() + (enabled ? " enabled" : " not enabled"));
		if (!enabled) {
			return;
		}
		plugin.preinit();
		inst.addTransformer(new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String name, Class<?> c, ProtectionDomain pd, byte[] bytecode) {
				CacheAwareJavassistClassBytecodeProcessor processor = IntegrationFactory.getInstance().processors.get(name);
				try {
					return processor == null ? null : processor.process(loader, name.replace('/', '.'), bytecode);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		});
	}
}
