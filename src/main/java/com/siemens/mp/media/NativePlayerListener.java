/*
 * Keeps one list of PlayerListener registrations, each paired with its player, and turns integer
 * event codes into PlayerListener event strings delivered to every entry. The codes match those
 * passed to NativePlayer.addSoundEvent. END_OF_MEDIA also resets the player through endOfMedia
 * before its listener is told.
 */
package com.siemens.mp.media;

import java.util.Enumeration;
import java.util.Vector;

public class NativePlayerListener {
    Player parent;
    boolean running;
    Vector listeners = new Vector(2);

    final static int NO_EVENT         = -1;
    final static int STARTED          = 0;
    final static int STOPPED          = 1;
    final static int END_OF_MEDIA     = 2;
    final static int DURATION_UPDATED = 3;
    final static int DEVICE_UNAVAILABLE = 4;
    final static int VOLUME_CHANGED   = 5;
    final static int ERROR            = 6;
    final static int CLOSED           = 7;

    NativePlayerListener() {
    }   

    /*
     * listeners
     */
    void addListener(PlayerListener l, Player p) {
	// Matching is by identity on the listener alone, so a listener already registered for one
	// player is not added again for another.
	Enumeration     enumeration = listeners.elements();

	while(enumeration.hasMoreElements()) {
	    if(l == ((ListenerContainer)enumeration.nextElement()).listener)
		return;
	}

	listeners.addElement(new ListenerContainer(p, l));

    }

    /**
     * Removes by identity any container holding this listener.
     */
    void removeListener(PlayerListener l) {
	Enumeration                 enumeration;
	ListenerContainer           container;

	enumeration = listeners.elements();

	while(enumeration.hasMoreElements()) {
	    container = (ListenerContainer)enumeration.nextElement();
	    if(l == container.listener)
		listeners.removeElement(container);
	}
    }

    /*
     * Player event, dispatched to all registered listeners
     */
    public void event(int event_type) {
	String event_string=null;
	switch (event_type) {
	case STARTED: event_string=PlayerListener.STARTED; break;
	case STOPPED: event_string=PlayerListener.STOPPED; break;
	case END_OF_MEDIA: event_string=PlayerListener.END_OF_MEDIA; break; 
	case DURATION_UPDATED: event_string=PlayerListener.DURATION_UPDATED; break;
	case DEVICE_UNAVAILABLE: event_string=PlayerListener.DEVICE_UNAVAILABLE; break;
	case VOLUME_CHANGED: event_string=PlayerListener.VOLUME_CHANGED; break;
	case ERROR: event_string=PlayerListener.ERROR; break;
	case CLOSED: event_string=PlayerListener.CLOSED; break;
	}

	if(event_string != null) {
	    Enumeration enumeration = listeners.elements();

	    while(enumeration.hasMoreElements()) {
		ListenerContainer container;

		container = (ListenerContainer)enumeration.nextElement();
		if(container != null) {
		    // The cast requires the registered player to be a NativePlayer; a failure is printed
		    // and dispatch continues.
		    if(event_type == END_OF_MEDIA) try {
			((NativePlayer)container.player).endOfMedia();
		    } catch(Exception e) { System.out.println("Exception"); }
		    // No extra event data is passed.
		    container.listener.playerUpdate(container.player, 
						    event_string, 
						    null);
		}
	    }
	}
    }

    /**
     * Pairs a listener with the player whose events it receives.
     */
    class ListenerContainer {
	Player player;
	PlayerListener listener;

	ListenerContainer(Player p, PlayerListener l) {
	    player = p;
	    listener = l;
	}
    }
}
