package com.example.multistageshotdetector;

import android.support.annotation.NonNull;

public enum TimeDomainTriggerStatus
{
    SearchingForPosThresholdCrossing("Searching For Pos Threshold Crossing"),
    SearchingForNegThresholdCrossing("Searching For Neg Threshold Crossing"),
    PeakFound("Found Peak"),
    PeakConfirmed("Peak Confirmed"),
    PeakRejected("Peak Rejected");

    private String strDomain;
    private TimeDomainTriggerStatus(String aDomain)
    {
        strDomain = aDomain;
    }

    @NonNull
    @Override
    public String toString() {
        return strDomain;
    }

    /**
     * Matches the display text ignoring case, not the constant name, so "PeakFound" finds nothing;
     * returns null for null or unmatched input.
     */
    public static TimeDomainTriggerStatus fromString(String val) {
        for (TimeDomainTriggerStatus b : TimeDomainTriggerStatus.values()) {
            if (b.strDomain.equalsIgnoreCase(val)) {
                return b;
            }
        }
        return null;
    }
}
