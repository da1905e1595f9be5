/*
 * Stand-in for Nokia's Sound (Nokia UI API, served by no registry): the phone's tone player is a
 * device, so this one takes the clips it is given and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
