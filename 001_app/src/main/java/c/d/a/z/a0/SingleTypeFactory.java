package c.d.a.z.a0;

import c.d.a.w;
import c.d.a.x;

public final class SingleTypeFactory implements x {
  public final Class type;
  public final w adapter;

  public SingleTypeFactory(Class type, w adapter) {
    this.type = type;
    this.adapter = adapter;
  }

  @Override
  public <T> w<T> a(c.d.a.j gson, c.d.a.a0.a_2<T> typeToken) {
    // Matches only the identical Class object. A subclass or any other type gets null.
    return typeToken.a == type ? adapter : null;
  }

  @Override
  public String toString() {
    return "Factory[type=" + type.getName() + ",adapter=" + adapter + "]";
  }
}
