/*
 * Action kinds with distinct integer IDs; fromID maps an ID back to its constant.
 */
package com.tordaro.pandemic.communication.enums;

public enum ActionType
{
    // IDs 1 to 6 as defined by the web server
    Panic(1),
    Checkin(2),

    ImpactLow(3),
    ImpactHigh(4),

    Gunshot(5),
    ManDown(6);

    public final int ActionID;

    ActionType(int id){
        ActionID = id;
    }

    public static ActionType fromID(int id) {

        for(ActionType at : ActionType.values()) {
            if(at.getID() == id)
                return at;
        }

        // An unmatched ID, for example 0 or 7, returns null.
        return null;
    }

    public int getID(){
        return ActionID;
    }
}
