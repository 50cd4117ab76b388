/*
 * Adds map operations as static methods that take the map as self: conditional insertion,
 * filtering, lookup with a default, iteration, folding, mapping, read-only views, insertion and
 * removal. Every call on a map, iterator, entry, operator or closure goes through a private
 * helper. On first use, the helper asks one of the Golo runtime bootstraps (operator, method,
 * function or closure) for a call site and caches it in its own cell of the shared Linkage array.
 * Each later call invokes that site's current target with invokeExact. A failed link is stored and
 * rethrown on every later call, and threads racing on a first call all end up with the one result
 * stored first. filter and map build a new map and only read self, while addIfAbsent, add and
 * delete change self and return it.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.ClosureCallSupport;
import fr.insalyon.citi.golo.runtime.FunctionCallSupport;
import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;
import fr.insalyon.citi.golo.runtime.OperatorSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

/**
 * Holds no instance state. The only shared state is Linkage.cells, where each helper owns one
 * fixed index from 0 to 51.
 */
public class StandardAugmentations$java$util$Map {

  /**
   * Checks presence with containsKey rather than get, so a key already mapped to null is left
   * alone. For a missing key, a closure fallback is called with no arguments and its result is
   * stored. Any other fallback, including null, is stored as it is. Self is returned so calls can
   * chain. Example: on {a:1}, addIfAbsent(self, "a", 9) changes nothing, while key "b" gives {a:1,
   * b:9}.
   */
  public static Object addIfAbsent(Object self, Object key, Object _orValue) {
    // The dynamic results are cast to Boolean, so a non-Boolean result from containsKey or the not
    // operator raises ClassCastException here.
    if ((Boolean) not(
      containsKey(self, key))) {
      // The closure test and the closure call happen only when the key is missing, so a closure
      // fallback never runs for a key that is present.
      if ((Boolean) isClosureValue(_orValue)) {
        // The closure site type is (MethodHandle)Object, so the fallback closure is invoked with
        // no arguments and its return value becomes the stored value.
        putEntry(self, key,
          closureValue((MethodHandle) _orValue));
      } else {
        putRawEntry(self, key, _orValue);
      }
    }
    return self;
  }

  /**
   * Builds the result with newWithSameType on self, then walks self's entry set with an explicit
   * iterator. Each pair for which condition(key, value) is true is copied into the new map. Self
   * is only read. Example: {a:1, b:2} with a condition testing value > 1 gives {b:2}. An empty map
   * skips the loop and returns the freshly made map.
   */
  public static Object filter(Object self, Object _condition) {
    // The result map is made before the loop, so an empty source still returns what
    // newWithSameType produced.
    Object newMap = filterNewMap(self);
    Object entries = filterEntries(self);
    Object iterator = filterIterator(entries);
    // hasNext is checked before each next, so next is never called past the end of the entry set.
    while ((Boolean) filterHasNext(iterator)) {
      Object entry = filterNext(iterator);
      Object key = entryKey(entry);
      Object value = entryValue(entry);
      // The condition receives the key first, then the value. Its result must be a Boolean, or the
      // cast throws ClassCastException and stops the filter partway.
      if ((Boolean) filterPredicate((MethodHandle) _condition, key, value)) {
        // Only the new map is written, so the iteration over self's entry set never sees an
        // insertion.
        putFiltered(newMap, key, value);
      }
    }
    return newMap;
  }

  /**
   * Returns the value from get when it is not null. A key mapped to null is treated like an absent
   * key. On a miss, a closure fallback is called with no arguments and its result returned, and
   * any other fallback is returned itself. Example: on {a:1}, key "a" gives 1 and key "b" with
   * fallback 5 gives 5. With a closure fallback, only the miss runs the closure.
   */
  public static Object getOrElse(Object self, Object key, Object _orValue) {
    Object existing = valueFor(self, key);
    // The null test goes through the isnt operator call site, and its result is cast to Boolean.
    if ((Boolean) isNot(existing, null)) {
      return existing;
    }
    if ((Boolean) isClosureFallback(_orValue)) {
      // Reached only on a miss. The closure site passes no arguments, so the fallback closure must
      // accept zero parameters.
      return closureReplacement((MethodHandle) _orValue);
    }
    return _orValue;
  }

