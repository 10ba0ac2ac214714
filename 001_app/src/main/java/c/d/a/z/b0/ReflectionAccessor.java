package c.d.a.z.b0;

import c.d.a.z.p;

import java.lang.reflect.AccessibleObject;

public abstract class ReflectionAccessor {
  /**
   * Chosen once, at class initialisation: LegacyAccessor when p.a < 9, otherwise c_2.
   */
  public static final ReflectionAccessor accessor = p.a < 9
      ? new LegacyAccessor()
      : new c_2();

  public abstract void makeAccessible(AccessibleObject ao);
}
