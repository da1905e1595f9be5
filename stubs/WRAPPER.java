/*
 * Stand-in for the distributor's wrapper, which is not rebuilt: shutdown ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public final class WRAPPER {
    private WRAPPER() {
    }

    public static void shutdown(MIDlet midlet) {
        midlet.notifyDestroyed();
    }
}
