/*
 * Tracks a broadcast's lifecycle state and its most recent error, and lets threads block until the
 * state changes. State reads and writes take the object's monitor, and each setState wakes every
 * waiter so that waitForState can recheck its condition. Errors go in and out as new WOWZError
 * objects built from the one given, never as the stored reference.
 */
package com.lanteza.gocoder.sdk.api.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

public class WOWZBroadcastStatus {

	public enum BroadcastState {
		IDLE("IDLE"),
		READY("READY"),
		BROADCASTING("BROADCASTING");
		
		public String name;
		BroadcastState(String name){ this.name = name; }
	}

	/**
	 * Starts IDLE, and IDLE is also the state that ends any wait in waitForState.
	 */
	public BroadcastState mBroadcastState = BroadcastState.IDLE;
    public WOWZError mLastError;

    public WOWZBroadcastStatus() {
    	this(BroadcastState.IDLE, null);
	}

    public WOWZBroadcastStatus(BroadcastState initialState) {
        mBroadcastState = initialState;
    }

    public WOWZBroadcastStatus(BroadcastState initialState, WOWZError initialError) {
		mBroadcastState = initialState;
		mLastError = initialError;
	}

	/**
	 * A null source leaves this object unchanged. The source's state is read through its
	 * synchronized getState.
	 */
	public void set(WOWZBroadcastStatus bStatus) {

		if(bStatus==null) return;

		// Cleared first, so a source with no error also removes any error held here.
		mLastError = null;
		if (bStatus.mLastError!=null) {
			mLastError = new WOWZError(bStatus.mLastError);
		}
		setState(bStatus.getState());
	}

	public void set( BroadcastState newState, WOWZError newError) {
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
	 * With clear true, the stored error is removed and returned; with false, it stays stored and a
	 * new object built from it is returned.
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

	public WOWZError clearLastError(BroadcastState setNewState) {
		new WOWZError(mLastError);
		// Clears the error before setting the state and returns what was stored, or null if
		// nothing was.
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

	
	// WOWZBroadcastStatus methods
	public synchronized BroadcastState getState() {
		return mBroadcastState;
	}

	public synchronized void setState(BroadcastState newState) {
		mBroadcastState = newState;
		// Wakes every thread blocked in waitForState so each one rechecks its target; without
		// this, waiters would keep sleeping.
		notifyAll();
	}

	public synchronized boolean isIdle() {
		return (mBroadcastState==BroadcastState.IDLE);
	}

	public synchronized boolean isReady() {
		return (mBroadcastState==BroadcastState.READY);
	}

	public synchronized boolean isBroadcasting() {
		return (mBroadcastState==BroadcastState.BROADCASTING);
	}
	
	/**
	 * The two calls take the monitor separately, so another thread's setState can land between
	 * them; if newState is waitState or IDLE, the wait returns at once.
	 */
	public BroadcastState setAndWaitForState(BroadcastState newState,	BroadcastState waitState)
	{
		setState(newState);
		return waitForState(waitState);
	}
	
	/**
	 * Returns the state that ended the wait. This is IDLE if the broadcast goes idle first, or any
	 * state when the thread is interrupted, so callers must compare it with stateToWaitFor.
	 */
	public synchronized BroadcastState waitForState(BroadcastState stateToWaitFor)
	{
		// Example: waiting for BROADCASTING while READY blocks here, then setState(BROADCASTING)
		// returns BROADCASTING and setState(IDLE) returns IDLE. The loop waits again when a wakeup
		// brings some other state.
		while (mBroadcastState != stateToWaitFor && mBroadcastState != BroadcastState.IDLE) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				// an interrupt ends the wait, and the flag is kept for the caller
				Thread.currentThread().interrupt();
				break;
			}
		}
		return mBroadcastState;
	}
	
	@Override
	public String toString() {
		StringBuffer toString = new StringBuffer();
		// A null state prints as "null" rather than throwing.
		toString.append("Broadcast state                     : "+(mBroadcastState==null?null:mBroadcastState.toString()));
		if (mLastError != null)
			toString.append("\n"+mLastError.toString());
		return toString.toString();
	}
}
