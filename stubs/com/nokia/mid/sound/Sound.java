/*
 * Stand-in for the Nokia UI API's tone player (com.nokia.mid.sound.Sound), which no registry
 * serves. There is no audio device here, so it plays nothing: it keeps the state the game reads,
 * playing after play and stopped after stop.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
        // Stays playing until stop, unlike Nokia's Sound, which stops when playback ends.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
