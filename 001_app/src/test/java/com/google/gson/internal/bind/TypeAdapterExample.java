/*
 * Serializes the sample order graph with the Gson that Graph.gson() builds, prints the JSON, reads
 * it back as a Graph.Order and prints its fields, so the round trip can be checked by eye; nothing
 * is asserted.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;

import org.junit.Test;

/**
 * The README's example: writes an object graph with the factories registered and reads it back.
 * Not part of the test run (its name is no test's).
 */
public class TypeAdapterExample {

    @Test
    public void run() {
        Gson gson = Graph.gson();
        String json = gson.toJson(Graph.order());
        System.out.println("written: " + json);
        // The printout shows the runtime class of shape, circle, tag and priceTag, so it reveals
        // which subclasses the read-back produced from the written JSON.
        Graph.Order back = gson.fromJson(json, Graph.Order.class);
        System.out.println("read back: price " + back.price.cents + " cents, count " + back.count + ", boxed " + back.boxed
                + ", shape " + back.shape.getClass().getSimpleName() + " " + back.shape.name
                + ", circle " + back.circle.getClass().getSimpleName() + " " + back.circle.name
                + ", vehicle with " + back.vehicle.wheels + " wheels, at (" + back.at.x + ", " + back.at.y + ")"
                + ", tag " + back.tag.getClass().getSimpleName() + " " + back.tag.label
                + ", price tag " + back.priceTag.getClass().getSimpleName() + " " + back.priceTag.label);
    }
}
