/*
 * Stand-in for the distributor's wrapper screen, which is not rebuilt: only the members that
 * ChainedHandler, CommandHandler and ConnectionCloser call. Work in progress is not shown; an error
 * is painted on the screen, and connections and streams are closed quietly.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseScreen extends Canvas {
    private Exception lastError;

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (lastError != null) {
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(lastError.getMessage()), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    void startWork() {
    }

    void finishWork() {
    }

    void handleError(Exception e) {
        finishWork();
        showError(e);
    }

    void showError(Exception e) {
        lastError = e;
        repaint();
    }

    static void close(HttpConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }

    static void close(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
        }
    }

    static void closeStream(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
    }
}
