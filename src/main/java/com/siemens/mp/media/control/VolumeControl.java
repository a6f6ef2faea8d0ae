package com.siemens.mp.media.control;

import com.siemens.mp.media.Control;

/**
 * The volume of a player: a level from 0 to 100, and mute.
 */
public interface VolumeControl extends Control {
    void setMute(boolean mute);
    boolean isMuted();
    /**
     * A level outside 0 to 100 is clamped, and the level actually set is returned.
     */
    int setLevel(int level);
    int getLevel();
}
