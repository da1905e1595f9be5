/*
 * Plays one of 17 built-in sounds by index through the Nokia Sound API, and refuses to cut off a
 * playing sound early unless the new one is longer. Three parallel 17-entry arrays hold the lazily
 * built Sound objects, each sound's duration in milliseconds and its raw byte data. lastPlayTime,
 * minInterval and currentSound record the last accepted request, so playSound can decide whether
 * to play. stopAll clears that record.
 */
import com.nokia.mid.sound.Sound;

final class SoundPlayer {
    private GameCanvas game;
    /**
     * Starts all null; playSound fills an entry the first time that index is played and reuses it
     * afterwards.
     */
    Sound[] sounds = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * Durations in milliseconds per index; playSound uses them only to decide how long a sound
     * blocks others, not to control playback.
     */
    final int[] soundDurations = {1000, 1000, 750, 175, 175, 700, 1000, 250, 800, 250, 750, 10, 175, 750, 900, 325, 700};
    long lastPlayTime;
    int minInterval = 0;
    /**
     * -1 means nothing has been accepted since construction or the last stopAll.
     */
    int currentSound = -1;
    /**
     * Raw per-index data handed unchanged to the Sound constructor and to init, with format
     * argument 1.
     */
    byte[][] soundData = {{2, 74, 58, -128, 64, 2, 49, -115, 85, -13, 52, 81, -73, 23, -127, 118, -101, -127, -104, 23, 97, 70, 48, -77, 20, 93, -128, 0}, {2, 74, 58, -128, 64, 1, -15, -115, 77, -13, 116, 81, 23, 23, -127, 118, -108, -127, 40, 17, 97, 70, 48, -77, 0, 0}, {2, 74, 58, -128, 64, 5, 23, -26, 28, -93, -108, 37, 67, -108, 35, 67, 84, 39, 66, 84, 43, 66, -12, 45, 67, 20, 47, 67, 84, 51, 67, 116, 45, 67, -108, -99, 89, -54, 18, -95, -54, 17, -95, -86, 19, -95, 42, 21, -95, 122, 22, -95, -118, 23, -95, -86, 25, -95, -70, 22, -95, -54, 0, 0}, {2, 74, 58, -128, 64, 2, -73, -26, -108, 70, -124, -24, -74, -103, -95, 26, 21, -95, 26, 25, -95, 26, 25, -127, -120, 19, -127, 24, 40, -28, 10, -64, -116, 0, 0}, {2, 74, 58, -128, 64, 2, -73, -28, -48, 70, -124, -24, -106, -103, -95, 26, 21, -95, 26, 25, -95, 26, 25, -127, -120, 19, -127, 24, 32, -28, 10, -64, -116, 0, 0}, {2, 74, 58, -128, -128, 4, 87, -27, 84, -46, 52, 37, 66, 116, 41, 66, -76, 45, 66, 20, 33, 66, 20, 33, 66, 20, 33, 66, 20, 33, 66, -76, 45, 66, -12, 49, 67, 52, 51, 67, 84, 55, 67, 116, 57, 66, 20, 33, 66, 20, 33, 66, 20, 33, 64, -127, 21, -7, 85, -76, -115, 9, 80, -99, 10, 80, -83, 11, 80, -123, 8, 80, -123, 8, 80, -123, 8, 80, -123, 8, 80, -83, 11, 80, -67, 12, 80, -51, 12, -48, -43, 13, -48, -35, 14, 80, -123, 8, 80, -123, 8, 80, -123, 8, 80, 0}, {2, 74, 58, -127, 0, 66, 17, -115, 93, -14, -12, 46, -30, -112, 36, -46, -112, 37, 2, 40, 40, -59, 23, 65, 68, 17, 32, 64, 106, 49, -85, -66, 94, -123, -36, 82, 4, -102, 82, 4, -96, 69, 5, 24, -59, 23, 97, 118, 23, 97, 120, 23, -127, 118, 23, -127, 120, 23, -127, 120, 23, -127, 120, 8, 71, 35, 26, -101, -26, -24, -94, 46, 47, 2, -19, 41, 2, 80, 34, -62, -116, 97, 102, 40, -69, 11, -80, -69, 11, -64, -68, 11, -80, -68, 11, -64, -68, 11, -64, -68, 11, -64, 96, -107, 24, -43, 95, 51, 69, 27, 113, 120, 23, 105, -72, 25, -127, 118, 20, 99, 11, 49, 69, -40, 93, -123, -40, 94, 5, -32, 93, -123, -32, 94, 5, -32, 94, 5, -32, 94, 17, -115, 85, -13, 52, 81, -73, 23, -127, 118, -101, -127, -104, 23, 97, 70, 48, -77, 20, 93, -123, -40, 93, -123, -32, 94, 5, -40, 94, 5, -32, 94, 5, -32, 94, 5, -31, 24, -59, -33, 47, 66, -18, 41, 2, 77, 41, 2, 80, 34, -126, -116, 81, 116, 20, 65, 20, -108, -127, 72, 0, 0}, {2, 74, 58, -128, 64, 2, -41, -26, -110, -30, 52, 35, 66, 52, 39, 66, -76, 45, 67, 20, 51, 67, 20, 51, 73, 51, 20, 45, 66, -76, 39, 66, 52, 35, 66, 52, 0}, {2, 74, 58, -128, 64, 2, -105, -28, 20, -62, 52, 33, 66, 20, 33, 66, 20, 39, 66, 20, 33, 66, 20, 33, 66, -76, 33, 66, 20, 33, 66, 20, 45, 64, 0}, {2, 74, 58, -128, 64, 2, 119, -26, -106, -29, -108, 53, 66, -44, -104, 81, -54, 44, -115, 21, 46, 106, -122, 40, 86, -123, -88, 70, -128, 0}, {2, 74, 58, -128, 64, 1, -111, -115, 85, -13, 112, 51, 2, -20, 40, -58, 22, 98, -117, -80, 0}, {2, 74, 58, -128, 64, 1, 23, -26, 22, -45, 52, 35, 67, 52, 43, 64, 0}, {2, 74, 58, -128, 64, 0, -9, -26, 20, 114, 4, 32, 66, 4, 96, 0}, {2, 74, 58, -128, 64, 4, 87, -26, -106, -29, -108, 49, 67, 84, 45, 67, 20, 43, 66, -44, 39, 66, -76, 35, 66, 116, -104, 81, -54, 44, -115, 21, 46, 106, -121, 40, 98, -122, -88, 90, -122, 40, 86, -123, -88, 78, -123, 104, 70, -124, -24, 0}, {2, 74, 58, -128, 64, 2, -73, -27, -100, -77, -112, 37, 3, -112, 35, 3, 80, 39, 2, 80, 43, 2, -16, 45, 3, 16, 47, 3, 80, 51, 3, 112, 45, 3, -112, 0}, {2, 74, 58, -128, 64, 1, -41, -26, -108, -46, 52, 37, 66, 84, 39, 66, -108, 43, 66, -44, 47, 67, 20, 51, 64, 0}, {2, 74, 58, -128, 64, 6, 23, -26, 18, -46, 48, 37, 2, 112, 41, 2, -80, 45, 2, -16, 49, 3, 48, 51, 3, 80, 55, 3, 112, 57, 5, 17, -127, 40, 19, -127, 72, 21, -127, 104, 23, -127, -120, 25, -127, -104, 26, -127, -72, 27, -127, -56, 44, -116, 9, 64, -100, 10, 64, -84, 11, 64, -68, 12, 64, -52, 12, -64, -44, 13, -64, -36, 14, 64, 0}};

