/*
 * Keeps one shared player state as an internal numeric status code and turns per-track state
 * reports from the audio and video decoders into public player-state callbacks. Reports come in
 * through syncPlayerState, which maps each code to a public state, checks it against the shared
 * state and, when both tracks exist, the last state seen per track, then fires the callback and
 * stores the new state. Query methods read the shared code back through the same mapping. Decoder
 * error callbacks tear down both decoders, the view and the stream player and record an error for
 * getError.
 */
package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerView;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatusCallback;
import com.lanteza.gocoder.sdk.support.status.WOWZStatus;
import com.lanteza.gocoder.sdk.support.status.WOWZStatusCallback;
import com.lanteza.gocoder.sdk.support.wse.StreamPlayer;

/**
 *
 * An internal class to help keep track of WOWZPlayerView's state.  Mains purpose is to
 * synchronize bookkeeping of state in this class with the state reported by getStatus.
 */
public class PlayerStateMachine {
    public static String TAG = PlayerStateMachine.class.toString();
    public boolean hasVideo = false;
    public boolean hasAudio = false;
    /**
     * When true, setIsHLS also forces hasAudio and hasVideo, so syncing uses the two-track rules.
     */
    public boolean isHLS;
    public WOWZPlayerStatus playerStatus;
    /**
     * The single shared status that every isX() check and getState read; per-track states live in
     * the two fields below.
     */
    public WOWZStatus playerStatusRM;
    public WOWZPlayerStatus.PlayerState currentVideoState;
    public WOWZPlayerStatus.PlayerState currentAudioState;
    public WOWZPlayerStatusCallback callback;
    /**
     * Static, so one lock is shared by every instance, not one per player.
     */
    public static Object statusLock = new Object();

    public PlayerStateMachine(){
        // Code 0 maps to IDLE, so a new machine reports IDLE before any sync.
        this.playerStatusRM = new WOWZStatus(0);
        this.currentVideoState = WOWZPlayerStatus.PlayerState.IDLE;
        this.currentAudioState = WOWZPlayerStatus.PlayerState.IDLE;
        this.isHLS = false;
        this.playerStatus = new WOWZPlayerStatus(currentVideoState);
        // A no-op default lets doCallback call the callback without a null check until setCallback
        // replaces it.
        this.callback = new WOWZPlayerStatusCallback(){
            public void onWZStatus(WOWZPlayerStatus status){

            }
            public void onWZError(WOWZPlayerStatus status){

            }
        };

    }

    private void doCallback(WOWZPlayerStatus.PlayerState newState, WOWZError error){
        try {

            // Reads the shared state before the caller updates it, which is why syncPlayerState
            // fires callbacks before setState: the log then shows the real old state.
            WOWZPlayerStatus.PlayerState oldState = getPlayerStateFromInternalWOWZState(this.playerStatusRM.getState());

            WOWZLog.debug("PlayerStateMachine Change from "+ oldState.name() + " => "+newState.name());

            this.callback.onWZStatus(new WOWZPlayerStatus(newState, error));
        }
        catch(Exception ex){
            // A listener that throws is logged and swallowed, so a failing callback does not abort
            // the sync that triggered it.
            WOWZLog.error("WOWZPlayerStatusCallback :: [error in doCallback] " + ex.getMessage());
        }
    }

    private void doCallback(WOWZPlayerStatus.PlayerState newState){
        try {

            WOWZPlayerStatus.PlayerState oldState = getPlayerStateFromInternalWOWZState(this.playerStatusRM.getState());

            WOWZLog.debug("PlayerStateMachine Change from "+ oldState.name() + " => "+newState.name());

            this.callback.onWZStatus(new WOWZPlayerStatus(newState));
        }
        catch(Exception ex){
            WOWZLog.error("WOWZPlayerStatusCallback :: [error in doCallback] " + ex.getMessage());
        }
    }

    // Maps the internal WOWZStatus state codes onto the public player states
    private WOWZPlayerStatus.PlayerState getPlayerStateFromInternalWOWZState(int state){

        // Several codes collapse to one state, so the mapping is lossy: 24 and 25 both give
        // BUFFERING, and 0, 20 and 22 all give IDLE.
        switch(state){
            case 24:
            case 25:
                return WOWZPlayerStatus.PlayerState.BUFFERING;
            case 21:
                return WOWZPlayerStatus.PlayerState.PLAYING;
            case 23:
                return WOWZPlayerStatus.PlayerState.STOPPING;
            case 1:
                return WOWZPlayerStatus.PlayerState.CONNECTING;
            case 0:
            case 20:
                return WOWZPlayerStatus.PlayerState.IDLE;
            case 22:
                return WOWZPlayerStatus.PlayerState.IDLE;
        }
        // Any unlisted code is logged and treated as IDLE, not rejected.
        WOWZLog.error("PProblem with the state :: " + new WOWZStatus(state).toString());
        return WOWZPlayerStatus.PlayerState.IDLE;
    }

