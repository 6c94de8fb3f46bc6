/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The tone player is a device:
 * this keeps the tune and whether it plays, and makes no audio.
 */
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;
    private final int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
