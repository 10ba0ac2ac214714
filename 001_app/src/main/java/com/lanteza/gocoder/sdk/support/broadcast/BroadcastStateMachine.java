/*
 * Tracks a broadcast's lifecycle state and notifies a replaceable status callback when that state
 * changes. setState is the one path that changes state: it checks the move with isValidTransition,
 * stores it, then reports it through doCallback. setError requests the same state change and also
 * reports an error. The is* helpers and getState only read the current state. Allowed moves form
 * the chain IDLE to READY to BROADCASTING, with a reset to IDLE from any other state.
 */
package com.lanteza.gocoder.sdk.support.broadcast;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus.BroadcastState;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatusCallback;

import static com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus.BroadcastState.BROADCASTING;
import static com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus.BroadcastState.IDLE;
import static com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus.BroadcastState.READY;

public class BroadcastStateMachine {
    public  static   String  TAG           = BroadcastStateMachine.class.toString();
    public  static Object statusLock        = new Object();
    public WOWZBroadcastStatus broadcastStatus = new WOWZBroadcastStatus(IDLE);
    public BroadcastState state              = IDLE;
    /**
     * The default callback only logs, so notifications do no harm before setCallback supplies
     * another listener.
     */
    public WOWZBroadcastStatusCallback callback = new WOWZBroadcastStatusCallback() {
        @Override
        public void onWZError(WOWZBroadcastStatus eventStatus) {
            WOWZLog.debug("\n BroadcastStateMachine: onWZError callback status:"+eventStatus.toString());
        }

        @Override
        public void onWZStatus(WOWZBroadcastStatus eventStatus) {
            WOWZLog.debug("\n BroadcastStateMachine: onWZStatus callback status:"+eventStatus.toString());
        }
    };


     /*Check if a broadcast is in progress */

    public boolean isBroadcasting()
    {
        WOWZBroadcastStatus.BroadcastState state = getState();

        if (state == BROADCASTING ) {
            return  true;
        }
        return false;
    }

    public boolean isReady() {
        WOWZBroadcastStatus.BroadcastState state = getState();

        if (state == READY ) {
            return  true;
        }
        return false;
    }

    public boolean isIdle() {
        WOWZBroadcastStatus.BroadcastState state = getState();

        if (state == IDLE ) {
            return  true;
        }
        return false;
    }

    public WOWZBroadcastStatus.BroadcastState getState()
    {
        return state;
    }



    /**
     * Wraps the state in a new WOWZBroadcastStatus. Any exception thrown by the callback is logged
     * and swallowed, so a failing listener cannot undo a state change that was already stored.
     */
    private void doCallback(WOWZBroadcastStatus.BroadcastState newState) {
        try {
            callback.onWZStatus(new WOWZBroadcastStatus(newState));
        }
        catch (Exception e) {
            WOWZLog.error("BroadcastStateMachine :: [error in doCallback] "+e.getMessage());
        }
    }

    private void doCallback(WOWZBroadcastStatus.BroadcastState newState,WOWZError error) {
        try {
            callback.onWZStatus(new WOWZBroadcastStatus(newState,error));
        }
        catch (Exception e) {
            WOWZLog.error("BroadcastStateMachine :: [error in doCallback] "+e.getMessage());
        }

    }

    /**
     * If null is passed, later notifications throw a NullPointerException, which the try blocks
     * catch and log.
     */
    public void setCallback(WOWZBroadcastStatusCallback c) {
        callback = c;
    }

    /**
     * The error callback fires even when setState rejects the move, so listeners can get an error
     * carrying a state that was not applied. On an accepted move, onWZStatus runs first, then
     * onWZError.
     */
    public void setError(WOWZBroadcastStatus.BroadcastState newState, WOWZError error) {
        try {
            setState(newState);
            callback.onWZError(new WOWZBroadcastStatus(newState,error));
        }
        catch (Exception e)
        {
            WOWZLog.error("\nBroadcastStateMachine :: [setError: error in doCallback] "+e.getMessage());
        }
    }

    /**
     * A rejected request leaves state unchanged and fires no callback; it is only logged.
     */
    public void setState(WOWZBroadcastStatus.BroadcastState newState) {


        // A request for the current state skips validation, so setting IDLE while already IDLE is
        // logged instead of reported to the callback.
        if (state != newState) {
            if (isValidTransition(state, newState)) {
                WOWZLog.debug("\nBroadcastStateMachine " + "Change from " + getState().name() + " => " + newState.name());
                state = newState;
                doCallback(state);
                return;
            }
        }
        String message = "";
        if (newState != null) {
            message = "\nWARNING: BroadcastStateMachine same state change not allowed: " + " " + getState().name() + " => " + newState.name();
        }
        else {
            message = "WARNING: Attempted null state transition";
        }
        WOWZLog.debug(message);

    }

    /**
     * For example, READY to BROADCASTING returns true, but IDLE to BROADCASTING returns false
     * because currentState is not READY.
     */
    private boolean isValidTransition(BroadcastState currentState, BroadcastState newState) {

        if (newState == null) {
            return false;
        }

        switch (newState) {
            case IDLE: {
                return true;
            }
            case BROADCASTING:{
                if (currentState == READY)
                    return true;
                return false;
            }
            // There is no break here. When currentState is not IDLE, control falls into default
            // and returns false, so READY can only be reached from IDLE.
            case READY: {
                if (currentState == IDLE)
                    return true;
            }
            default:{
                return false;
            }
        }

    }

}
