/*
 * A marker type for the object that supplies satellite and location data.
 */
package app.devicestate;

public interface GpsSource {
}
