/*
 * Lists validation outcomes, each with the display text that toString returns.
 */
package com.example.multistageshotdetector;

import android.support.annotation.NonNull;

public enum ValidationStatus
{
    Valid("Valid"),
    Invalid("Invalid"),
    InsufficientData("Insufficient Data");

    private String displayText;
    private ValidationStatus(String text)
    {
        displayText = text;
    }

    @NonNull
    @Override
    public String toString() {
        return displayText;
    }

    /**
     * Matches the display text ignoring case, so "insufficient data" maps to InsufficientData;
     * anything else, null included, returns null.
     */
    public static ValidationStatus fromString(String val) {
        for (ValidationStatus b : ValidationStatus.values()) {
            if (b.displayText.equalsIgnoreCase(val)) {
                return b;
            }
        }
        return null;
    }
}