    /**
     * Reverse of the mapping above; IDLE and any other unlisted state become 20, which maps back
     * to IDLE.
     */
    private int getWOWZStateFromPlayerState(WOWZPlayerStatus.PlayerState state){
        switch(state){

            case CONNECTING:
                return 1;
            case BUFFERING:
                return 24;
            case PLAYING:
                return 21;
            case STOPPING:
                return 23;
        }
        return 20;
    }



    public WOWZError getError(){
        return this.playerStatusRM.getLastError();
    }


    public WOWZPlayerStatus.PlayerState getState(){
        return getPlayerStateFromInternalWOWZState(this.playerStatusRM.getState());
    }

    public WOWZPlayerStatus getStatus(){
        // Carries only the mapped state; the last error is not attached here and is read through
        // getError.
        return new WOWZPlayerStatus(this.getState());
    }
    public WOWZStatus getWOWZStatus(){
        return this.playerStatusRM;
    }


    /**
     * These checks all test the shared state, not the per-track states.
     */
    public boolean isBuffering() {
        return this.getState()==WOWZPlayerStatus.PlayerState.BUFFERING;
    }

    public boolean isConnecting() {
        return this.getState()==WOWZPlayerStatus.PlayerState.CONNECTING;
    }

    public boolean isIdle() {
        return this.getState()==WOWZPlayerStatus.PlayerState.IDLE;
    }

    public boolean isPlaying() {
        return this.getState()==WOWZPlayerStatus.PlayerState.PLAYING;
    }

    public boolean isStopping() {
        return this.getState()==WOWZPlayerStatus.PlayerState.STOPPING;
    }

    public void setCallback(WOWZPlayerStatusCallback fn){
        // Passing null makes every later callback throw inside doCallback, where it is caught and
        // logged.
        this.callback = fn;
    }


    public void setError(String error){
        this.playerStatusRM.setError(new WOWZError(error));
    }

    public void setError(WOWZError error){
        this.playerStatusRM.setError(error);
    }

    public void setHasAudio(boolean val){
        this.hasAudio = val;
    }

    public void setHasVideo(boolean val){
        this.hasVideo = val;
    }

    public void setIsHLS(boolean val){
        // Setting false leaves hasAudio and hasVideo unchanged.
        if(val){
            this.hasAudio = true;
            this.hasVideo = true;
        }
        this.isHLS = val;
    }

    public void setState(WOWZPlayerStatus.PlayerState state){
        // Stores the code from getWOWZStateFromPlayerState, so setState(IDLE) stores 20.
        this.playerStatusRM.setState(getWOWZStateFromPlayerState(state));
    }



    public void setStatus(WOWZStatus status){

        this.playerStatusRM.set(status);
    }

    public void setVideoAndAudioDecoderStatusCallbacks(
            final MediaCodecAudioDecoder audio,
            final MediaCodecVideoDecoder video,
            final WOWZPlayerView view,
            final StreamPlayer player
    ){

        // Both decoders get the same handling, differing only in which track their state reports
        // update.
        audio.setPlayerStatusCallback(new WOWZStatusCallback() {
            @Override
            public void onWZStatus(WOWZStatus status) {
                syncPlayerState(status.getState(), true);
            }
            @Override
            public void onWZError(WOWZStatus status) {
                // The failing track's state is synced first, then any running decoder of either
                // track is stopped.
                syncPlayerState(status.getState(), true);
                if(video!=null && video.getDecoderStatus().isRunning()){
                    video.stopDecoder();
                }
                if(audio!=null && audio.getDecoderStatus().isRunning()){
                    audio.stopDecoder();
                }
                // Recorded so getError returns it, and an IDLE sync from code 22 passes it to the
                // callback.
                setError(new WOWZError("Unable to initiate codec. Please try again."));
                view.stop();
                player.stopPlaying();
            }
        });
        video.setPlayerStatusCallback(new WOWZStatusCallback() {
            @Override
            public void onWZStatus(WOWZStatus status) {
                syncPlayerState(status.getState(), false);
            }
            @Override
            public void onWZError(WOWZStatus status) {
                syncPlayerState(status.getState(), false);
                if(video!=null && video.getDecoderStatus().isRunning()){
                    video.stopDecoder();
                }
                if(audio!=null && audio.getDecoderStatus().isRunning()){
                    audio.stopDecoder();
                }
                setError(new WOWZError("Unable to initiate codec. Please try again."));
                view.stop();
                player.stopPlaying();
            }
        });
    }


