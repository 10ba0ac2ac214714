package c.d.a.z.a0;

import c.d.a.s;
import c.d.a.t;
import c.d.a.w;
import c.d.a.x;

import java.io.IOException;

public final class TreeAdapter<T> extends w<T> {
  public final t<T> serializer;
  public final c.d.a.j gson;
  public final c.d.a.a0.a_2<T> typeToken;
  public final x skipPast;
  public final TreeAdapter<T>.ContextHelper context = new ContextHelper();
  /** Created lazily on first use. */
  public w<T> delegate;

  public TreeAdapter(t<T> serializer, c.d.a.n<T> deserializer,
      c.d.a.j gson, c.d.a.a0.a_2<T> typeToken, x skipPast) {
    this.serializer = serializer;
    this.gson = gson;
    this.typeToken = typeToken;
    this.skipPast = skipPast;
  }

  /**
   * When no serializer is set, writing goes to the adapter that gson.a returns for skipPast and
   * typeToken. It is fetched on the first write and reused after that.
   */
  @Override public void a(c.d.a.b0.a_2 out, T value) throws IOException {
    if (serializer == null) {
      w<T> d = delegate;
      if (d == null) {
        d = gson.a(skipPast, typeToken);
        delegate = d;
      }
      d.a(out, value);
      return;
    }

    // A null value goes to out.g() and never reaches the serializer.
    if (value == null) {
      out.g();
      return;
    }
    c.d.a.o tree = serializer.a(value, typeToken.b, context);
    n.X.a(out, tree);
  }

  public final class ContextHelper implements s, c.d.a.m {
  }
}
