package com.tordaro.pandemic.communication.communicationModels;

import com.tordaro.pandemic.communication.enums.ActionType;

/**
 * Event coming from various devices
 * to indicate something has happened on user
 */

public class OmniActionEvent
{
    public ActionType actionType;

    /**
     * Stores the given action type as is; a null type is accepted.
     */
    public OmniActionEvent(ActionType _actionType)
    {
        actionType = _actionType;
    }

    public ActionType getActionType()
    {
        return actionType;
    }
}
