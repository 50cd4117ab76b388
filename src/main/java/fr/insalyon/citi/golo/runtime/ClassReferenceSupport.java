/*
 * Resolves a class reference once, at link time, so the site then always returns the same Class
 * object.
 */
package fr.insalyon.citi.golo.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Links a class reference: the name is a class name with '#' for '.', loaded through the caller's
 * class loader, and the site returns that class.
 */
public class ClassReferenceSupport {

  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) throws ClassNotFoundException {
    // With initialize set to true, static initializers run at link time; a missing class fails
    // linking with ClassNotFoundException.
    Class<?> named = Class.forName(name.replace('#', '.'), true, caller.lookupClass().getClassLoader());
    return new ConstantCallSite(MethodHandles.constant(Class.class, named).asType(type));
  }
}
