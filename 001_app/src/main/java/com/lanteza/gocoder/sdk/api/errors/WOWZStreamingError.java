/*
 * Maps a numeric code to a fixed English message at construction, so the code and its text always
 * match; a code outside the table still gets a message that names the number.
 */
package com.lanteza.gocoder.sdk.api.errors;

/**
 * An error a streaming session reports by its code; the message says what the code means.
 */
public class WOWZStreamingError extends WOWZError {
    /**
     * The codes are neither contiguous nor ordered, and only these ten get their own message.
     */
    public static final int INVALID_PORT = 9;
    public static final int STREAM_FAILED = 3;
    public static final int INVALID_HOST = 48;
    public static final int SEND_TIMEOUT = 49;
    public static final int AUTHENTICATION_CHALLENGE = 50;
    public static final int AUTHENTICATION_FAILED = 57;
    public static final int UNKNOWN_MESSAGE = 59;
    public static final int INVALID_URL = 60;
    public static final int PLAY_FAILED = 66;
    public static final int PUBLISH_FAILED = 67;

    public WOWZStreamingError(int errorCode) {
        // describe runs before the object exists, which is why it is static.
        super(errorCode, describe(errorCode));
    }

    /**
     * Package-private, so other classes in this package can get the same text without building an
     * error.
     */
    static String describe(int errorCode) {
        switch (errorCode) {
            case INVALID_PORT: return "An invalid port number was specified";
            case STREAM_FAILED: return "The stream failed";
            case INVALID_HOST: return "An invalid host address was specified or the host could not be reached";
            case SEND_TIMEOUT: return "Sending to the server timed out";
            case AUTHENTICATION_CHALLENGE: return "The server asked for authentication";
            case AUTHENTICATION_FAILED: return "The user name or password was not accepted";
            case UNKNOWN_MESSAGE: return "The server sent an unknown message";
            case INVALID_URL: return "An invalid application name (URL) was specified";
            case PLAY_FAILED: return "The stream could not be played";
            case PUBLISH_FAILED: return "The stream could not be published";
            // For example, code 12 gives "Streaming error 12" and code 0 gives "Streaming error
            // 0".
            default: return "Streaming error " + errorCode;
        }
    }
}
