/*
 * Calls the module's underscore functions directly, through a function call site that searches
 * this class and then the modules named in $imports(), private functions included. It also checks
 * the errors a caller meets when nothing matches or a closure has the wrong shape.
 */
package brarenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.insalyon.citi.golo.runtime.FunctionCallSupport;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * The module's private functions, called as the functions they are through a function call site
 * linked with this module's lookup, and the runtime's error paths that a caller meets.
 */
class StandardAugmentationsTest {

  public static String[] $imports() {
    return new String[]{"brarenor", "brarenor.StandardAugmentations"};
  }

  static Object function(String name, Object... arguments) throws Throwable {
    MethodType type = MethodType.genericMethodType(arguments.length);
    // Linked with this class's lookup, so private functions of the imported modules are reached
    // through setAccessible in statics.
    return FunctionCallSupport.bootstrap(MethodHandles.lookup(), name, type).dynamicInvoker().invokeWithArguments(arguments);
  }

  @Test
  void newWithSameTypeFallsBackByKind() throws Throwable {
    assertEquals(ArrayList.class, function("_newWithSameType", Arrays.asList(1, 2)).getClass());
    // The test expects a LinkedList even though the argument is a synchronized wrapper.
    assertEquals(LinkedList.class, function("_newWithSameType", Collections.synchronizedList(new LinkedList<>())).getClass());
    assertEquals(HashSet.class, function("_newWithSameType", Set.of(1)).getClass());
    RuntimeException raised = assertThrows(RuntimeException.class, () -> function("_newWithSameType", 1));
    assertEquals("Cannot create a new collection from class java.lang.Integer", raised.getMessage());
    // An immutable empty map is expected to fail with IllegalAccessException rather than yield a
    // map.
    assertThrows(IllegalAccessException.class, () -> function("_newWithSameType", Collections.emptyMap()));
  }

  @Test
  void closureWithIndexArgumentAlignsOnlyClosuresWithoutParameters() throws Throwable {
    MethodHandle aligned = (MethodHandle) function("_closureWithIndexArgument", MethodHandles.constant(Object.class, "x"));
    // A closure with no parameters comes back taking one Object, the index, which it ignores:
    // invoking it with 7 still gives x.
    assertEquals(MethodType.genericMethodType(1), aligned.type());
    assertEquals("x", aligned.invoke((Object) 7));
    MethodHandle sum = MapAugmentationsTest.closure("sum", 3);
    // A closure that already takes parameters is returned as the very same handle.
    assertSame(sum, function("_closureWithIndexArgument", sum));
  }

  @Test
  void runtimeErrorsNameWhatIsMissing() throws Throwable {
    NoSuchMethodError method = assertThrows(NoSuchMethodError.class, () -> MapAugmentationsTest.call("explode", new HashMap<>(), 1));
    assertTrue(method.getMessage().contains("explode"));
    // With no arguments, nowhere is an unqualified name, so both the caller and its imports are
    // searched before the error is raised.
    NoSuchMethodError function = assertThrows(NoSuchMethodError.class, () -> function("nowhere"));
    assertTrue(function.getMessage().contains("nowhere"));
    MethodHandle noParameters = MapAugmentationsTest.closure("fresh", 0);
    // each itself is found, so a closure of the wrong arity fails with WrongMethodTypeException
    // rather than NoSuchMethodError.
    assertThrows(WrongMethodTypeException.class, () -> MapAugmentationsTest.call("each", Map.of("a", 1), noParameters));
  }
}
