package c.d.a.z.a0;

import c.d.a.w;
import c.d.a.x;

public final class TwoTypeFactoryInOrder implements x {
  public final Class type1;
  public final Class type2;
  public final w adapter;

  public TwoTypeFactoryInOrder(Class type1, Class type2, w adapter) {
    this.type1 = type1;
    this.type2 = type2;
    this.adapter = adapter;
  }

  @Override
  public <T> w<T> a(c.d.a.j gson, c.d.a.a0.a_2<T> typeToken) {
    // Matching is the same as in TwoTypeFactory. Only toString differs: it names type1 first.
    return (typeToken.a == type1 || typeToken.a == type2) ? adapter : null;
  }

  @Override
  public String toString() {
    return "Factory[type=" + type1.getName() + "+" + type2.getName() + ",adapter=" + adapter + "]";
  }
}
