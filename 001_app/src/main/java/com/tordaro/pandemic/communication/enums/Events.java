/*
 * Event types, each with a string ID returned by getID.
 */
package com.tordaro.pandemic.communication.enums;

public enum Events
{
    /**
     * IDs are neither in declaration order nor contiguous, but each is distinct; for example, SHOT
     * is "9" while CHECK_IN is "3".
     */
    PERIODIC("1"),
    PANIC("2"),
    SHOT("9"),
    IMPACT_LITE("4"),
    IMPACT_HARD("5"),
    CHECK_IN("3"),
    MANDOWN("6"),
    SIGN_IN("14"),
    SIGN_OUT("15"),
    FIRE("21"),
    EMS("22"),
    FREEFALL("23"),
    SHOT_DETECTED("24"),
    SHOT_REJECTED("25"),
    START_VIDEO("228"),
    STOP_VIDEO("229"),
    EXPOSED_TO_INFECTED_PERSON("233"),
    COVID_POSITIVE("232"),
    INFECTION_TEST_REPORT("234");

    public final String eventID;

    Events(String eventID)
    {
        this.eventID = eventID;
    }

    public String getID()
    {
        return eventID;
    }
}
