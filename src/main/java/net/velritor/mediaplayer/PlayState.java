/*
 * Holds integer state codes; getPlayerStatus reports the service's code to JavaScript as
 * PlayerStatus, PAUSED being 2.
 */
package net.velritor.mediaplayer;

/**
 * State codes of the service and of each SoundSlot. A new slot is INITIAL, which is none of the
 * other three.
 */
public class PlayState {
    public static final int INITIAL = -1;
    public static final int STOPPED = 0;
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;
}
