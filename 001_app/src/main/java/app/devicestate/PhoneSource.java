/*
 * A marker type for the object that supplies call state.
 */
package app.devicestate;

public interface PhoneSource {
}
