/*
 * Holds a session's settings, with defaults that apply until they are changed; set copies every
 * field from another config, so one config can overwrite another in place. Only the host, port,
 * application name and stream name have setters. The credentials and the audio and video format
 * keep their defaults unless set copies them in from another config.
 */
package com.lanteza.gocoder.sdk.api.broadcast;

/** Where a session streams to, as whom, and its audio and video format. */
public class WOWZBroadcastConfig {
    private String hostAddress;
    private int portNumber = 1935;
    private String applicationName = "live";
    private String streamName = "myStream";
    private String username;
    private String password;
    private int videoFrameWidth = 1280;
    private int videoFrameHeight = 720;
    private int videoFramerate = 30;
    private int audioChannels = 1;
    private int audioSampleRate = 44100;

    /**
     * Copies field by field, including a null host or null credentials; other must not be null.
     * The Strings are shared, and being immutable they cannot change under either config.
     */
    public void set(WOWZBroadcastConfig other) {
        hostAddress = other.hostAddress;
        portNumber = other.portNumber;
        applicationName = other.applicationName;
        streamName = other.streamName;
        username = other.username;
        password = other.password;
        videoFrameWidth = other.videoFrameWidth;
        videoFrameHeight = other.videoFrameHeight;
        videoFramerate = other.videoFramerate;
        audioChannels = other.audioChannels;
        audioSampleRate = other.audioSampleRate;
    }

    public String getHostAddress() { return hostAddress; }
    public void setHostAddress(String hostAddress) { this.hostAddress = hostAddress; }
    public int getPortNumber() { return portNumber; }
    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
    /** The server application the session connects to. */
    public String getConnectionURL() { return applicationName; }
    public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
    public String getStreamName() { return streamName; }
    public void setStreamName(String streamName) { this.streamName = streamName; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public int getVideoFrameWidth() { return videoFrameWidth; }
    public int getVideoFrameHeight() { return videoFrameHeight; }
    public int getVideoFramerate() { return videoFramerate; }
    public int getAudioChannels() { return audioChannels; }
    public int getAudioSampleRate() { return audioSampleRate; }
}
