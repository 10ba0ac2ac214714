/*
 * Holds a code and a message that only subclasses can change. The copy constructor takes both from
 * another error, giving code 0 and a null message when that error is null.
 */
package com.lanteza.gocoder.sdk.api.errors;

/**
 * An error of the streaming client: a code (0 when it has none) and a message.
 */
public class WOWZError {
    protected int mErrorCode;
    protected String mErrorDescription;

    public WOWZError(String description) {
        this(0, description);
    }

    public WOWZError(int errorCode, String description) {
        mErrorCode = errorCode;
        mErrorDescription = description;
    }

    /** A copy of another error (none when it is null). */
    public WOWZError(WOWZError other) {
        this(other == null ? 0 : other.mErrorCode, other == null ? null : other.mErrorDescription);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        // A null message prints as the text "null": for example, copying a null error gives "Error
        // 0: null".
        return "Error " + mErrorCode + ": " + mErrorDescription;
    }
}
