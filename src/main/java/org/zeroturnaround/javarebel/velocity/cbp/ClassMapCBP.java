/*
 * Rewrites a Velocity class-map class at load time so that its method cache is rebuilt whenever
 * the introspected class is reloaded. process first confirms the class shape: it needs methodCache
 * and clazz fields, a createMethodCache whose return type is the methodCache field type, and a
 * clazz of type Class. If any check fails it stops. Otherwise the class becomes a
 * ClassEventListener whose onClassEvent rebuilds methodCache, its constructors register each
 * instance, and findMethod checks for a reload before every lookup.
 */
package org.zeroturnaround.javarebel.velocity.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassMapCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Java source text rather than a logger, spliced into generated code, where it evaluates to the
   * Velocity-prefixed logger.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getInstance().productPrefix(\"Velocity\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.util");
    cp.importPackage("org.apache.velocity.util.introspection");

    // Runs before the shape checks, so even classes that are later skipped get this version
    // report.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"velocity\", getClass());");

    CtField cacheField = null;
    CtField clazzField = null;
    try {
      cacheField = ctClass.getDeclaredField("methodCache");
      clazzField = ctClass.getDeclaredField("clazz");
    } catch (NotFoundException e) { // not our target class
      return;
    }

    try {
      CtMethod m = ctClass.getDeclaredMethod("createMethodCache");
      // Compares the return-type suffix, e.g. a field signature "LCache;" matches a method
      // signature ending ")LCache;".
      if (!m.getSignature().endsWith(')' + cacheField.getSignature())) {
        return;
      }
    } catch (NotFoundException e) { // not our target class
      return;
    }

    if (!"Ljava/lang/Class;".equals(clazzField.getSignature())) {
      return; // this appears to be not the target class we expected
    }

    CtMethod createCacheMethod = ctClass.getDeclaredMethod("createMethodCache");
    // A parameter means createMethodCache needs a ConversionHandler, which is kept in a new field
    // so onClassEvent can pass it again.
    boolean hasConversionHandler = createCacheMethod.getParameterTypes().length > 0;

    if (hasConversionHandler) {
      ctClass.addField(CtField.make("private final ConversionHandler __jrConversionHandler;", ctClass));
    }

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    patchConstructors(ctClass, hasConversionHandler);

    implementClassEventListener(cp, ctClass, hasConversionHandler);

    // Clearing FINAL lets onClassEvent reassign the cache, and VOLATILE makes the new cache
    // visible to threads running findMethod.
    cacheField.setModifiers((cacheField.getModifiers() & ~Modifier.FINAL) | Modifier.VOLATILE);

    patchFindMethod(ctClass);
  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass, boolean hasConversionHandler) throws NotFoundException, CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public int priority() {\t return ClassEventListener.PRIORITY_DEFAULT;}", ctClass));

    // $0.clazz is this.clazz in Javassist source, and the argument list matches the
    // createMethodCache arity found in process.
    CtMethod onClassEventMethod = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" + LOG + ".log(\"Reloading velocity cache for: \" + $0.clazz);\t" + " methodCache = createMethodCache(" + (hasConversionHandler ? "this.__jrConversionHandler" : "") + ");}", ctClass);
    ctClass.addMethod(onClassEventMethod);
  }

  private void patchFindMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod findMethodMethod = ctClass.getDeclaredMethod("findMethod");
    // The reload check fires onClassEvent first, so a changed class gets a fresh cache before it
    // is read.
    findMethodMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload(clazz);");
  }

  private void patchConstructors(CtClass ctClass, boolean hasConversionHandler) throws CannotCompileException {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Skips constructors that delegate via this(...), so each instance registers once; $3 is
      // assumed to be the ConversionHandler argument.
      if (constructor.callsSuper()) {
        constructor.insertAfter("ReloaderFactory.getInstance().addHierarchyReloadListener($0.clazz, WeakUtil.weakCEL($0));" + (hasConversionHandler ? "this.__jrConversionHandler = $3;" : ""));
      }
    }
  }
}
