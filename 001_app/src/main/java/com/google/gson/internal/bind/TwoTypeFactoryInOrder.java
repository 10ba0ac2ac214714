/*
 * Supplies one shared adapter for two classes, returning it for a request whose raw class is type1
 * or type2 and null otherwise so Gson asks its next factory.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public final class TwoTypeFactoryInOrder implements TypeAdapterFactory {
  public final Class type1;
  public final Class type2;
  public final TypeAdapter adapter;

  public TwoTypeFactoryInOrder(Class type1, Class type2, TypeAdapter adapter) {
    this.type1 = type1;
    this.type2 = type2;
    this.adapter = adapter;
  }

  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
    // Matching is the same as in TwoTypeFactory. Only toString differs: it names type1 first.
    return (typeToken.getRawType() == type1 || typeToken.getRawType() == type2) ? adapter : null;
  }

  @Override
  public String toString() {
    // Example: type1 int.class and type2 Integer.class print as
    // Factory[type=int+java.lang.Integer,adapter=...], the reverse of TwoTypeFactory.
    return "Factory[type=" + type1.getName() + "+" + type2.getName() + ",adapter=" + adapter + "]";
  }
}
