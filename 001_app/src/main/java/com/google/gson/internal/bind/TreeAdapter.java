package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

public final class TreeAdapter<T> extends TypeAdapter<T> {
  public final JsonSerializer<T> serializer;
  public final JsonDeserializer<T> deserializer;
  public final Gson gson;
  public final TypeToken<T> typeToken;
  public final TypeAdapterFactory skipPast;
  public final TreeAdapter<T>.ContextHelper context = new ContextHelper();
  /** Created lazily on first use. */
  public TypeAdapter<T> delegate;

  public TreeAdapter(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer,
      Gson gson, TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
    this.serializer = serializer;
    this.deserializer = deserializer;
    this.gson = gson;
    this.typeToken = typeToken;
    this.skipPast = skipPast;
  }

  /**
   * When no serializer is set, writing goes to the adapter that gson.getDelegateAdapter returns for
   * skipPast and typeToken. It is fetched on first use, by a write or a read, and reused after
   * that.
   */
  @Override public void write(JsonWriter out, T value) throws IOException {
    if (serializer == null) {
      delegate().write(out, value);
      return;
    }

    // A null value goes to out.nullValue() and never reaches the serializer.
    if (value == null) {
      out.nullValue();
      return;
    }
    JsonElement tree = serializer.serialize(value, typeToken.getType(), context);
    TypeAdapters.JSON_ELEMENT.write(out, tree);
  }

  /** Mirrors write: through the deserializer when one is set, else through the same delegate. */
  @Override public T read(JsonReader in) throws IOException {
    if (deserializer == null) {
      return delegate().read(in);
    }
    JsonElement tree = TypeAdapters.JSON_ELEMENT.read(in);
    if (tree.isJsonNull()) {
      return null;
    }
    return deserializer.deserialize(tree, typeToken.getType(), context);
  }

  private TypeAdapter<T> delegate() {
    TypeAdapter<T> d = delegate;
    if (d == null) {
      d = gson.getDelegateAdapter(skipPast, typeToken);
      delegate = d;
    }
    return d;
  }

  public final class ContextHelper implements JsonSerializationContext, JsonDeserializationContext {
    @Override public JsonElement serialize(Object src) {
      return gson.toJsonTree(src);
    }

    @Override public JsonElement serialize(Object src, Type typeOfSrc) {
      return gson.toJsonTree(src, typeOfSrc);
    }

    @SuppressWarnings("unchecked")
    @Override public <R> R deserialize(JsonElement json, Type typeOfT) {
      return (R) gson.fromJson(json, typeOfT);
    }
  }
}
