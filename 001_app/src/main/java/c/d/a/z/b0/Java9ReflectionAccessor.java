/*
 * Makes a reflected member accessible and turns any runtime failure into a JsonIOException that
 * names the member and keeps the cause.
 */
package c.d.a.z.b0;

import com.google.gson.JsonIOException;

import java.lang.reflect.AccessibleObject;

/**
 * From Java 9 on, a member of a module that is not open to this code cannot be made accessible:
 * that is reported as a JsonIOException instead of the module system's error.
 */
final class Java9ReflectionAccessor extends ReflectionAccessor {
  @Override
  public void makeAccessible(AccessibleObject ao) {
    try {
      ao.setAccessible(true);
    } catch (RuntimeException e) {
      throw new JsonIOException("Failed making " + ao + " accessible", e);
    }
  }
}
