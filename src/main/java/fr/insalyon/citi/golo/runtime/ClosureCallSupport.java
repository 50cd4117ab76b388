/*
 * Turns a closure call into a plain MethodHandle invocation that is fixed at link time.
 */
package fr.insalyon.citi.golo.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Links a closure call: the first argument is the closure, a MethodHandle, called with the
 * remaining arguments, converted as MethodHandle.invoke does. The name is only a label.
 */
public class ClosureCallSupport {

  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    // Dropping the first parameter leaves the closure's own call type; the invoker then takes the
    // closure first and converts the rest as invoke does.
    return new ConstantCallSite(MethodHandles.invoker(type.dropParameterTypes(0, 1)));
  }
}
