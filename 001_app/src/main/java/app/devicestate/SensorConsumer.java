/*
 * A marker type for receivers of sensor readings.
 */
package app.devicestate;

public interface SensorConsumer {}
