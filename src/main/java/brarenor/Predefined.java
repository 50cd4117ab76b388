/*
 * Holds the functions given to every module: one that raises an error from any message and one
 * that tells whether a value is a closure.
 */
package brarenor;

import java.lang.invoke.MethodHandle;

/**
 * Functions that every module imports.
 */
public class Predefined {

  /**
   * Throws a RuntimeException with the message; it never returns.
   */
  public static Object raise(Object message) {
    throw new RuntimeException(String.valueOf(message));
  }

  /**
   * A closure is a MethodHandle.
   */
  public static Object isClosure(Object value) {
    return value instanceof MethodHandle;
  }
}
