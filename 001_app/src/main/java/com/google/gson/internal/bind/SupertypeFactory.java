package com.google.gson.internal.bind;

import com.google.gson.TypeAdapter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class SupertypeFactory implements TypeAdapterFactory {
  public final Class baseType;
  public final TypeAdapter adapter;

  public SupertypeFactory(Class baseType, TypeAdapter adapter) {
    this.baseType = baseType;
    this.adapter = adapter;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T2> TypeAdapter<T2> create(final Gson gson, TypeToken<T2> typeToken) {
    Class<? super T2> requestedType = typeToken.getRawType();
    // Matches baseType itself and every subtype of it. Unrelated types get null.
    if (!baseType.isAssignableFrom(requestedType)) {
      return null;
    }

    // The wrapper only retypes adapter as TypeAdapter<T2>. Every matched type writes through the
    // same shared adapter.
    return new TypeAdapter<T2>() {
      @Override
      public void write(JsonWriter out, T2 value) throws IOException {
        adapter.write(out, value);
      }

      @Override
      public T2 read(JsonReader in) throws IOException {
        return (T2) adapter.read(in);
      }
    };
  }

  @Override
  public String toString() {
    return "Factory[typeHierarchy=" + baseType.getName() + ",adapter=" + adapter + "]";
  }
}
