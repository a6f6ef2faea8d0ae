/*
 * A source of time that a player can take as its master.
 */
package com.siemens.mp.media;

public interface TimeBase {
    long getTime();
}
