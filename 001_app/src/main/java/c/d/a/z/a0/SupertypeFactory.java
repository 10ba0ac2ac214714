package c.d.a.z.a0;

import c.d.a.w;
import c.d.a.x;

import java.io.IOException;

public final class SupertypeFactory implements x {
  public final Class baseType;
  public final w adapter;

  public SupertypeFactory(Class baseType, w adapter) {
    this.baseType = baseType;
    this.adapter = adapter;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T2> w<T2> a(final c.d.a.j gson, c.d.a.a0.a_2<T2> typeToken) {
    Class<? super T2> requestedType = typeToken.a;
    // Matches baseType itself and every subtype of it. Unrelated types get null.
    if (!baseType.isAssignableFrom(requestedType)) {
      return null;
    }

    // The wrapper only retypes adapter as w<T2>. Every matched type writes through the same shared
    // adapter.
    return new w<T2>() {
      @Override
      public void a(c.d.a.b0.a_2 out, T2 value) throws IOException {
        adapter.a(out, value);
      }
    };
  }

  @Override
  public String toString() {
    return "Factory[typeHierarchy=" + baseType.getName() + ",adapter=" + adapter + "]";
  }
}
