/*
 * Names of the events a player passes to its listeners; the listeners shown compare them with
 * equals, so an event is known by its string value and not by which constant object it is.
 */
package com.siemens.mp.media;

/**
 * Receives the events of the players it is added to.
 */
public interface PlayerListener {
    String STARTED            = "started";
    String STOPPED            = "stopped";
    String END_OF_MEDIA       = "endOfMedia";
    String DURATION_UPDATED   = "durationUpdated";
    String DEVICE_UNAVAILABLE = "deviceUnavailable";
    String VOLUME_CHANGED     = "volumeChanged";
    String ERROR              = "error";
    String CLOSED             = "closed";

    /**
     * eventData may carry detail about the event; the listeners shown here ignore it.
     */
    void playerUpdate(Player player, String event, Object eventData);
}
