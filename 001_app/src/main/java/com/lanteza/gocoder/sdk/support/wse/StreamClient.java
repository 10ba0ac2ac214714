package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.data.WOWZDataEvent;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.support.status.WOWZStatus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class which implements common APIs related to communication with a Wowza Streaming Engine Server
 */
public abstract class StreamClient {

    /************************************************
     * Class Constants
     ************************************************/
    public static final String TAG = "StreamClient";

    /************************************************
     * Instance Variables
     ************************************************/
    public WOWZClient2 mWOWZClient;

    // Publication session status (active or not)
    public final AtomicBoolean mSessionActive = new AtomicBoolean(false);

    // Client Status, initially in state 0
    public WOWZStatus mClientStatus = new WOWZStatus(0);

    // Wowza Streaming Engine client session configuration
    public WOWZBroadcastConfig mSessionConfig = new WOWZBroadcastConfig();

    // Determines whether video frames shall be sent to the host or not during the publication session
    public boolean mVideoEnabled = true;

    // Determines whether video frames shall be discarded or not during the publication session
    public boolean mVideoPaused = false;

    // Determines whether audio frames shall be sent to the host or not during the publication session
    public boolean mAudioEnabled = true;

    // Determines whether audio frames shall be discarded or not during the publication session
    public boolean mAudioPaused = false;

    //---------------------------------------------------------------------------------
    /**
     * Clear all data-event listeners that have been previously registered
     */
    public void clearDataEventListeners() {
        // Remove associated data-event listeners of this client
        mWOWZClient.clearFunctionCallbacks();
    }

    /**
     * @return WOWZStatus Returns the Wowza Streaming Engine Client Status
     */
    public WOWZStatus getClientStatus() {
        // Returns the live status object rather than a snapshot, so later state changes show
        // through the same reference.
        return mClientStatus;
    }

    /**
     * @return Returns the currently-set log level
     */
    public int getLogLevel() {
        // mWOWZClient is not initialised in this class, so it must be assigned before any
        // delegating method is called, or a NullPointerException is thrown.
        return mWOWZClient.getLogLevel();
    }

    /**
     * @return WOWZBroadcastConfig Returns the session config associated with the Wowza Streaming Engine client instance
     */
    public WOWZBroadcastConfig getSessionConfig() {
        // Returns the field itself, so changes made by the caller alter this client's
        // configuration directly.
        return mSessionConfig;
    }

    /**
     * @return boolean Determines whether audio is enabled or not
     */
    public boolean isAudioEnabled() {
        return mAudioEnabled;
    }

    /**
     * @return boolean Determines whether audio is paused or not
     */
    public boolean isAudioPaused() {
        return mAudioPaused;
    }

    /**
     * @return boolean Determines whether the mobile host publish session is currently-active or not
     */
    public boolean isSessionActive() {
        // The session flag is an AtomicBoolean, so a value set on one thread is visible to reads
        // on any other thread.
        return mSessionActive.get();
    }

    /**
     * @return boolean Determines whether video is enabled or not
     */
    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    /**
     * @return boolean Determines whether video is paused or not
     */
    public boolean isVideoPaused() {
        return mVideoPaused;
    }

    /**
     * Register a data-event listener
     * @param functionName Function/Event Name
     * @param eventListener Associated Data Event listener
     */
    public void registerDataEventListener(String functionName, final WOWZDataEvent.EventListener eventListener) {
        // Add an associated data-event listener
        mWOWZClient.registerFunctionCallRequestListener(functionName, eventListener);
    }

    /**
     * Sends a data-event request to the host, only while the publish session is active
     * @param messageScope The enum of the associated scope
     * @param functionName The event-name
     * @param functionArgs The associated argument collection to satisfy the method definition
     * @param resultCallback An associated callback handler to be triggered on a response
     */
    public void sendDataEvent(WOWZDataScope messageScope, String functionName, WOWZDataMap functionArgs, final WOWZDataEvent.ResultCallback resultCallback) {

        // Outside an active session the request is dropped after logging and resultCallback is
        // never invoked, so callers must not wait on it. Whether the session is active is
        // controlled only through setSessionActive.
        if(isSessionActive())
            mWOWZClient.sendFunctionCallRequest(messageScope, functionName, functionArgs, resultCallback);
        else
            WOWZLog.error(TAG, "Attempt to send a client data event before the publish session is active");
    }

    /**
     * Sends ping request to the host
     * @param resultCallback An associated callback handler
     */
    public void sendPingRequest(final WOWZDataEvent.ResultCallback resultCallback) {
        // Unlike sendDataEvent, this is forwarded whether or not the session is active.
        mWOWZClient.sendPingRequest(resultCallback);
    }

    /**
     * Sets whether audio shall be enabled and sent to the host OR disabled
     * @param enabled true to enable audio, false to disable audio
     */
    public void setAudioEnabled(boolean enabled) {
        // Setting enabled leaves mAudioPaused unchanged.
        mAudioEnabled = enabled;
    }

    /**
     * Sets whether audio shall be paused or not
     * @param paused true to pause audio, false to unpause audio
     */
    public void setAudioPaused(boolean paused) {
        mAudioPaused = paused;
    }

    /**
     * Set a new log level
     * @param level New log level
     */
    public void setLogLevel(int level) {
        // The level is stored only in mWOWZClient; this class keeps no copy of it.
        mWOWZClient.setLogLevel(level);
    }

    /*
     * @param active Determines the flag used to indicate publication session status
     */
    public void setSessionActive(boolean active) {
        // This flag gates sendDataEvent; ping requests and listener registration do not check it.
        mSessionActive.set(active);
    }

    /**
     * Sets whether video shall be enabled and sent to the host OR disabled
     * @param enabled true to enable video, false to disable video
     */
    public void setVideoEnabled(boolean enabled) {
        // Enabled and paused are separate flags; changing one never resets the other.
        mVideoEnabled = enabled;
    }

    /**
     * Sets whether video shall be paused or not
     * @param paused true to pause video, false to unpause video
     */
    public void setVideoPaused(boolean paused) {
        // Setting paused leaves mVideoEnabled unchanged.
        mVideoPaused = paused;
    }

    /**
     * Un-register a data-event listener
     * @param functionName Function/Event Name
     * @param eventListener Associated Data Event listener
     */
    public void unregisterDataEventListener(String functionName, final WOWZDataEvent.EventListener eventListener) {
        // Remove associated data-event listener of this client
        mWOWZClient.unregisterFunctionCallRequestListener(functionName, eventListener);
    }
}