  /**
   * Delegates to the function call site named _newWithSameType with self as its only argument.
   * What kind of map comes back is decided there.
   */
  public static Object newWithSameType(Object self) {
    return newMapOfSameType(self);
  }

  /**
   * Calls code once per entry with its key and value, in the entry set's iteration order, and
   * ignores what code returns. An empty map makes no calls. Self is returned unchanged so calls
   * can chain.
   */
  public static Object each(Object self, Object _code) {
    Object entries = eachEntries(self);
    Object iterator = eachIterator(entries);
    while ((Boolean) eachHasNext(iterator)) {
      Object entry = eachNext(iterator);
      // The key and value are read from the same entry just before the call, and they are passed
      // in the order key, value.
      eachFunc((MethodHandle) _code,
        eachKey(entry),
        eachValue(entry));
    }
    return self;
  }

  /**
   * Folds over the entries in iteration order as acc = combiner(acc, key, value). An empty map
   * returns _initialValue unchanged. Example: starting at 0 over {a:1, b:2} with a combiner that
   * adds the values gives 0+1, then 1+2, so 3.
   */
  public static Object reduce(Object self, Object _initialValue, Object _combiner) {
    Object acc = _initialValue;
    Object entries = reduceEntries(self);
    Object iterator = reduceIterator(entries);
    while ((Boolean) reduceHasNext(iterator)) {
      Object entry = reduceNext(iterator);
      Object key = reduceKey(entry);
      Object value = reduceValue(entry);
      // The combiner's result replaces acc as it is, with no type check, so a null result is
      // passed on to the next step.
      acc = reduceFunc((MethodHandle) _combiner, acc, key, value);
    }
    return acc;
  }

  /**
   * The mapper receives key and value and must return an object that answers getKey and getValue,
   * such as a map entry. That pair is put into a new map built by newWithSameType. If two results
   * share a key, the later put wins, so the new map can be smaller than self. Example: {a:1, b:2}
   * with a mapper that returns an entry with key and value swapped gives {1:a, 2:b}.
   */
  public static Object map(Object self, Object _mapper) {
    Object newMap = mapNewMap(self);
    Object entries = mapEntries(self);
    Object iterator = mapIterator(entries);
    while ((Boolean) mapHasNext(iterator)) {
      Object entry = mapNext(iterator);
      Object key = mapKey(entry);
      Object value = mapValue(entry);
      // The result is used only through getKey and getValue below. A result without those methods
      // fails at those call sites, after earlier pairs were already put.
      Object result = mapFunc((MethodHandle) _mapper, key, value);
      // Both the key and the value come from the mapper's result, not from the source entry, so
      // the mapper controls the keys of the new map.
      mapPut(newMap,
        mappedKey(result),
        mappedValue(result));
    }
    return newMap;
  }

  /**
   * Wraps self through the function call site linked under the name of
   * java.util.Collections.unmodifiableMap, with self as the only argument.
   */
  public static Object unmodifiableView(Object self) {
    return unmodifiableMap(self);
  }

  /**
   * Puts the pair into self through the put method site and returns self for chaining. The value
   * that put returns is discarded.
   */
  public static Object add(Object self, Object key, Object value) {
    addEntry(self, key, value);
    return self;
  }

  /**
   * Removes key from self through the remove method site and returns self. What remove returns is
   * discarded, so callers cannot tell whether the key was present.
   */
  public static Object delete(Object self, Object key) {
    removeKey(self, key);
    return self;
  }

  /**
   * Lists the module names this class declares as its imports, as a new array on each call.
   */
  public static String[] $imports() {
    return new String[]{"brarenor", "brarenor.Predefined", "brarenor.StandardAugmentations"};
  }

