/*
 * Dispatches a named method on the receiver's runtime class, repeating the whole search on every
 * call, so one site can serve receivers of different classes. invoke walks the receiver's type
 * hierarchy for public instance methods that take one argument fewer than it was given. Only when
 * none is found does it turn to augmentations, and then invokeFitting picks a candidate by the
 * argument classes. The caller's lookup, bound at link time, governs access and decides whose
 * imports apply.
 */
package fr.insalyon.citi.golo.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Links a method call whose first argument is the receiver. The method is found anew for each
 * call's receiver: a public instance method, reached through a public type that the receiver's
 * class extends or implements, else an augmentation from a module that the caller imports.
 */
public class MethodInvocationSupport {

  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type, int flags) throws ReflectiveOperationException {
    MethodHandle invoke = MethodHandles.lookup().findStatic(MethodInvocationSupport.class, "invoke", MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Object[].class));
    // The lookup and the name are bound first, then every argument, the receiver included, is
    // collected into an Object array.
    return new ConstantCallSite(MethodHandles.insertArguments(invoke, 0, caller, name).asCollector(Object[].class, type.parameterCount()).asType(type));
  }

  private static Object invoke(MethodHandles.Lookup caller, String name, Object[] arguments) throws Throwable {
    Class<?> receiver = arguments[0].getClass();
    List<MethodHandle> candidates = new ArrayList<>();
    List<Class<?>> types = new ArrayList<>(List.of(receiver));
    // types grows while it is walked, so the receiver's class is visited first, then its
    // superclasses and interfaces breadth first, until none are left.
    for (int i = 0; i < types.size(); i++) {
      Class<?> type = types.get(i);
      if (type.getSuperclass() != null) {
        types.add(type.getSuperclass());
      }
      types.addAll(List.of(type.getInterfaces()));
      // Only public types in exported packages are searched, so a method on a hidden
      // implementation class is reached through a public supertype instead.
      if (Modifier.isPublic(type.getModifiers()) && type.getModule().isExported(type.getPackageName())) {
        for (Method method : type.getDeclaredMethods()) {
          int modifiers = method.getModifiers();
          if (method.getName().equals(name) && Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && method.getParameterCount() == arguments.length - 1) {
            candidates.add(caller.findVirtual(type, name, MethodType.methodType(method.getReturnType(), method.getParameterTypes())));
          }
        }
      }
    }
    if (candidates.isEmpty()) {
      // Reached only when the receiver has no real method of that name and parameter count, so a
      // real method always takes precedence over an augmentation.
      augmentations(caller, name, arguments, candidates);
    }
    if (candidates.isEmpty()) {
      throw new NoSuchMethodError(name + " taking " + (arguments.length - 1) + " arguments on " + receiver.getName());
    }
    return FunctionCallSupport.invokeFitting(candidates, arguments);
  }

  /**
   * Adds the augmentations: the methods of that name in <module>$<type with . as $>, for each module
   * that the caller imports and each type in its $augmentations() of which the receiver is an
   * instance. A listed type whose class is absent is passed over.
   */
  private static void augmentations(MethodHandles.Lookup caller, String name, Object[] arguments, List<MethodHandle> candidates) throws Throwable {
    for (Class<?> module : FunctionCallSupport.imports(caller)) {
      for (Method augmentations : module.getMethods()) {
        if (augmentations.getName().equals("$augmentations")) {
          for (String augmented : (String[]) augmentations.invoke(null)) {
            Class<?> type = FunctionCallSupport.load(caller.lookupClass(), augmented);
            if (type != null && type.isInstance(arguments[0])) {
              // Example: module a.M augmenting java.util.Map is looked up as class
              // a.M$java$util$Map.
              Class<?> augmentation = FunctionCallSupport.load(caller.lookupClass(), module.getName() + "$" + augmented.replace('.', '$'));
              if (augmentation != null) {
                // The full argument count is used here, because an augmentation takes the receiver
                // as its first parameter.
                FunctionCallSupport.statics(caller, augmentation.getMethods(), name, arguments.length, candidates);
              }
            }
          }
        }
      }
    }
  }
}
