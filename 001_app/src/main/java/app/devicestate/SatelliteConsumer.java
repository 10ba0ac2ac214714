/*
 * A marker type for receivers of satellite updates.
 */
package app.devicestate;

public interface SatelliteConsumer {}
