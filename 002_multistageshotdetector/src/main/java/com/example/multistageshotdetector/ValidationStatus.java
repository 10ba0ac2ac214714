package com.example.multistageshotdetector;

import android.support.annotation.NonNull;

public enum ValidationStatus
{
    Valid("Valid"),
    Invalid("Invalid"),
    InsufficientData("Insufficient Data");

    private String strDomain;
    private ValidationStatus(String aDomain)
    {
        strDomain = aDomain;
    }

    @NonNull
    @Override
    public String toString() {
        return strDomain;
    }

    /**
     * Matches the display text ignoring case, not the constant name; returns null for null or
     * unmatched input.
     */
    public static ValidationStatus fromString(String val) {
        for (ValidationStatus b : ValidationStatus.values()) {
            if (b.strDomain.equalsIgnoreCase(val)) {
                return b;
            }
        }
        return null;
    }
}
