/*
 * Lists body and motion orientations. Each has a display name, returned by toString and used by
 * lookupString for reverse lookup, and a distinct integer code returned by getMappedValue.
 */
package com.tordaro.pandemic.communication.communicationModels;

/**
 * Enum of user orientations
 */

public enum OmniOrientation
{
    ORIENTATION_FACEUP("FaceUp", 2),
    ORIENTATION_FACEDOWN("FaceDown", 3),
    ORIENTATION_STANDING("Standing", 1),
    ORIENTATION_UNKNOWN("Unknown", -1),
    ORIENTATION_WALKING("Walking", 4),
    ORIENTATION_WALKING_STOPPED("Walking_Stopped", 5),
    ORIENTATION_RUNNING("Running",6),
    ORIENTATION_RUNNING_STOPPED("Running_Stopped",7),
    ORIENTATION_DRIVING("Driving",8),
    ORIENTATION_DRIVING_STOPPED("Driving_Stopped",9);

    public String orientation;

    /**
     * Codes do not follow declaration order: STANDING is 1, FACEUP is 2 and UNKNOWN is -1.
     */
    public int mappedValue;

    private OmniOrientation(String resultOrientation, int newMappedValue)
    {
        orientation = resultOrientation;
        mappedValue = newMappedValue;
    }

    /**
     * Linear search over the values
     * @param predefinedName display name of the orientation, case-insensitive
     * @return enum value or ORIENTATION_UNKNOWN if not exists
     */

    public static OmniOrientation lookupString(String predefinedName)
    {
        for(OmniOrientation tempOi: OmniOrientation.values())
        {
            // The match is against the display name, not the constant name: "walking_stopped"
            // finds ORIENTATION_WALKING_STOPPED, but "ORIENTATION_WALKING" falls through to
            // ORIENTATION_UNKNOWN. A null argument throws NullPointerException here.
            if(predefinedName.equalsIgnoreCase(tempOi.toString()))
            {
                return tempOi;
            }
        }

        return ORIENTATION_UNKNOWN;
    }

    public int getMappedValue() { return  mappedValue;}

    @Override
    public String toString()
    {
        return orientation;
    }
}
