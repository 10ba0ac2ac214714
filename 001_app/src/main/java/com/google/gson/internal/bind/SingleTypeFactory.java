/*
 * Supplies one fixed adapter for a single class: create returns it on a raw-class match, else null
 * so Gson tries its next factory.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public final class SingleTypeFactory implements TypeAdapterFactory {
  public final Class type;
  public final TypeAdapter adapter;

  public SingleTypeFactory(Class type, TypeAdapter adapter) {
    this.type = type;
    this.adapter = adapter;
  }

  /**
   * Parameterized requests match by raw class: both List and List<String> get the adapter when
   * type is List.class.
   */
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
    // Matches only the identical Class object. A subclass or any other type gets null.
    return typeToken.getRawType() == type ? adapter : null;
  }

  @Override
  public String toString() {
    return "Factory[type=" + type.getName() + ",adapter=" + adapter + "]";
  }
}
