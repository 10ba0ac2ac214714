/*
 * A marker type for the object that supplies sensor readings.
 */
package app.devicestate;

public interface SensorSource {}
