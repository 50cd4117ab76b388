/*
 * Routes a few collection and closure helpers through dynamic call sites instead of direct Java
 * calls. Each *Site method links its call site once, using one of the Golo runtime bootstrap
 * handles, and stores either the result or the LinkageError in a shared Linkage cell. It then
 * invokes the site's target with invokeExact. The two private helpers, _closureWithIndexArgument
 * and _newWithSameType, are built only from these site methods, so equals, not, oftype, is and
 * plus follow the runtime's dynamic operator semantics. Cells are filled first-writer-wins, so
 * concurrent first calls end up sharing one linked site.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.ClassReferenceSupport;
import fr.insalyon.citi.golo.runtime.FunctionCallSupport;
import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;
import fr.insalyon.citi.golo.runtime.OperatorSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

public class StandardAugmentations {

  /**
   * Returns a fresh array on each call: the module itself, its Predefined companion and this
   * class, in that order.
   */
  public static String[] $imports() { return new String[]{"brarenor", "brarenor.Predefined", "brarenor.StandardAugmentations"}; }

  /**
   * Lets a closure be called with an extra leading argument, such as an index. A closure whose
   * type takes no parameters is wrapped with MethodHandles.dropArguments so that it accepts one
   * Object at position 0 and ignores it. A closure with one or more parameters is returned
   * unchanged. For example, a closure of type ()Object becomes (Object)Object, while one of type
   * (Object)Object stays as it is.
   */
  private static Object _closureWithIndexArgument(Object closure) {
    Object alignedClosure;
    // The count comes from the handle's type() and is compared to 0 through the dynamic equals
    // operator, whose result is then unboxed as a Boolean.
    if ((Boolean) equalsSite(parameterCountSite(typeSite(closure)), 0)) {
      // Position 0 together with the single Object.class type puts the new ignored parameter
      // before any existing ones.
      alignedClosure = dropArgumentsSite(closure, 0, objectClassSite());
    } else {
      alignedClosure = closure;
    }
    return alignedClosure;
  }

  /**
   * Creates an empty collection of the same kind as self, first by calling newInstance on its
   * runtime class, so a HashSet argument yields a new HashSet.
   */
  private static Object _newWithSameType(Object self) {
    try {
      Object newCollection;
      try {
        // Class.newInstance needs a concrete class with a no-argument constructor; interfaces,
        // abstract classes and classes lacking such a constructor throw InstantiationException.
        newCollection = newInstanceSite(getClassSite(self));
      } catch (Throwable throwable) {
        // Only InstantiationException leads to the fallback below; any other failure, such as an
        // IllegalAccessException from a non-public constructor, is rethrown unchanged.
        if ((Boolean) notSite(ofTypeThrowable(throwable, instantiationExceptionClassSite()))) {
          throw throwable;
        } else {
          // No usable no-arg constructor: fall back to a default implementation of the same kind
          if ((Boolean) ofTypeRandomAccess(self, randomAccessClassSite())) {
            // RandomAccess is tested before List, so an array-backed list gets an ArrayList and
            // only non-random-access lists reach the LinkedList branch.
            newCollection = newArrayListSite();
          } else if ((Boolean) ofTypeList(self, listClassSite())) {
            newCollection = newLinkedListSite();
          } else if ((Boolean) ofTypeSet(self, setClassSite())) {
            newCollection = newHashSetSite();
          } else if ((Boolean) ofTypeMap(self, mapClassSite())) {
            newCollection = newHashMapSite();
          } else {
            // An object that is none of the four kinds, for example a plain Iterable, leaves
            // newCollection null.
            newCollection = null;
          }
          // The message joins the fixed prefix and self's class through the dynamic plus operator,
          // so it ends with the class of the object that could not be copied.
          if ((Boolean) isSite(newCollection, null)) {
            raiseSite(plusSite("Cannot create a new collection from ", getClassForMessageSite(self)));
          }
        }
      }
      // A fallback collection is empty and keeps only the interface kind of self, not its concrete
      // class.
      return newCollection;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /**
   * Lists the type names this module augments, returned as a fresh array on each call.
   */
  public static String[] $augmentations() {
    return new String[]{"java.lang.Number", "java.lang.invoke.MethodHandle", "java.util.Map", "java.util.List", "java.lang.Iterable", "java.lang.String", "java.util.Set", "java.util.Collection"};
  }

  /**
   * Casts to the inferred type parameter, which the caller's context makes RuntimeException, so
   * any Throwable is thrown unchecked. The method never returns normally, and writing throw
   * rethrow(...) satisfies the compiler's reachability analysis.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  /**
   * Links the equals operator with an (Object,Object)Object type on first use. The same check,
   * link, cache and invoke pattern repeats in every *Site method, each with its own cell index.
   */
  private static Object equalsSite(Object x, Object y) {
  Linkage linked = Linkage.cells.get(0);
  // A null cell means nothing has been linked yet. Two threads may both bootstrap here, but keep
  // stores only the first result.
  if (linked == null) {
    try {
      linked = Linkage.keep(0, Linkage.site(operatorHandle(), java.lang.invoke.MethodHandles.lookup(), "equals", binaryOpType(), 2), null);
    } catch(LinkageError error) {
      // A failed link is cached too, so every later call rethrows the same LinkageError instead of
      // retrying the bootstrap.
      linked = Linkage.keep(0, null, error);
    }
  }
  try {
    // invokeExact requires the call's static type to match the target type exactly, hence the
    // Object arguments and the (Object) cast. Linkage.site has already checked that the target has
    // this type.
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(x, y);
  } catch(Throwable throwable) {
    // Anything the target throws, including checked exceptions, passes through without wrapping.
    throw Linkage.pass(throwable);
  }
  }
  /**
   * Resolves OperatorSupport.bootstrap once and caches it; the equals, not, oftype, is and plus
   * sites all link through this handle.
   */
  private static MethodHandle operatorHandle() {
  Linkage linked = Linkage.cells.get(1);
  if (linked == null) {
    try {
      // The lookup asks for the four-parameter bootstrap signature ending in int; each site
      // supplies the int value, which is passed straight through.
      linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(OperatorSupport.class, "bootstrap", bootstrapMethodTypeWithInt()), null);
    } catch(ReflectiveOperationException error) {
      // A reflective failure is converted into the matching LinkageError before caching, so get()
      // can throw it without a checked declaration.
      linked = Linkage.keep(1, null, Linkage.failure(error));
    } catch(LinkageError error) {
      linked = Linkage.keep(1, null, error);
    }
  }
  return (MethodHandle) linked.get();
  }
  /**
   * The (Lookup, String, MethodType, int)CallSite shape is shared by the operator and
   * method-invocation bootstraps.
   */
  private static java.lang.invoke.MethodType bootstrapMethodTypeWithInt() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, int.class);
  }
  private static java.lang.invoke.MethodType binaryOpType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, java.lang.Object.class, java.lang.Object.class);
  }
  /**
   * Calls parameterCount on whatever receiver is given; the method-invocation bootstrap picks the
   * target from the receiver at run time.
   */
  private static Object parameterCountSite(Object receiver) {
  Linkage linked = Linkage.cells.get(2);
  if (linked == null) {
    try {
      linked = Linkage.keep(2, Linkage.site(methodInvocationHandle(), java.lang.invoke.MethodHandles.lookup(), "parameterCount", unaryType(), 0), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(2, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(receiver);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  /**
   * Resolves MethodInvocationSupport.bootstrap once; it is shared by the type, parameterCount,
   * newInstance and both getClass sites.
   */
  private static MethodHandle methodInvocationHandle() {
  Linkage linked = Linkage.cells.get(3);
  if (linked == null) {
    try {
      linked = Linkage.keep(3, java.lang.invoke.MethodHandles.lookup().findStatic(MethodInvocationSupport.class, "bootstrap", bootstrapMethodTypeWithInt()), null);
    } catch(ReflectiveOperationException error) {
      linked = Linkage.keep(3, null, Linkage.failure(error));
    } catch(LinkageError error) {
      linked = Linkage.keep(3, null, error);
    }
  }
  return (MethodHandle) linked.get();
  }
  private static java.lang.invoke.MethodType unaryType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, java.lang.Object.class);
  }
  private static Object typeSite(Object self) {
  Linkage linked = Linkage.cells.get(4);
  if (linked == null) {
    try {
      linked = Linkage.keep(4, Linkage.site(methodInvocationHandle(), java.lang.invoke.MethodHandles.lookup(), "type", unaryType(), 0), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(4, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(self);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  /**
   * Calls the static MethodHandles.dropArguments through the function-call bootstrap; the site
   * name writes the qualified Java name with '#' where the dots would be.
   */
  private static Object dropArgumentsSite(Object target, Object position, Object valueTypes) {
  Linkage linked = Linkage.cells.get(5);
  if (linked == null) {
    try {
      linked = Linkage.keep(5, Linkage.site(functionCallHandle(), java.lang.invoke.MethodHandles.lookup(), "java#lang#invoke#MethodHandles#dropArguments", ternaryType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(5, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(target, position, valueTypes);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  /**
   * Resolves the function-call bootstrap, which takes the three-argument signature with no
   * trailing int. It backs dropArguments, the four collection constructors and raise.
   */
  private static MethodHandle functionCallHandle() {
  Linkage linked = Linkage.cells.get(6);
  if (linked == null) {
    try {
      linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(FunctionCallSupport.class, "bootstrap", bootstrapMethodType()), null);
    } catch(ReflectiveOperationException error) {
      linked = Linkage.keep(6, null, Linkage.failure(error));
    } catch(LinkageError error) {
      linked = Linkage.keep(6, null, error);
    }
  }
  return (MethodHandle) linked.get();
  }
  private static java.lang.invoke.MethodType bootstrapMethodType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
  }
  private static java.lang.invoke.MethodType ternaryType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class);
  }
  /**
   * Yields Object.class through the class-reference bootstrap. Because the site type is ()Class,
   * the invocation casts its result to Class rather than Object.
   */
  private static Class objectClassSite() {
  Linkage linked = Linkage.cells.get(7);
  if (linked == null) {
    try {
      linked = Linkage.keep(7, Linkage.site(classReferenceHandle(), java.lang.invoke.MethodHandles.lookup(), "java#lang#Object", noArgClassType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(7, null, error);
    }
  }
  try {
    return (Class)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static MethodHandle classReferenceHandle() {
  Linkage linked = Linkage.cells.get(8);
  if (linked == null) {
    try {
      linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(ClassReferenceSupport.class, "bootstrap", bootstrapMethodType()), null);
    } catch(ReflectiveOperationException error) {
      linked = Linkage.keep(8, null, Linkage.failure(error));
    } catch(LinkageError error) {
      linked = Linkage.keep(8, null, error);
    }
  }
  return (MethodHandle) linked.get();
  }
  private static java.lang.invoke.MethodType noArgClassType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Class.class);
  }
  /**
   * Invokes newInstance on the receiver, which _newWithSameType supplies as a Class object.
   */
  private static Object newInstanceSite(Object receiver) {
  Linkage linked = Linkage.cells.get(9);
  if (linked == null) {
    try {
      linked = Linkage.keep(9, Linkage.site(methodInvocationHandle(), java.lang.invoke.MethodHandles.lookup(), "newInstance", unaryType(), 0), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(9, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(receiver);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  /**
   * getClass has two separate cells, 10 here and 29 for the error message, so the two uses link
   * and cache independently.
   */
  private static Object getClassSite(Object receiver) {
  Linkage linked = Linkage.cells.get(10);
  if (linked == null) {
    try {
      linked = Linkage.keep(10, Linkage.site(methodInvocationHandle(), java.lang.invoke.MethodHandles.lookup(), "getClass", unaryType(), 0), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(10, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(receiver);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Object notSite(Object x) {
  Linkage linked = Linkage.cells.get(11);
  if (linked == null) {
    try {
      linked = Linkage.keep(11, Linkage.site(operatorHandle(), java.lang.invoke.MethodHandles.lookup(), "not", unaryType(), 1), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(11, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(x);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  /**
   * Each oftype use (cells 12, 14, 17 and 23) is its own call site, even though all of them link
   * the same operator.
   */
  private static Object ofTypeThrowable(Object x, Object y) {
  Linkage linked = Linkage.cells.get(12);
  if (linked == null) {
    try {
      linked = Linkage.keep(12, Linkage.site(operatorHandle(), java.lang.invoke.MethodHandles.lookup(), "oftype", binaryOpType(), 2), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(12, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(x, y);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Class instantiationExceptionClassSite() {
  Linkage linked = Linkage.cells.get(13);
  if (linked == null) {
    try {
      linked = Linkage.keep(13, Linkage.site(classReferenceHandle(), java.lang.invoke.MethodHandles.lookup(), "java#lang#InstantiationException", noArgClassType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(13, null, error);
    }
  }
  try {
    return (Class)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Object ofTypeRandomAccess(Object x, Object y) {
  Linkage linked = Linkage.cells.get(14);
  if (linked == null) {
    try {
      linked = Linkage.keep(14, Linkage.site(operatorHandle(), java.lang.invoke.MethodHandles.lookup(), "oftype", binaryOpType(), 2), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(14, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(x, y);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Class randomAccessClassSite() {
  Linkage linked = Linkage.cells.get(15);
  if (linked == null) {
    try {
      linked = Linkage.keep(15, Linkage.site(classReferenceHandle(), java.lang.invoke.MethodHandles.lookup(), "java#util#RandomAccess", noArgClassType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(15, null, error);
    }
  }
  try {
    return (Class)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  /**
   * Invokes the ArrayList no-argument constructor by name and returns the new list typed as
   * Object.
   */
  private static Object newArrayListSite() {
  Linkage linked = Linkage.cells.get(16);
  if (linked == null) {
    try {
      linked = Linkage.keep(16, Linkage.site(functionCallHandle(), java.lang.invoke.MethodHandles.lookup(), "java#util#ArrayList", noArgObjectType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(16, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static java.lang.invoke.MethodType noArgObjectType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class);
  }
  private static Object ofTypeList(Object x, Object y) {
  Linkage linked = Linkage.cells.get(17);
  if (linked == null) {
    try {
      linked = Linkage.keep(17, Linkage.site(operatorHandle(), java.lang.invoke.MethodHandles.lookup(), "oftype", binaryOpType(), 2), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(17, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(x, y);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Class listClassSite() {
  Linkage linked = Linkage.cells.get(18);
  if (linked == null) {
    try {
      linked = Linkage.keep(18, Linkage.site(classReferenceHandle(), java.lang.invoke.MethodHandles.lookup(), "java#util#List", noArgClassType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(18, null, error);
    }
  }
  try {
    return (Class)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Object newLinkedListSite() {
  Linkage linked = Linkage.cells.get(19);
  if (linked == null) {
    try {
      linked = Linkage.keep(19, Linkage.site(functionCallHandle(), java.lang.invoke.MethodHandles.lookup(), "java#util#LinkedList", noArgObjectType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(19, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Object ofTypeSet(Object x, Object y) {
  Linkage linked = Linkage.cells.get(20);
  if (linked == null) {
    try {
      linked = Linkage.keep(20, Linkage.site(operatorHandle(), java.lang.invoke.MethodHandles.lookup(), "oftype", binaryOpType(), 2), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(20, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(x, y);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Class setClassSite() {
  Linkage linked = Linkage.cells.get(21);
  if (linked == null) {
    try {
      linked = Linkage.keep(21, Linkage.site(classReferenceHandle(), java.lang.invoke.MethodHandles.lookup(), "java#util#Set", noArgClassType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(21, null, error);
    }
  }
  try {
    return (Class)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Object newHashSetSite() {
  Linkage linked = Linkage.cells.get(22);
  if (linked == null) {
    try {
      linked = Linkage.keep(22, Linkage.site(functionCallHandle(), java.lang.invoke.MethodHandles.lookup(), "java#util#HashSet", noArgObjectType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(22, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Object ofTypeMap(Object x, Object y) {
  Linkage linked = Linkage.cells.get(23);
  if (linked == null) {
    try {
      linked = Linkage.keep(23, Linkage.site(operatorHandle(), java.lang.invoke.MethodHandles.lookup(), "oftype", binaryOpType(), 2), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(23, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(x, y);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Class mapClassSite() {
  Linkage linked = Linkage.cells.get(24);
  if (linked == null) {
    try {
      linked = Linkage.keep(24, Linkage.site(classReferenceHandle(), java.lang.invoke.MethodHandles.lookup(), "java#util#Map", noArgClassType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(24, null, error);
    }
  }
  try {
    return (Class)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Object newHashMapSite() {
  Linkage linked = Linkage.cells.get(25);
  if (linked == null) {
    try {
      linked = Linkage.keep(25, Linkage.site(functionCallHandle(), java.lang.invoke.MethodHandles.lookup(), "java#util#HashMap", noArgObjectType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(25, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact();
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  /**
   * Links the is operator; _newWithSameType uses it only with null as the second operand.
   */
  private static Object isSite(Object x, Object y) {
  Linkage linked = Linkage.cells.get(26);
  if (linked == null) {
    try {
      linked = Linkage.keep(26, Linkage.site(operatorHandle(), java.lang.invoke.MethodHandles.lookup(), "is", binaryOpType(), 2), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(26, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(x, y);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  /**
   * Calls the raise function with the built message; its caller ignores the returned value.
   */
  private static Object raiseSite(Object message) {
  Linkage linked = Linkage.cells.get(27);
  if (linked == null) {
    try {
      linked = Linkage.keep(27, Linkage.site(functionCallHandle(), java.lang.invoke.MethodHandles.lookup(), "raise", unaryType()), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(27, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(message);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Object plusSite(Object x, Object y) {
  Linkage linked = Linkage.cells.get(28);
  if (linked == null) {
    try {
      linked = Linkage.keep(28, Linkage.site(operatorHandle(), java.lang.invoke.MethodHandles.lookup(), "plus", binaryOpType(), 2), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(28, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(x, y);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  private static Object getClassForMessageSite(Object receiver) {
  Linkage linked = Linkage.cells.get(29);
  if (linked == null) {
    try {
      linked = Linkage.keep(29, Linkage.site(methodInvocationHandle(), java.lang.invoke.MethodHandles.lookup(), "getClass", unaryType(), 0), null);
    } catch(LinkageError error) {
      linked = Linkage.keep(29, null, error);
    }
  }
  try {
    return (Object)((CallSite) linked.get()).getTarget().invokeExact(receiver);
  } catch(Throwable throwable) {
    throw Linkage.pass(throwable);
  }
  }
  /**
   * Holds the outcome of one linking attempt: either the linked value (a CallSite or a bootstrap
   * MethodHandle) or the LinkageError that linking failed with. Once stored in a cell, an outcome
   * is never replaced.
   */
  private static final class Linkage {
  /**
   * Thirty slots, indexed 0 to 29, one for each site or bootstrap handle in this class. A new site
   * needs an unused index and, past 29, a larger array.
   */
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(30);
  final Object value;
  final LinkageError error;
  Linkage(Object value, LinkageError error) {
    this.value = value; this.error = error;
  }
  /**
   * compareAndSet from null makes the first stored Linkage win. A thread that loses the race
   * discards its own result and returns the winner's, so all callers of a cell share one call
   * site.
   */
  static Linkage keep(int cell, Object value, LinkageError error) {
    cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell);
  }
  /**
   * Rethrows the cached error on every call when linking failed; otherwise returns the stored
   * value.
   */
  Object get() {
    if (error != null) throw error; return value;
  }
  /**
   * Runs the bootstrap with (lookup, name, type, and an optional int) and checks its result the
   * way invokedynamic linkage would. The result must be a CallSite whose target type equals
   * arguments[2], the requested MethodType. Errors propagate unchanged, and any other throwable is
   * wrapped in a BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        // With this check, a target of the wrong type fails at link time instead of later inside
        // invokeExact.
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
        return made;
      } catch (Error e) { throw e; }
      catch (Throwable e) { throw new BootstrapMethodError(e); }
  }
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
        if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
        if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) { throw e; }
      catch (Throwable e) { throw new BootstrapMethodError(e); }
  }
  /**
   * Maps a reflective lookup failure to the matching LinkageError: IllegalAccessException to
   * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
   * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
   */
  static LinkageError failure(ReflectiveOperationException cause) {
    // If the reflective exception already wraps a LinkageError, that error is returned as it is.
    if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
    LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
    if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
    if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
    // The new error's cause is the underlying cause when one exists; otherwise it is the
    // reflective exception itself.
    result.initCause(cause.getCause() == null ? cause : cause.getCause());
    return result;
  }
  /**
   * Performs the same unchecked rethrow as the outer rethrow helper, letting a call-site target's
   * exceptions through unchanged.
   */
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
  }
}
