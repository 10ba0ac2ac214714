/*
 * Holds a player's current state among six lifecycle stages, together with its most recent error,
 * and lets threads block until a chosen stage is reached. setState and the state queries run under
 * the object's monitor, and setState wakes every thread waiting in waitForState. Stored errors are
 * exchanged as new WOWZError objects built from the given one, so callers never hold the stored
 * reference.
 */
package com.lanteza.gocoder.sdk.api.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

public class WOWZPlayerStatus  {

	public enum PlayerState {
		IDLE("IDLE"),
		CONNECTING("CONNECTING"),
		BUFFERING("BUFFERING"),
		STOPPING("STOPPING"),
		PLAYING("PLAYING"),
		PAUSING("PAUSING");
		
		public String name;
		PlayerState(String name){ this.name = name; }
	}

	/**
	 * IDLE is the default, and reaching it ends every wait whatever stage was wanted.
	 */
	public PlayerState mPlayerState = PlayerState.IDLE;
    public WOWZError mLastError;

	public WOWZPlayerStatus() {
    	this(PlayerState.IDLE, null);
	}
	
	public WOWZPlayerStatus(PlayerState initialState) {
        mPlayerState = initialState;
    }

    public WOWZPlayerStatus(PlayerState initialState, WOWZError initialError) {
    	mPlayerState = initialState;
        mLastError = initialError;
	}

	public void set(WOWZPlayerStatus playerStatus) {
		// Copies the fields from passed playerStatus.
        if(playerStatus==null) return;

		// Reset before copying, so a source without an error leaves none here either.
		mLastError = null;
		if (playerStatus.mLastError != null) {
			mLastError = new WOWZError(playerStatus.mLastError);
		}
		setState(playerStatus.getState());
	}

	public void set( PlayerState newState, WOWZError newError) {
		setState(newState);
		setError(new WOWZError(newError));
	}
	
	public void setError(WOWZError newError) {
		if(newError == null)
			mLastError = null;
		else	
			mLastError = new WOWZError(newError);
	}
	
	public WOWZError getLastError() {
		return getLastError(false);
	}

	/**
	 * Returns null when nothing is stored; clear true hands back the error and empties the field
	 * in one call.
	 */
	public WOWZError getLastError(boolean clear) {
        if (null == mLastError)
			return null;
		else if (clear)
			return clearLastError();
		else {
			return new WOWZError(mLastError);
		}
	}
	
	/**
	 * Returns the error that was stored (or null), then moves to setNewState, which wakes any
	 * waiters.
	 */
	public WOWZError clearLastError(PlayerState setNewState) {
		new WOWZError(mLastError);
		WOWZError clearedError = clearLastError();
		setState(setNewState);
		return clearedError;
	}
	
	public WOWZError clearLastError() {
		WOWZError retVal = null;
		if (mLastError != null) {
			retVal = new WOWZError(mLastError);
		}
		mLastError = null;
		return retVal;
	}

	
	// WOWZPlayerStatus methods
	
	public synchronized PlayerState getState() {
		return mPlayerState;
	}
	
	public synchronized void setState(PlayerState newState) {
		mPlayerState = newState;
		// notifyAll rather than notify, since threads may be waiting for different stages and each
		// must recheck its own.
		notifyAll();
	}

	public synchronized boolean isIdle() {
		return (mPlayerState==PlayerState.IDLE);
	}
	
	public synchronized boolean isConnecting() {
		return (mPlayerState==PlayerState.CONNECTING);
	}

	public synchronized boolean isBuffering() {
		return (mPlayerState==PlayerState.BUFFERING);
	}

	public synchronized boolean isPlaying() {
		return (mPlayerState==PlayerState.PLAYING);
	}
	
	public synchronized boolean isStopping() {
		return (mPlayerState==PlayerState.STOPPING);
	}
	
	/**
	 * The set and the wait are separate monitor entries, so a change by another thread can fall
	 * between them.
	 */
	public PlayerState setAndWaitForState(PlayerState newState,	PlayerState waitState)
	{
		setState(newState);
		return waitForState(waitState);
	}
	
	public synchronized PlayerState waitForState(PlayerState stateToWaitFor)
	{
		// Example: waiting for PLAYING from CONNECTING, setState(BUFFERING) wakes the thread,
		// which sees neither PLAYING nor IDLE and waits again; a later setState(PLAYING) ends it.
		// STOPPING and PAUSING likewise keep it waiting.
		while ((mPlayerState != stateToWaitFor) && (mPlayerState != PlayerState.IDLE)) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				// an interrupt ends the wait, and the flag is kept for the caller
				Thread.currentThread().interrupt();
				break;
			}
		}
		// Compare this with stateToWaitFor, since reaching IDLE or an interrupt also ends the wait.
		return mPlayerState;
	}
	
	@Override
	public String toString() {
		StringBuffer toString = new StringBuffer();
		// Uses the enum's own toString, which gives the constant's declared name.
		toString.append("decoder state                     : "+mPlayerState.toString());
		if (mLastError != null)
			toString.append("\n"+mLastError.toString());
		return toString.toString();
	}
}
