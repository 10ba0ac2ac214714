package c.d.a.z.b0;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

public abstract class ReflectionAccessor {
  /**
   * Chosen once, at class initialisation: LegacyAccessor before Java 9, otherwise
   * Java9ReflectionAccessor.
   */
  public static final ReflectionAccessor accessor = JavaVersion.getMajorJavaVersion() < 9
      ? new LegacyAccessor()
      : new Java9ReflectionAccessor();

  public abstract void makeAccessible(AccessibleObject ao);
}
