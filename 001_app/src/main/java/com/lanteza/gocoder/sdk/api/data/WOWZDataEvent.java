/*
 * Groups the two data-event callback interfaces; the private constructor stops instances, and
 * nothing in this class calls either interface.
 */
package com.lanteza.gocoder.sdk.api.data;

/** The callbacks of data events. */
public final class WOWZDataEvent {
    private WOWZDataEvent() {}

    /** Called with each data event of the name it was registered for. */
    public interface EventListener {
        WOWZDataMap onWZDataEvent(String eventName, WOWZDataMap eventParams);
    }

    /** Called with the answer to a ping or a server-module call. */
    public interface ResultCallback {
        void onWZDataEventResult(WOWZDataMap resultParams, boolean isError);
    }
}