    public SoundPlayer(GameCanvas game) {
        this.game = game;
    }

    public final void playSound(int index) {
        // Sound off (0) skips everything, including the timing updates.
        if (GameCanvas.soundOn == 0) {
            return;
        }
        // Any exception, including one from the Sound API, is caught and ignored, so callers never
        // see a failed request.
        try {
            // A new sound interrupts the current one only after its duration or if it lasts longer
            if (System.currentTimeMillis() - this.lastPlayTime >= this.minInterval || this.soundDurations[index] > this.soundDurations[this.currentSound]) {
                this.currentSound = index;
                this.minInterval = this.soundDurations[index];
                if (this.sounds[index] == null) {
                    this.sounds[index] = new Sound(this.soundData[index], 1);
                    this.sounds[index].init(this.soundData[index], 1);
                }
                // Other non-zero soundOn values pass the check above, so they create the Sound and
                // update the timing without playing it.
                if (GameCanvas.soundOn == 1) {
                    this.sounds[index].play(1);
                }
                // Taken after play, so the blocking window starts once playback has been
                // requested.
                this.lastPlayTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
    }

    public final void stopAll() {
        // Clearing currentSound and minInterval means the next request is judged on elapsed time,
        // not on the stopped sound's duration.
        this.currentSound = -1;
        this.minInterval = 0;
        int i = 0;
        try {
            // 17 matches the length of the three arrays; only sounds already created are stopped.
            for (; i < 17; i++) {
                if (this.sounds[i] != null) {
                    this.sounds[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }
}
