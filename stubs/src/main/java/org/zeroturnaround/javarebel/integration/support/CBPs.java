// Stand-in for the host's helpers for patching classes with Javassist.
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

public class CBPs {
	private final CtClass ctClass;

	private CBPs(CtClass ctClass) {
		this.ctClass = ctClass;
	}

	public static CBPs process(ClassPool cp, CtClass ctClass) {
		return new CBPs(ctClass);
	}

	public void insertAfterLeafCtors(String code) throws CannotCompileException {
		for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
			if (constructor.callsSuper()) {
				constructor.insertAfter(code);
			}
		}
	}
}
