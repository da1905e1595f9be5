/*
 * Stand-in for Nokia's Sound (Nokia UI API, served by no registry): the phone's tone player is a
 * device, so this one keeps the clip it is given and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.playing = false;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