    public void syncPlayerState(WOWZPlayerStatus.PlayerState state, boolean isAudio){
        this.syncPlayerState(getWOWZStateFromPlayerState(state),isAudio);
    }
    public void syncPlayerState(WOWZPlayerStatus.PlayerState state){
        // Converts once and applies the same code as an audio report, then as a video report.
        int internalWZstatus = getWOWZStateFromPlayerState(state);
        this.syncPlayerState(internalWZstatus, true);
        this.syncPlayerState(internalWZstatus, false);
    }
    public void syncPlayerState(int state){
        this.syncPlayerState(state, true);
        this.syncPlayerState(state, false);

    }

    public void syncPlayerState(int state, boolean isAudio){

        try {
            // The incoming state from the stream player, converted to WOWZPlayerStatus.PlayerState enums
            WOWZPlayerStatus.PlayerState newState = getPlayerStateFromInternalWOWZState(state);

            // Per-track states before this report; the branches below compare against them rather
            // than against the shared state.
            WOWZPlayerStatus.PlayerState oldState = this.currentVideoState;
            WOWZPlayerStatus.PlayerState oldAudioState = this.currentAudioState;

            if(isAudio){
                this.currentAudioState = oldAudioState;
            }
            else {
                this.currentVideoState = oldState;
            }
            // With both tracks present, reports from one track can be held back until the other
            // agrees.
            boolean hasAudioAndVideo = this.hasAudio && this.hasVideo;

            synchronized(this.statusLock) {
                // A case that breaks falls through to the shared and per-track update below even
                // when no callback fired; a case that returns changes nothing after the switch.
                switch (newState) {
                    case BUFFERING:
                        // Once stopping, a late buffering report is ignored so it cannot revive
                        // the player.
                        if (isStopping()) {
                            return;
                        }
                        else if (hasAudioAndVideo) {
                            // Audio may announce buffering only while video is still IDLE; video
                            // may announce it after CONNECTING or PLAYING, or once audio is
                            // PLAYING.
                            if (isAudio && oldState==WOWZPlayerStatus.PlayerState.IDLE) {
                                doCallback(newState);
                            }
                            else if (!isAudio && (oldState == WOWZPlayerStatus.PlayerState.CONNECTING || oldState == WOWZPlayerStatus.PlayerState.PLAYING)) {
                                doCallback(newState);
                            }
                            else if (oldAudioState == WOWZPlayerStatus.PlayerState.PLAYING && !isAudio) {
                                doCallback(newState);
                            }
                        }
                        else{
                            // With one track, repeated buffering reports fire the callback once.
                            if(!isBuffering()){
                                doCallback(newState);
                            }
                        }
                        break;
                    case CONNECTING: {
                        // CONNECTING is announced only from IDLE, but the state is still stored
                        // after the break.
                        if(isIdle()){
                            doCallback(newState);
                        }
                        break;
                    }
                    case STOPPING:
                        if (isStopping() || isIdle()) {
                            return;
                        }
                        doCallback(newState);
                        break;
                    case PLAYING:
                        // For example, audio reports PLAYING while video is BUFFERING, so the
                        // callback fires and the shared state becomes PLAYING; a later video
                        // PLAYING report then returns here, leaving currentVideoState at
                        // BUFFERING.
                        if(isStopping() || isPlaying()){
                            return;
                        }
                        else if(isAudio && oldState != WOWZPlayerStatus.PlayerState.PLAYING){
                            doCallback(newState);
                        }
                        else if(!isAudio && (oldState != WOWZPlayerStatus.PlayerState.PLAYING && oldAudioState != WOWZPlayerStatus.PlayerState.PLAYING)){
                            doCallback(newState);
                        }
                        break;
                    case IDLE:
                        // Going idle from an active state passes through STOPPING first
                        if (!this.isStopping() && !this.isIdle()) {
                            this.doCallback(WOWZPlayerStatus.PlayerState.STOPPING);
                            this.setState(WOWZPlayerStatus.PlayerState.STOPPING);
                        } else if (hasAudioAndVideo) {
                            // With both tracks, only a video report finishes the move to IDLE;
                            // audio reports are dropped here.
                            if (!isAudio && !this.isIdle()) {
                                // State 22 reports the last error along with the new state
                                if (state == 22) {
                                    doCallback(newState, this.getError());
                                } else {
                                    doCallback(newState);
                                }
                                this.setState(newState);
                            }
                        } else if (!this.isIdle()) {
                            if (state == 22) {
                                doCallback(newState, this.getError());

                            } else {
                                doCallback(newState);
                            }
                            this.setState(newState);
                        }
                        // Returns so the common update below does not overwrite the STOPPING or
                        // IDLE just stored, and neither per-track state is changed.
                        return;
                }
                this.setState(newState);
                if(isAudio) {
                    this.currentAudioState = newState;
                }
                else {
                    this.currentVideoState = newState;
                }
            }
        }
        catch(Exception ex){
            // Any exception during sync is logged and swallowed, leaving whatever state was stored
            // before the failure.
            WOWZLog.error("WOWZPlayerStatusCallback :: [error in sync] " + ex.getMessage());
        }
    }
}
