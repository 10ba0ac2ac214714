/*
 * Declares small value and hierarchy classes, one adapter or serializer pair for each, and a Gson
 * that registers them through SingleTypeFactory, TwoTypeFactory, TwoTypeFactoryInOrder,
 * SupertypeFactory and two local factories built on RuntimeTypeAdapter and TreeAdapter. order()
 * fills an Order so that each field meets one of those registrations: Money, int and Integer, Tag
 * and PriceTag, Shape and Circle, a Truck behind a Vehicle field, and a Point. Money, Shape and
 * Point define equality, so a graph that is read back can be compared with the original.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * A small object graph that uses each factory, and the Gson that has them registered (the
 * example and the tests share it).
 */
final class Graph {
    static final class Money {
        final long cents;
        Money(long cents) { this.cents = cents; }
        @Override public boolean equals(Object o) { return o instanceof Money && ((Money) o).cents == cents; }
        @Override public int hashCode() { return Long.hashCode(cents); }
    }

    static class Shape {
        String name;
        /**
         * Equality also needs the same runtime class, so a Circle never equals a Shape with the
         * same name.
         */
        @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && Objects.equals(((Shape) o).name, name); }
        @Override public int hashCode() { return Objects.hashCode(name); }
    }

    static final class Circle extends Shape { }

    static class Vehicle { int wheels; }

    static final class Truck extends Vehicle { int load; }

    static class Tag { String label; }

    static final class PriceTag extends Tag { }

    static final class Point {
        final int x, y;
        Point(int x, int y) { this.x = x; this.y = y; }
        @Override public boolean equals(Object o) { return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y; }
        /**
         * Point(3, 4) hashes to 3 * 31 + 4 = 97.
         */
        @Override public int hashCode() { return x * 31 + y; }
    }

    static final class Order {
        Money price;
        int count;
        Integer boxed;
        Shape shape;
        /**
         * Declared as Shape but holding a Circle in order(), so only the written class name can
         * restore its type.
         */
        Shape circle;
        /**
         * order() stores a Truck here, with 6 wheels and a load of 12.
         */
        Vehicle vehicle;
        Point at;
        Tag tag;
        PriceTag priceTag;
    }

    static final TypeAdapter<Money> MONEY = new TypeAdapter<Money>() {
        @Override public void write(JsonWriter out, Money value) throws IOException {
            // Whole units, a dot, then cents padded to two digits: 1250 becomes "12.50" and 1205
            // becomes "12.05".
            out.value(value.cents / 100 + "." + String.format("%02d", value.cents % 100));
        }
        @Override public Money read(JsonReader in) throws IOException {
            // The text is parsed as a double and rounded to cents, so "12.50" reads back as 1250.
            return new Money(Math.round(Double.parseDouble(in.nextString()) * 100));
        }
    };

    /** Whole numbers, written as hexadecimal text. */
    static final TypeAdapter<Integer> HEX = new TypeAdapter<Integer>() {
        @Override public void write(JsonWriter out, Integer value) throws IOException {
            // 255 is written as "ff" and 16 as "10"; reading parses the text in base 16.
            out.value(Integer.toHexString(value));
        }
        @Override public Integer read(JsonReader in) throws IOException {
            return Integer.parseInt(in.nextString(), 16);
        }
    };

    /** Any shape, written as {"shape": name} with its class kept by name. */
    static final TypeAdapter<Shape> SHAPES = new TypeAdapter<Shape>() {
        @Override public void write(JsonWriter out, Shape value) throws IOException {
            // The key is the runtime simple class name, so a Circle named ring writes
            // {"Circle":"ring"} and a plain Shape {"Shape":"square"}.
            out.beginObject().name(value.getClass().getSimpleName()).value(value.name).endObject();
        }
        @Override public Shape read(JsonReader in) throws IOException {
            in.beginObject();
            // Any key other than "Circle" gives a plain Shape.
            Shape shape = in.nextName().equals("Circle") ? new Circle() : new Shape();
            shape.name = in.nextString();
            in.endObject();
            return shape;
        }
    };

    /** A tag or a price tag, written as "class:label". */
    static final TypeAdapter<Tag> TAGS = new TypeAdapter<Tag>() {
        @Override public void write(JsonWriter out, Tag value) throws IOException {
            // A Tag labelled fragile writes "Tag:fragile", and a PriceTag labelled 12.50 writes
            // "PriceTag:12.50".
            out.value(value.getClass().getSimpleName() + ":" + value.label);
        }
        @Override public Tag read(JsonReader in) throws IOException {
            // Splitting into at most two parts keeps any later colons in the label; text with no
            // colon has no second part, and indexing it throws.
            String[] text = in.nextString().split(":", 2);
            Tag tag = text[0].equals("PriceTag") ? new PriceTag() : new Tag();
            tag.label = text[1];
            return tag;
        }
    };

    /**
     * Point(3, 4) becomes a two-element array; x is written as a plain number, while y goes
     * through the context and so uses whatever adapter this Gson has for Integer.
     */
    static final JsonSerializer<Point> POINT_OUT = (point, type, context) -> {
        JsonArray pair = new JsonArray();
        pair.add(new JsonPrimitive(point.x));
        pair.add(context.serialize(point.y));
        return pair;
    };
    /**
     * y is read back through the context as int, the mirror of how it was written.
     */
    static final JsonDeserializer<Point> POINT_IN = (json, type, context) ->
            new Point(json.getAsJsonArray().get(0).getAsInt(), context.deserialize(json.getAsJsonArray().get(1), int.class));

    /** Vehicles are written by the adapter of their runtime class. */
    static final TypeAdapterFactory VEHICLES = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Only the exact Vehicle type matches, so a field declared as Truck gets nothing from
            // here; getDelegateAdapter skips this factory, which keeps the delegate from coming
            // back to it.
            return type.getRawType() == Vehicle.class
                    ? new RuntimeTypeAdapter<>(gson, gson.getDelegateAdapter(this, type), type.getType()) : null;
        }
    };

    static final TypeAdapterFactory POINTS = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // The casts rely on the raw type having just been compared with Point.
            return type.getRawType() == Point.class
                    ? (TypeAdapter<T>) new TreeAdapter<>(POINT_OUT, POINT_IN, gson, (TypeToken<Point>) type, this) : null;
        }
    };

    /**
     * Each call builds a new Gson with these six factories.
     */
    static Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new SingleTypeFactory(Money.class, MONEY))
                .registerTypeAdapterFactory(new TwoTypeFactory(int.class, Integer.class, HEX))
                .registerTypeAdapterFactory(new TwoTypeFactoryInOrder(Tag.class, PriceTag.class, TAGS))
                .registerTypeAdapterFactory(new SupertypeFactory(Shape.class, SHAPES))
                .registerTypeAdapterFactory(VEHICLES)
                .registerTypeAdapterFactory(POINTS)
                .create();
    }

    /**
     * Values chosen so each written form is easy to spot: 1250 cents as "12.50", 255 and 16 as
     * "ff" and "10" in HEX's form, and a price tag label that matches the price.
     */
    static Order order() {
        Order order = new Order();
        order.price = new Money(1250);
        order.count = 255;
        order.boxed = 16;
        order.shape = new Shape();
        order.shape.name = "square";
        order.circle = new Circle();
        order.circle.name = "ring";
        Truck truck = new Truck();
        truck.wheels = 6;
        truck.load = 12;
        order.vehicle = truck;
        order.at = new Point(3, 4);
        order.tag = new Tag();
        order.tag.label = "fragile";
        order.priceTag = new PriceTag();
        order.priceTag.label = "12.50";
        return order;
    }
}
