package app.devicestate;

/**
 * Marker with no members. PhoneCallMonitor keeps its listeners under this type.
 */
public interface CallStateListener {}
