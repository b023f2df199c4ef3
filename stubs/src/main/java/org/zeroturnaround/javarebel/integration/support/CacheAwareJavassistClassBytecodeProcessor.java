// Stand-in for the host's base of Javassist bytecode processors.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

public abstract class CacheAwareJavassistClassBytecodeProcessor {
	public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

	public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
		ClassPool cp = new ClassPool();
		if (cl != null) {
			cp.appendClassPath(new LoaderClassPath(cl));
		}
		cp.appendSystemPath();
		CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
		process(cp, cl, ctClass);
		return ctClass.toBytecode();
	}
}
