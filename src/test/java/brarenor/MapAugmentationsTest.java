/*
 * Checks what each Map augmentation returns, through the linkage a compiled caller uses. call
 * bootstraps a method invocation site with this class's lookup, so the $imports() here decides
 * which augmentations are seen. closure exposes the static helpers below as all-Object
 * MethodHandles. fail throws if it is ever run, which lets a test show that a closure was not
 * called.
 */
package brarenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/**
 * Each Map augmentation called as its callers call it: a method on a map through a method
 * invocation call site linked with this module's lookup, closures being MethodHandles.
 */
class MapAugmentationsTest {

  public static String[] $imports() {
    return new String[]{"brarenor.StandardAugmentations"};
  }

  static Object call(String name, Object... arguments) throws Throwable {
    MethodType type = MethodType.genericMethodType(arguments.length);
    return MethodInvocationSupport.bootstrap(MethodHandles.lookup(), name, type, 0).dynamicInvoker().invokeWithArguments(arguments);
  }

  static MethodHandle closure(String name, int arity) throws ReflectiveOperationException {
    // findStatic can reach these package-private helpers because the lookup belongs to this class;
    // arity must equal the helper's parameter count.
    return MethodHandles.lookup().findStatic(MapAugmentationsTest.class, name, MethodType.genericMethodType(arity));
  }

  static Object fresh() {
    return "fresh";
  }

  static Object fail() {
    throw new AssertionError("closure run");
  }

  static Object odd(Object key, Object value) {
    return (Integer) value % 2 == 1;
  }

  static Object sum(Object acc, Object key, Object value) {
    return (Integer) acc + (Integer) value;
  }

  static Object swap(Object key, Object value) {
    return Map.entry(value, key);
  }

  static TreeMap<Object, Object> abc() {
    return new TreeMap<>(Map.of("a", 1, "b", 2, "c", 3));
  }

  @Test
  void addIfAbsent() throws Throwable {
    Map<Object, Object> map = new HashMap<>(Map.of("a", 1));
    // A key mapped to null counts as present: the test expects the closure for n never to run and
    // n to stay null.
    map.put("n", null);
    assertSame(map, call("addIfAbsent", map, "b", 2));
    // A closure given as the value is run to produce the stored value, so c maps to fresh rather
    // than to the handle.
    call("addIfAbsent", map, "c", closure("fresh", 0));
    call("addIfAbsent", map, "a", closure("fail", 0));
    call("addIfAbsent", map, "n", closure("fail", 0));
    // Copied into a TreeMap so the string has a fixed key order.
    assertEquals("{a=1, b=2, c=fresh, n=null}", new TreeMap<>(map).toString());
  }

  @Test
  void filter() throws Throwable {
    TreeMap<Object, Object> map = abc();
    assertEquals(Map.of("a", 1, "c", 3), call("filter", map, closure("odd", 2)));
    // filter is expected to leave the receiver unchanged and return a separate map.
    assertEquals(abc(), map);
  }

  @Test
  void getOrElse() throws Throwable {
    Map<Object, Object> map = abc();
    assertEquals(1, call("getOrElse", map, "a", 0));
    // A plain default is returned as it is, a closure default is called, and neither adds the key.
    assertEquals(0, call("getOrElse", map, "z", 0));
    assertEquals("fresh", call("getOrElse", map, "z", closure("fresh", 0)));
    assertFalse(map.containsKey("z"));
  }

  @Test
  void newWithSameType() throws Throwable {
    Object tree = call("newWithSameType", abc());
    assertEquals(TreeMap.class, tree.getClass());
    assertEquals(Map.of(), tree);
    // For an immutable Map.of, the test expects a new HashMap.
    Object plain = call("newWithSameType", Map.of("a", 1));
    assertEquals(HashMap.class, plain.getClass());
    assertEquals(Map.of(), plain);
  }

  @Test
  void each() throws Throwable {
    Map<Object, Object> copy = new HashMap<>();
    // The bound put takes the key and then the value, so this checks that each passes entries in
    // that order and returns the receiver.
    MethodHandle put = MethodHandles.lookup().findVirtual(Map.class, "put", MethodType.genericMethodType(2)).bindTo(copy);
    Map<Object, Object> map = abc();
    assertSame(map, call("each", map, put));
    assertEquals(map, copy);
  }

  @Test
  void reduce() throws Throwable {
    assertEquals(6, call("reduce", abc(), 0, closure("sum", 3)));
    // On an empty map, the initial value comes back unchanged.
    assertEquals(0, call("reduce", new HashMap<>(), 0, closure("sum", 3)));
  }

  @Test
  void map() throws Throwable {
    // swap returns an entry, which map uses as the new key and value.
    assertEquals(Map.of(1, "a", 2, "b", 3, "c"), call("map", new HashMap<>(abc()), closure("swap", 2)));
  }

  @Test
  void unmodifiableView() throws Throwable {
    Map<Object, Object> map = new HashMap<>();
    Object view = call("unmodifiableView", map);
    map.put("a", 1);
    assertEquals(Map.of("a", 1), view);
    // put is a real Map method, so it is called directly on the view and fails inside the view
    // itself.
    assertThrows(UnsupportedOperationException.class, () -> call("put", view, "b", 2));
  }

  @Test
  void add() throws Throwable {
    Map<Object, Object> map = new HashMap<>();
    assertSame(map, call("add", map, "a", 1));
    assertEquals(Map.of("a", 1), map);
  }

  @Test
  void delete() throws Throwable {
    Map<Object, Object> map = abc();
    assertSame(map, call("delete", map, "a"));
    // Deleting an absent key is expected to raise no error and change nothing.
    call("delete", map, "z");
    assertEquals(Map.of("b", 2, "c", 3), map);
  }
}
