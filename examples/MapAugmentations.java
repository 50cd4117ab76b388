/*
 * Runs each Map augmentation on one sorted map and prints what comes back, using the same method
 * invocation linkage that compiled callers use. call links a fresh site with this class's lookup
 * for every call, so the $imports() list here decides which augmentations are found. closure turns
 * the static helpers below into all-Object MethodHandles that the augmentations receive as
 * closures. The map is mutated by addIfAbsent, add and delete, so each later line sees the earlier
 * changes.
 */
import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.TreeMap;

/**
 * A caller module of the Map augmentations: it calls each as a method on a map through a method
 * invocation call site, as compiled callers do, with closures as MethodHandles.
 */
public class MapAugmentations {

  /**
   * Read by the runtime through this class's lookup when a map has no real method of the called
   * name.
   */
  public static String[] $imports() {
    return new String[]{"brarenor.StandardAugmentations"};
  }

  static Object call(String name, Object... arguments) throws Throwable {
    // All parameters and the result are Object, so the arguments reach the collector that
    // bootstrap builds without conversion.
    MethodType type = MethodType.genericMethodType(arguments.length);
    return MethodInvocationSupport.bootstrap(MethodHandles.lookup(), name, type, 0).dynamicInvoker().invokeWithArguments(arguments);
  }

  static MethodHandle closure(String name, int arity) throws ReflectiveOperationException {
    return MethodHandles.lookup().findStatic(MapAugmentations.class, name, MethodType.genericMethodType(arity));
  }

  static Object zero() {
    return 0;
  }

  static Object even(Object key, Object value) {
    return (Integer) value % 2 == 0;
  }

  static Object show(Object key, Object value) {
    System.out.println("each: " + key + " -> " + value);
    return null;
  }

  static Object sum(Object total, Object key, Object value) {
    return (Integer) total + (Integer) value;
  }

  static Object upper(Object key, Object value) {
    return Map.entry(((String) key).toUpperCase(), value);
  }

  public static void main(String[] args) throws Throwable {
    // Copying into a TreeMap keeps the entries in key order, so the printed output is stable.
    Map<Object, Object> map = new TreeMap<>(Map.of("a", 1, "b", 2));
    System.out.println("addIfAbsent: " + call("addIfAbsent", map, "c", 3));
    System.out.println("filter: " + call("filter", map, closure("even", 2)));
    System.out.println("getOrElse: " + call("getOrElse", map, "z", closure("zero", 0)));
    Object empty = call("newWithSameType", map);
    System.out.println("newWithSameType: " + empty + " " + empty.getClass().getName());
    call("each", map, closure("show", 2));
    System.out.println("reduce: " + call("reduce", map, 0, closure("sum", 3)));
    System.out.println("map: " + call("map", map, closure("upper", 2)));
    Object view = call("unmodifiableView", map);
    System.out.println("unmodifiableView: " + view);
    System.out.println("add: " + call("add", map, "d", 4));
    System.out.println("delete: " + call("delete", map, "a"));
    // Printed again after add and delete, so the output shows whether the earlier view follows
    // later changes to the map.
    System.out.println("unmodifiableView now: " + view);
  }
}
