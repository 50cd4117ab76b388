/*
 * Resolves a function name once, when a site is linked, by gathering every constructor or static
 * method whose parameter count fits. The choice among these candidates is made again on every
 * call. bootstrap builds the list with load, imports, statics and keep. The site collects the
 * arguments into an array for invokeFitting, which uses takes to check them against each
 * candidate's parameter types. Method invocation linkage reuses imports, load, statics and
 * invokeFitting.
 */
package fr.insalyon.citi.golo.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Links a function call; '#' stands for '.'. A qualified name is the constructor of the class it
 * names, else a static method of the class named before its last part. An unqualified name is a
 * static function of the caller class, else of the first module in the caller's $imports() that
 * has one, private functions included.
 */
public class FunctionCallSupport {

  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) throws Throwable {
    String qualified = name.replace('#', '.');
    int last = qualified.lastIndexOf('.');
    int arity = type.parameterCount();
    List<MethodHandle> candidates = new ArrayList<>();
    // A qualified name is first tried as a whole class name. For example, a#b#C loads a.b.C and
    // yields its public constructors; only if that class is absent is a.b taken as the owner of a
    // static method named C.
    Class<?> named = last < 0 ? null : load(caller.lookupClass(), qualified);
    if (named != null) {
      for (Constructor<?> constructor : named.getConstructors()) {
        keep(candidates, caller.unreflectConstructor(constructor), arity);
      }
    } else if (last >= 0) {
      Class<?> owner = load(caller.lookupClass(), qualified.substring(0, last));
      if (owner != null) {
        // getMethods limits this branch to public methods, inherited ones included, while the
        // unqualified branch uses declared methods, private ones included.
        statics(caller, owner.getMethods(), qualified.substring(last + 1), arity, candidates);
      }
    } else {
      List<Class<?>> modules = imports(caller);
      // The caller is searched before its imports, and once one module yields candidates the later
      // modules add nothing, so an earlier module hides same-named functions in later ones.
      modules.add(0, caller.lookupClass());
      for (Class<?> module : modules) {
        if (candidates.isEmpty()) {
          statics(caller, module.getDeclaredMethods(), name, arity, candidates);
        }
      }
    }
    if (candidates.isEmpty()) {
      throw new NoSuchMethodError("No function " + name + " taking " + arity + " arguments");
    }
    MethodHandle chooser = MethodHandles.lookup().findStatic(FunctionCallSupport.class, "invokeFitting", MethodType.methodType(Object.class, List.class, Object[].class));
    // The candidate list is bound first and the call's arguments are collected into one Object
    // array, so a site of any arity reaches invokeFitting as (List, Object[]).
    return new ConstantCallSite(MethodHandles.insertArguments(chooser, 0, candidates).asCollector(Object[].class, arity).asType(type));
  }

  /**
   * The class of that name through the caller's class loader, or null where there is none.
   */
  static Class<?> load(Class<?> caller, String name) {
    try {
      return Class.forName(name, true, caller.getClassLoader());
    } catch (ClassNotFoundException absent) {
      return null;
    }
  }

  /**
   * The modules that the caller's $imports() names, in order; names that are no class are passed
   * over.
   */
  static List<Class<?>> imports(MethodHandles.Lookup caller) throws Throwable {
    List<Class<?>> modules = new ArrayList<>();
    // A caller with no static $imports() makes findStatic throw, so both unqualified lookup and
    // augmentation lookup depend on it.
    MethodHandle imports = caller.findStatic(caller.lookupClass(), "$imports", MethodType.methodType(String[].class));
    for (String name : (String[]) imports.invoke()) {
      Class<?> module = load(caller.lookupClass(), name);
      if (module != null) {
        modules.add(module);
      }
    }
    return modules;
  }

  /**
   * Adds the static methods of that name that fit the argument count, private ones made accessible.
   */
  static void statics(MethodHandles.Lookup caller, Method[] methods, String name, int arity, List<MethodHandle> candidates) throws IllegalAccessException {
    for (Method method : methods) {
      if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) {
        // Lets unreflect give handles for private functions of other modules.
        method.setAccessible(true);
        keep(candidates, caller.unreflect(method), arity);
      }
    }
  }

  // A candidate fits when it takes that many parameters, or is varargs and collects the trailing ones.
  private static void keep(List<MethodHandle> candidates, MethodHandle candidate, int arity) {
    int count = candidate.type().parameterCount();
    // Example: a varargs method (String, Object...) has count 2, so it fits an arity of 1 or more,
    // and the array collects what is left.
    if (count == arity || candidate.isVarargsCollector() && count - 1 <= arity) {
      candidates.add(candidate);
    }
  }

  /**
   * Calls the first candidate whose parameter types take the actual arguments, unboxing as needed,
   * else the first one, which then fails on the arguments.
   */
  static Object invokeFitting(List<MethodHandle> candidates, Object[] arguments) throws Throwable {
    for (MethodHandle candidate : candidates) {
      if (takes(candidate, arguments)) {
        return candidate.invokeWithArguments(arguments);
      }
    }
    return candidates.get(0).invokeWithArguments(arguments);
  }

  private static boolean takes(MethodHandle candidate, Object[] arguments) {
    MethodType type = candidate.type();
    // For a varargs candidate the last parameter is the array, so the arguments from index fixed
    // onward are checked against its component type.
    int fixed = candidate.isVarargsCollector() ? type.parameterCount() - 1 : type.parameterCount();
    for (int i = 0; i < arguments.length; i++) {
      Class<?> parameter = i < fixed ? type.parameterType(i) : type.parameterType(fixed).getComponentType();
      // wrap maps a primitive parameter to its box, so an Integer argument passes an int
      // parameter; a null argument fits any reference parameter but no primitive one.
      Class<?> boxed = MethodType.methodType(parameter).wrap().returnType();
      if (arguments[i] == null ? parameter.isPrimitive() : !boxed.isInstance(arguments[i])) {
        return false;
      }
    }
    return true;
  }
}
