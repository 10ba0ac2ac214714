package c.d.a.z.a0;

import c.d.a.w;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class RuntimeTypeAdapter<T> extends w<T> {
  public final c.d.a.j gson;
  public final w<T> delegate;
  public final Type declaredType;

  public RuntimeTypeAdapter(c.d.a.j gson, w<T> delegate, Type declaredType) {
    this.gson = gson;
    this.delegate = delegate;
    this.declaredType = declaredType;
  }

  @Override public void a(c.d.a.b0.a_2 out, T value) throws IOException {
    w chosen = delegate;
    Type runtimeType = declaredType;
    // A non-null value whose declared type is Object, a type variable or a Class is looked up by
    // its own class instead.
    if (value != null
        && (runtimeType == Object.class || runtimeType instanceof TypeVariable<?>
            || runtimeType instanceof Class<?>)) {
      runtimeType = value.getClass();
    }
    if (runtimeType != declaredType) {
      chosen = gson.a(new c.d.a.a0.a_2(runtimeType));
      // If the runtime lookup gives an i.a_2 but the declared delegate is not one, the delegate is
      // kept.
      if (chosen instanceof i.a_2 && !(delegate instanceof i.a_2)) {
        chosen = delegate;
      }
    }
    chosen.a(out, value);
  }
}
