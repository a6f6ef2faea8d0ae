package com.siemens.mp.media;

/**
 * An object that controls some function of a player.
 */
public interface Control {
}
