/*
 * Enumerates trigger stages, each carrying a display text that toString returns and fromString
 * matches back.
 */
package com.example.multistageshotdetector;

import android.support.annotation.NonNull;

public enum TimeDomainTriggerStatus
{
    SearchingForPosThresholdCrossing("Searching For Pos Threshold Crossing"),
    SearchingForNegThresholdCrossing("Searching For Neg Threshold Crossing"),
    PeakFound("Found Peak"),
    PeakConfirmed("Peak Confirmed"),
    PeakRejected("Peak Rejected");

    private String displayText;
    private TimeDomainTriggerStatus(String text)
    {
        displayText = text;
    }

    @NonNull
    @Override
    public String toString() {
        return displayText;
    }

    /**
     * Matches on the display text rather than the constant name, ignoring case, so "peak found"
     * yields PeakFound; unmatched or null input returns null.
     */
    public static TimeDomainTriggerStatus fromString(String val) {
        for (TimeDomainTriggerStatus b : TimeDomainTriggerStatus.values()) {
            if (b.displayText.equalsIgnoreCase(val)) {
                return b;
            }
        }
        return null;
    }
}
