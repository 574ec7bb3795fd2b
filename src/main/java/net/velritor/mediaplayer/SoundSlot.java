/*
 * Holds one named sound's state: a FadingPlayer and a fade Timer set from outside, a volume that
 * starts at 0.5, and a play-state code that starts at PlayState.INITIAL.
 */
package net.velritor.mediaplayer;

import java.util.Timer;

public class SoundSlot {

    private FadingPlayer player;
    private Timer timer;
    private Timer fadeTimer;
    private Integer code;
    private String name;
    private Float volume;


    SoundSlot(String name) {
        this.volume = Float.valueOf(0.5f);
        this.player = null;
        this.timer = null;
        this.fadeTimer = null;
        this.code = PlayState.INITIAL;
        this.name = name;
    }


    public String getName() {
        return this.name;
    }

    public Timer getTimer() {
        return this.timer;
    }

    public Timer getFadeTimer() {
        return this.fadeTimer;
    }

    public FadingPlayer getPlayer() {
        return this.player;
    }

    public void setPlayer(FadingPlayer player) {
        this.player = player;
    }

    public void setFadeTimer(Timer timer) {
        this.fadeTimer = timer;
    }

    public Integer getCode() {
        return this.code;
    }

    public Float getVolume() {
        return this.volume;
    }

    /**
     * Stores the number only; nothing here passes it to the FadingPlayer, so what is heard changes
     * only when a caller applies it there.
     */
    public void setVolume(Float volume) {
        this.volume = volume;
    }

    public void onCodeChanged(Integer newCode) {
    }

    public void validateCode(Integer code) {
        if (code.intValue() == PlayState.INITIAL) {
            Integer.valueOf(-1);
        }
    }

    /**
     * Assigns the code directly; neither onCodeChanged nor validateCode is called on the way.
     */
    public void setCode(Integer code) {
        this.code = code;
    }

}
