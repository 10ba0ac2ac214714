/*
 * Checks the adapter factories and adapters that Graph.gson() registers: each factory returns its
 * adapter only for the types it was built for, a runtime-type adapter writes a value's own class,
 * a tree adapter writes null and the serializer's tree, and a whole order survives a write and a
 * read. All tests share one Gson made per test instance, and the last test checks the reflection
 * accessor in use on the running Java.
 */
package com.google.gson.internal.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.StringWriter;

import org.junit.Test;

public class TypeAdaptersTest {
    private final Gson gson = Graph.gson();

    @Test
    public void eachFactoryAnswersForItsOwnTypesOnly() {
        // Matches only the exact token: Money gets the MONEY adapter back by identity, while
        // Object, although a supertype of Money, gets null.
        SingleTypeFactory single = new SingleTypeFactory(Graph.Money.class, Graph.MONEY);
        assertSame(Graph.MONEY, single.create(gson, TypeToken.get(Graph.Money.class)));
        assertNull(single.create(gson, TypeToken.get(Object.class)));

        // Accepts either of two tokens, here a primitive and its box, so int and Integer share
        // HEX; long matches neither and gets null.
        TwoTypeFactory two = new TwoTypeFactory(int.class, Integer.class, Graph.HEX);
        assertSame(Graph.HEX, two.create(gson, TypeToken.get(int.class)));
        assertSame(Graph.HEX, two.create(gson, TypeToken.get(Integer.class)));
        assertNull(two.create(gson, TypeToken.get(long.class)));
        // Truck, the second of the pair, is matched too; toString names both classes joined by a
        // plus, then the adapter.
        TwoTypeFactoryInOrder inOrder = new TwoTypeFactoryInOrder(Graph.Vehicle.class, Graph.Truck.class, Graph.HEX);
        assertSame(Graph.HEX, inOrder.create(gson, TypeToken.get(Graph.Truck.class)));
        assertNull(inOrder.create(gson, TypeToken.get(Graph.Shape.class)));
        assertEquals("Factory[type=" + Graph.Vehicle.class.getName() + "+" + Graph.Truck.class.getName() + ",adapter=" + Graph.HEX + "]",
                inOrder.toString());

        // Unlike the others this factory also answers for subtypes: Circle gets the Shapes
        // adapter, whose output keys the value by its simple class name, while Vehicle, outside
        // Shape, gets null.
        SupertypeFactory hierarchy = new SupertypeFactory(Graph.Shape.class, Graph.SHAPES);
        assertEquals("{\"Circle\":\"ring\"}", hierarchy.create(gson, TypeToken.get(Graph.Circle.class)).toJson((Graph.Circle) Graph.order().circle));
        assertNull(hierarchy.create(gson, TypeToken.get(Graph.Vehicle.class)));
    }

    @Test
    public void runtimeTypeAdapterWritesTheValuesOwnClass() {
        JsonObject vehicle = gson.toJsonTree(Graph.order()).getAsJsonObject().getAsJsonObject("vehicle");
        // the Truck's own field is written, its numbers through the int adapter (hexadecimal)
        assertEquals("c", vehicle.get("load").getAsString());
        assertEquals("6", vehicle.get("wheels").getAsString());
    }

    @Test
    public void treeAdapterWritesNullAndTheSerializersTree() throws Exception {
        // POINT_OUT serves as serializer and POINT_IN as deserializer, so the written [3,"4"] and
        // the read [5,"6"] exercise both halves; the last argument is left null.
        TreeAdapter<Graph.Point> adapter = new TreeAdapter<>(Graph.POINT_OUT, Graph.POINT_IN, gson, TypeToken.get(Graph.Point.class), null);
        StringWriter out = new StringWriter();
        com.google.gson.stream.JsonWriter writer = new com.google.gson.stream.JsonWriter(out);
        writer.setSerializeNulls(true);
        writer.beginArray();
        adapter.write(writer, null);
        adapter.write(writer, new Graph.Point(3, 4));
        writer.endArray().close();
        assertEquals("[null,[3,\"4\"]]", out.toString());
        assertEquals(new Graph.Point(5, 6), adapter.fromJson("[5,\"6\"]"));
    }

    @Test
    public void theGraphReadsBackAsWritten() {
        String json = gson.toJson(Graph.order());
        Graph.Order back = gson.fromJson(json, Graph.Order.class);
        // A fresh order is the reference, so the expected values are not the objects that went
        // through toJson; on the vehicle only wheels is compared.
        Graph.Order order = Graph.order();
        assertEquals(order.price, back.price);
        assertEquals(order.count, back.count);
        assertEquals(order.boxed, back.boxed);
        assertEquals(order.shape, back.shape);
        assertEquals(order.circle, back.circle);
        assertEquals(order.at, back.at);
        assertEquals(order.vehicle.wheels, back.vehicle.wheels);
    }

    @Test
    public void reflectionAccessorFitsTheJavaVersion() throws Exception {
        // The accessor in use is expected to be the Java 9 kind; after makeAccessible, the
        // declared cents field of Money(5) reads back as the long 5.
        c.d.a.z.b0.ReflectionAccessor accessor = c.d.a.z.b0.ReflectionAccessor.accessor;
        assertEquals("Java9ReflectionAccessor", accessor.getClass().getSimpleName());
        java.lang.reflect.Field cents = Graph.Money.class.getDeclaredField("cents");
        accessor.makeAccessible(cents);
        assertEquals(5L, cents.get(new Graph.Money(5)));
    }
}
