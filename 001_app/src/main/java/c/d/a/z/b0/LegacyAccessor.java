package c.d.a.z.b0;

import java.lang.reflect.AccessibleObject;

public final class LegacyAccessor extends ReflectionAccessor {
  @Override
  public void makeAccessible(AccessibleObject ao) {
    // Opens access directly. ReflectionAccessor picks this class before Java 9.
    ao.setAccessible(true);
  }
}
