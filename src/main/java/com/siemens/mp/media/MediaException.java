/*
 * A checked exception the players throw, with an optional reason.
 */
package com.siemens.mp.media;

public class MediaException extends Exception {
    public MediaException() {
    }

    public MediaException(String reason) {
	super(reason);
    }
}