  /**
   * Shows the lazy link pattern that every call-site helper below follows. Read the cell. If it is
   * empty, bootstrap a call site and store it with keep, or store the LinkageError so the failure
   * is replayed. Then call the site's target with invokeExact. Cell 0 holds the unary not operator
   * site.
   */
  private static Object not(Object argument0) {
    // A null cell means no link was ever stored. A failed link leaves a non-null Linkage holding
    // the error, so linking is not retried after a LinkageError.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The MethodType given here must equal the one invokeExact uses below, (Object)Object,
        // because site rejects a target whose type differs.
        linked = Linkage.keep(0, Linkage.site(operatorBootstrap(),
          MethodHandles.lookup(),
          "not",
          objectToObjectType(),
          1), null);
      } catch (LinkageError error) {
        // Only LinkageError is stored. Any other Error escapes and leaves the cell empty, so the
        // next call tries to link again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // getTarget is read on every call, so a call site that changes its target is followed. get
      // throws the stored error instead when linking failed.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      // pass rethrows whatever the target threw, checked or not, without wrapping. Writing throw
      // in front marks this catch block as ending here.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Finds OperatorSupport's static bootstrap with the four-parameter bootstrapType and caches the
   * handle in cell 1. Reflective lookup failures are turned into LinkageErrors by failure so that
   * they are stored like any other link failure.
   */
  private static MethodHandle operatorBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(OperatorSupport.class,
          "bootstrap",
          bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // Cell 1 only ever receives findStatic's MethodHandle or an error, so the cast matches what
    // was stored.
    return (MethodHandle) linked.get();
  }

  /**
   * The bootstrap signature (Lookup, name, MethodType, int) returning CallSite. The operator and
   * method bootstraps are linked with it, and their sites pass a trailing int.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, int.class);
  }

  /**
   * The site type for one-argument calls. A new MethodType is built on each call, which works
   * because site compares types with equals.
   */
  private static MethodType objectToObjectType() {
    return MethodType.methodType(Object.class, Object.class);
  }

  /**
   * Method call site in cell 2. It calls containsKey with argument0 as the receiver and argument1
   * as the key.
   */
  private static Object containsKey(Object argument0, Object argument1) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // Method sites pass 0 as the trailing int. The number of arguments given to site must
        // match the bootstrap's parameters, or invokeWithArguments fails and site turns that into
        // a BootstrapMethodError.
        linked = Linkage.keep(2, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "containsKey",
          twoObjectsType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Caches MethodInvocationSupport's static bootstrap in cell 3, which every method call site
   * shares. Failures are handled the same way as in operatorBootstrap.
   */
  private static MethodHandle methodBootstrap() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, MethodHandles.lookup().findStatic(MethodInvocationSupport.class,
          "bootstrap",
          bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The site type for a receiver plus one argument, used by containsKey, get, isnt and remove.
   */
  private static MethodType twoObjectsType() {
    return MethodType.methodType(Object.class, Object.class, Object.class);
  }

  /**
   * Function call site in cell 4, named isClosure. Function sites use namedBootstrapType, so no
   * trailing int is passed to site.
   */
  private static Object isClosureValue(Object argument0) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(functionBootstrap(),
          MethodHandles.lookup(),
          "isClosure",
          objectToObjectType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Caches FunctionCallSupport's bootstrap in cell 5. It uses the three-parameter
   * namedBootstrapType, not the int-taking form.
   */
  private static MethodHandle functionBootstrap() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, MethodHandles.lookup().findStatic(FunctionCallSupport.class,
          "bootstrap",
          namedBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(5, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The bootstrap signature (Lookup, name, MethodType) returning CallSite, shared by the function
   * and closure bootstraps.
   */
  private static MethodType namedBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  /**
   * put site in cell 6, used when addIfAbsent stores a closure's result. It has its own cell apart
   * from the other put helpers, so each site is linked and cached on its own.
   */
  private static Object putEntry(Object argument0, Object argument1, Object argument2) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "put",
          threeObjectsType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1, argument2);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * The site type for a receiver plus two arguments, used by every put helper.
   */
  private static MethodType threeObjectsType() {
    return MethodType.methodType(Object.class, Object.class, Object.class, Object.class);
  }

  /**
   * Closure call site in cell 7, named value. The handle is the only argument, so the closure runs
   * with none. The parameter is declared MethodHandle because invokeExact needs static types equal
   * to methodHandleToObjectType.
   */
  private static Object closureValue(MethodHandle argument0) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(closureBootstrap(),
          MethodHandles.lookup(),
          "value",
          methodHandleToObjectType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Caches ClosureCallSupport's bootstrap in cell 8. Every closure call site is linked through it:
   * value, pred, replacement and func.
   */
  private static MethodHandle closureBootstrap() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(ClosureCallSupport.class,
          "bootstrap",
          namedBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The site type for calling a closure with no arguments: the handle in, Object out.
   */
  private static MethodType methodHandleToObjectType() {
    return MethodType.methodType(Object.class, MethodHandle.class);
  }

  /**
   * put site in cell 9, used when addIfAbsent stores a plain, non-closure fallback.
   */
  private static Object putRawEntry(Object argument0, Object argument1, Object argument2) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "put",
          threeObjectsType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1, argument2);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Method site in cell 10 that calls newWithSameType on the source map for filter. map uses its
   * own site in cell 38 for the same call.
   */
  private static Object filterNewMap(Object argument0) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "newWithSameType",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 11. filter calls it on the entry set, not on the map, to get the iterator it walks.
   */
  private static Object filterIterator(Object argument0) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "iterator",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 12 calls entrySet on self. filter reads entries through this set and never modifies it.
   */
  private static Object filterEntries(Object argument0) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "entrySet",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 13 calls hasNext. filter's loop casts the result to Boolean.
   */
  private static Object filterHasNext(Object argument0) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "hasNext",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 14 calls next. filter calls it only after hasNext returned true.
   */
  private static Object filterNext(Object argument0) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "next",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 15 calls getKey on an entry that filter's iterator produced.
   */
  private static Object entryKey(Object argument0) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getKey",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 16 calls getValue on the same entry that entryKey read.
   */
  private static Object entryValue(Object argument0) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getValue",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Closure site in cell 17, named pred, of type (MethodHandle, Object, Object)Object. It passes
   * the condition handle first, then the key and value.
   */
  private static Object filterPredicate(MethodHandle argument0, Object argument1, Object argument2) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.site(closureBootstrap(),
          MethodHandles.lookup(),
          "pred",
          handlePlusTwoType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1, argument2);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * The site type for a closure called with two arguments, shared by filterPredicate, eachFunc and
   * mapFunc, each in its own cell.
   */
  private static MethodType handlePlusTwoType() {
    return MethodType.methodType(Object.class, MethodHandle.class, Object.class, Object.class);
  }

  /**
   * put site in cell 18. filter passes the new map as argument0, so this put never writes to self.
   */
  private static Object putFiltered(Object argument0, Object argument1, Object argument2) {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "put",
          threeObjectsType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1, argument2);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 19 calls get on the map. A null result here covers both an absent key and a key mapped to
   * null.
   */
  private static Object valueFor(Object argument0, Object argument1) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "get",
          twoObjectsType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Binary operator site in cell 20 for isnt. It is linked with trailing int 2, where the unary
   * not uses 1.
   */
  private static Object isNot(Object argument0, Object argument1) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.site(operatorBootstrap(),
          MethodHandles.lookup(),
          "isnt",
          twoObjectsType(),
          2), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Function site in cell 21, also named isClosure. It is separate from cell 4 so that getOrElse
   * keeps its own site.
   */
  private static Object isClosureFallback(Object argument0) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.site(functionBootstrap(),
          MethodHandles.lookup(),
          "isClosure",
          objectToObjectType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Closure site in cell 22, named replacement. It invokes getOrElse's fallback with no arguments.
   */
  private static Object closureReplacement(MethodHandle argument0) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.site(closureBootstrap(),
          MethodHandles.lookup(),
          "replacement",
          methodHandleToObjectType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Function site in cell 23, named _newWithSameType, that receives the map.
   */
  private static Object newMapOfSameType(Object argument0) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.site(functionBootstrap(),
          MethodHandles.lookup(),
          "_newWithSameType",
          objectToObjectType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 24 calls iterator on the entry set that each fetched from cell 25.
   */
  private static Object eachIterator(Object argument0) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "iterator",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 25 calls entrySet on self for each. It is declared after eachIterator but called before
   * it.
   */
  private static Object eachEntries(Object argument0) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "entrySet",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 26 calls hasNext for each's loop. The result must be a Boolean.
   */
  private static Object eachHasNext(Object argument0) {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "hasNext",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 27 calls next, reached only after hasNext returned true.
   */
  private static Object eachNext(Object argument0) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "next",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(27, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Closure site in cell 28, named func. It passes the code handle, then the key and value. each
   * discards the result.
   */
  private static Object eachFunc(MethodHandle argument0, Object argument1, Object argument2) {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28, Linkage.site(closureBootstrap(),
          MethodHandles.lookup(),
          "func",
          handlePlusTwoType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(28, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1, argument2);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 29 calls getKey on the current entry for each.
   */
  private static Object eachKey(Object argument0) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getKey",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 30 calls getValue on the current entry for each.
   */
  private static Object eachValue(Object argument0) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getValue",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 31 calls iterator on the entry set that reduce fetched from cell 32.
   */
  private static Object reduceIterator(Object argument0) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "iterator",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 32 calls entrySet on self for reduce.
   */
  private static Object reduceEntries(Object argument0) {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "entrySet",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 33 calls hasNext for reduce's loop. On an empty map it is false at once, and acc stays
   * the initial value.
   */
  private static Object reduceHasNext(Object argument0) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "hasNext",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 34 calls next for reduce.
   */
  private static Object reduceNext(Object argument0) {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "next",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(34, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 35 calls getKey on the current entry for reduce.
   */
  private static Object reduceKey(Object argument0) {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getKey",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(35, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 36 calls getValue on the current entry for reduce.
   */
  private static Object reduceValue(Object argument0) {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getValue",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(36, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Four-argument closure site in cell 37, named func. It passes the combiner handle, then acc,
   * key and value, in that order.
   */
  private static Object reduceFunc(MethodHandle argument0, Object argument1, Object argument2, Object argument3) {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37, Linkage.site(closureBootstrap(),
          MethodHandles.lookup(),
          "func",
          handlePlusThreeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(37, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1, argument2, argument3);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * The site type for a closure called with three arguments, used only by reduceFunc.
   */
  private static MethodType handlePlusThreeType() {
    return MethodType.methodType(Object.class, MethodHandle.class, Object.class, Object.class, Object.class);
  }

  /**
   * Cell 38 calls newWithSameType on self to make the target map for map.
   */
  private static Object mapNewMap(Object argument0) {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "newWithSameType",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(38, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 39 calls iterator on the entry set that map fetched from cell 40.
   */
  private static Object mapIterator(Object argument0) {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "iterator",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(39, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 40 calls entrySet on self for map.
   */
  private static Object mapEntries(Object argument0) {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "entrySet",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(40, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 41 calls hasNext for map's loop.
   */
  private static Object mapHasNext(Object argument0) {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "hasNext",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(41, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 42 calls next for map.
   */
  private static Object mapNext(Object argument0) {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.keep(42, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "next",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(42, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 43 calls getKey on a source entry, giving the key that is passed to the mapper.
   */
  private static Object mapKey(Object argument0) {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage.keep(43, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getKey",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(43, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 44 calls getValue on a source entry, giving the value that is passed to the mapper.
   */
  private static Object mapValue(Object argument0) {
    Linkage linked = Linkage.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage.keep(44, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getValue",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(44, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Closure site in cell 45, named func. It calls the mapper with the key and value, and the
   * result goes to mappedKey and mappedValue.
   */
  private static Object mapFunc(MethodHandle argument0, Object argument1, Object argument2) {
    Linkage linked = Linkage.cells.get(45);
    if (linked == null) {
      try {
        linked = Linkage.keep(45, Linkage.site(closureBootstrap(),
          MethodHandles.lookup(),
          "func",
          handlePlusTwoType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(45, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1, argument2);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * put site in cell 46. map passes its new map here, so self is not written. A repeated key
   * overwrites the earlier pair.
   */
  private static Object mapPut(Object argument0, Object argument1, Object argument2) {
    Linkage linked = Linkage.cells.get(46);
    if (linked == null) {
      try {
        linked = Linkage.keep(46, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "put",
          threeObjectsType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(46, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1, argument2);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 47 calls getKey on the mapper's result, not on a source entry.
   */
  private static Object mappedKey(Object argument0) {
    Linkage linked = Linkage.cells.get(47);
    if (linked == null) {
      try {
        linked = Linkage.keep(47, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getKey",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(47, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 48 calls getValue on the mapper's result.
   */
  private static Object mappedValue(Object argument0) {
    Linkage linked = Linkage.cells.get(48);
    if (linked == null) {
      try {
        linked = Linkage.keep(48, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "getValue",
          objectToObjectType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(48, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Function site in cell 49, linked under the Collections.unmodifiableMap name with the map as
   * its single argument.
   */
  private static Object unmodifiableMap(Object argument0) {
    Linkage linked = Linkage.cells.get(49);
    if (linked == null) {
      try {
        linked = Linkage.keep(49, Linkage.site(functionBootstrap(),
          MethodHandles.lookup(),
          "java#util#Collections#unmodifiableMap",
          objectToObjectType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(49, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * put site in cell 50, used by add. It writes straight into self.
   */
  private static Object addEntry(Object argument0, Object argument1, Object argument2) {
    Linkage linked = Linkage.cells.get(50);
    if (linked == null) {
      try {
        linked = Linkage.keep(50, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "put",
          threeObjectsType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(50, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1, argument2);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * remove site in cell 51, the highest index in use. The array of 52 cells must stay larger than
   * every index a helper uses.
   */
  private static Object removeKey(Object argument0, Object argument1) {
    Linkage linked = Linkage.cells.get(51);
    if (linked == null) {
      try {
        linked = Linkage.keep(51, Linkage.site(methodBootstrap(),
          MethodHandles.lookup(),
          "remove",
          twoObjectsType(),
          0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(51, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  // Lazily linked call sites and bootstrap handles, one cell each; a failed link is kept and rethrown on every use.
  private static final class Linkage {
    /**
     * One slot per call site or bootstrap handle. A new helper needs an unused index and a larger
     * array, because an index of 52 or more throws IndexOutOfBoundsException. AtomicReferenceArray
     * provides the compareAndSet that keep relies on.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(52);
    /**
     * keep always stores one of two forms: a linked value with a null error, or a null value with
     * the failure.
     */
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    // The first result stored in a cell wins.
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet succeeds only on an empty slot. When two threads link at once, the second
      // result is dropped, along with the call site it built.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      // Reading the slot back, rather than returning the new object, makes every caller use the
      // same stored Linkage.
      return cells.get(cell);
    }
    /**
     * After a failed link, the same stored error instance is thrown on each use.
     */
    Object get() { if (error != null) { throw error; } return value; }
    /**
     * Runs a bootstrap with (lookup, name, type) plus an optional int, then checks the result. It
     * must be a CallSite whose target type equals arguments[2], the requested MethodType, which is
     * what lets the callers' invokeExact match.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      // An Error passes through unchanged. Any other throwable, including the ClassCastException
      // and WrongMethodTypeException raised here, is wrapped in a BootstrapMethodError, which is a
      // LinkageError the callers store.
      try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); } return made; }
      catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
    }
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); }
      catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
    }
    /**
     * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned as
     * it is. Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
     * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
     * gives IncompatibleClassChangeError, each keeping the message. Example: findStatic failing
     * with NoSuchMethodException yields a NoSuchMethodError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); }
      if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); }
      if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); }
      // The new error's cause is the exception's own cause when it has one, or else the exception
      // itself, so the first failure stays attached.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error;
    }
    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
  }
}
