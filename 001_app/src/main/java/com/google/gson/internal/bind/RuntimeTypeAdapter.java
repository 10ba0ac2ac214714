package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
  public final Gson gson;
  public final TypeAdapter<T> delegate;
  public final Type declaredType;

  public RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegate, Type declaredType) {
    this.gson = gson;
    this.delegate = delegate;
    this.declaredType = declaredType;
  }

  @Override public T read(JsonReader in) throws IOException {
    return delegate.read(in);
  }

  @Override public void write(JsonWriter out, T value) throws IOException {
    TypeAdapter chosen = delegate;
    Type runtimeType = declaredType;
    // A non-null value whose declared type is Object, a type variable or a Class is looked up by
    // its own class instead.
    if (value != null
        && (runtimeType == Object.class || runtimeType instanceof TypeVariable<?>
            || runtimeType instanceof Class<?>)) {
      runtimeType = value.getClass();
    }
    if (runtimeType != declaredType) {
      chosen = gson.getAdapter(TypeToken.get(runtimeType));
      // If the runtime lookup gives a reflective adapter but the declared delegate is not one, the
      // delegate is kept.
      if (chosen instanceof ReflectiveTypeAdapterFactory.Adapter
          && !(delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
        chosen = delegate;
      }
    }
    chosen.write(out, value);
  }
}
