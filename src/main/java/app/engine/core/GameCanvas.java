/*
 * Runs a paced game loop on the thread that calls start(). Each pass drains queued input into
 * handleEvent, calls the subclass's updateFrame and counts updates per second. It then sleeps off
 * the rest of frameDelay, draining input again during long sleeps, until stop() is called. Key and
 * pointer callbacks only push packed ints onto eventQueue, so input is handled on the loop thread
 * between updates. Static helpers cover image loading, integer math, random ranges and optional
 * key remapping set by setKeyMap and read by mapKey.
 */
package app.engine.core;

import app.engine.canvas.BaseCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends BaseCanvas implements EventListener {

    protected Actor eventQueue;

    protected int fps;
    protected int frameDelay;

    protected int measuredFps;

    protected boolean stopped;

    public Display display;

    public int screenWidth, screenHeight;

    /**
     * Seeded from the clock once, when the class loads, and shared by randomRange.
     */
    public final static Random random = new Random(System.currentTimeMillis());

    public final static int EVENT_PRIMARY = 0x65,
            EVENT_SECONDARY = 0x66;

    protected int[][] keyMap;
    protected int[] keyValues;

    protected abstract void updateFrame(long currentTime);

    public abstract void pauseGame();

    public abstract void resumeGame();

    public abstract boolean isActive();

    protected void loadResources() throws IOException {
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Packs type into bits 0-7, the key or x into bits 8-19 and the id or y into bits 20-31.
     * processEvents sign-extends the two 12-bit fields back, so keyPressed(-1) decodes to param1
     * -1. The type must be nonzero, since a popped 0 ends draining; the callbacks below use 1 to
     * 5.
     */
    public int encodeEvent(int type, int pressedKey, int id) {
        return (type & 0xFF)
                | ((pressedKey & 0xFFF) << 8)
                | ((id & 0xFFF) << 20);
    }

    public void setFrameRate(int fps) {
        this.fps = fps;
        // A negative rate still paces the loop at 10 while start() skips updateFrame, and 0 means
        // no pause. Otherwise the delay is 1000000 / fps, so 7000 gives 142, which start() sleeps
        // as milliseconds.
        frameDelay = (fps < 0) ? (10) : ((fps == 0) ? (0) : (1000000 / fps));
    }

    public int getFrameRate() {
        return fps;
    }

    public int getMeasuredFps() {
        return measuredFps;
    }

    protected final void processEvents() {

        // Draining stops at a popped 0 or as soon as stop() has been called, even with events
        // left.
        int evt;

        // handle pending input
        while (!stopped && (evt = eventQueue.pop()) != 0)
            handleEvent(
                    (evt) & 0xFF,
                    (evt << 12) >> 20,
                    (evt) >> 20,
                    this);
    }

    public void start(Display display, int width, int height) throws IOException {

        this.screenWidth = width;
        this.screenHeight = height;

        // The queue must exist before the canvas is shown below, because key and pointer callbacks
        // push into it.
        eventQueue = new Actor(16);

        loadResources();
        display.setCurrent(this);

        // nextFrame is the scheduled start of the next pass, and it is what updateFrame receives
        // rather than the actual clock.
        long nextFrame = System.currentTimeMillis(),
                lastMeasurement = nextFrame;
        int measure = 0;

        while (!stopped) {
            // handle pending input
            processEvents();

            // update the game logic unless updates are disabled
            if (fps >= 0) {

                updateFrame(nextFrame);
                ++measure;
            }

            // measure the update rate once per second
            long now = System.currentTimeMillis();
            // measure counts updateFrame calls since the last sample, so measuredFps is the
            // updates in a window of at least one second, and it is 0 while fps is negative.
            if (now - lastMeasurement >= 1000) {
                measuredFps = measure;
                measure = 0;
                lastMeasurement = now;
            }

            // limit the update rate depending on the configured frame rate
            int remTime = frameDelay - (int) (now - nextFrame);
            // remTime is frameDelay less the lateness past the scheduled start, clamped to
            // 0..frameDelay. With frameDelay 142, nextFrame 1000 and now 1040 it is 102. An
            // overrun longer than frameDelay gives 0, so the next pass runs at once.
            if (remTime < 0)
                remTime = 0;
            else if (remTime > frameDelay)
                remTime = frameDelay;

            // The schedule is fixed before sleeping, so the next pass measures its lateness from
            // now + remTime.
            nextFrame = now + remTime;

            // Sleeps in slices of at most 50 ms and drains input after each, so 102 ms becomes 50,
            // 50 and a final 2.
            while (remTime > 50) {
                sleep(50);
                remTime -= 50;
                // keep handling input while waiting
                processEvents();
            }

            sleep(remTime);
        }
    }

    // input event relaying

    protected void keyPressed(int keyCode) {
        eventQueue.push(encodeEvent(
                1, keyCode, 0));
    }

    protected void keyReleased(int keyCode) {
        eventQueue.push(encodeEvent(
                2, keyCode, 0));
    }

    protected void pointerPressed(int x, int y) {
        eventQueue.push(encodeEvent(
                3, x, y));
    }

    protected void pointerDragged(int x, int y) {
        eventQueue.push(encodeEvent(
                5, x, y));
    }

    protected void pointerReleased(int x, int y) {
        eventQueue.push(encodeEvent(
                4, x, y));
    }

    /**
     * ** Automatic active state tracking
     */
    protected void hideNotify() {
        // Pauses only while active, so hiding an already paused game does not call pauseGame
        // again.
        if (this.isActive())
            pauseGame();
    }

    /* Utility methods */

    public static final void sleep(int millis) {
        // InterruptedException is swallowed, so an interrupt only cuts the sleep short.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException iex) {
        }
    }

    /***
     * Loads an image from the JAR file. If the first character is a slash, the
     * path is assumed to be an absolute JAR entry path, otherwise the path is
     * assumed to start in "/res".
     *
     */
    public static final Image loadImage(String path) {
        try {
            // The path must be non-empty, since its first char is read; "ship.png" becomes
            // "/res/ship.png". On IOException the tried path is printed and null is returned,
            // which callers must handle.
            if (path.charAt(0) != '/')
                path = "/res/" + path;
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("Can't load image \"" + path + "\"");
            return null;
        }
    }

    /* Math functions */

    /***
     * Tells whether the two specified rectangles intersect each other.
     *
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                             int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so rectangles that only share an edge do not overlap: x1 0,
        // w1 10 and x2 10 give 10 > 10, which is false.
        return x1 + w1 > x2 && x2 + w2 > x1 && y1 + h1 > y2 && y2 + h2 > y1;
    }

    public static final int min(int a, int b) {
        return (a < b) ? (a) : (b);
    }

    public static final int max(int a, int b) {
        return (a > b) ? (a) : (b);
    }

    public static final int abs(int a) {
        return (a > 0) ? (a) : (-a);
    }

    public static final int clamp(int value, int delta, int min, int max) {
        // Adds delta, caps at max and then floors at min, so clamp(8, 5, 0, 10) gives 10. When min
        // exceeds max, min wins.
        return max(min, min(value + delta, max));
    }

    /***
     * Returns a pseudo-random number between min (inclusive) and max
     * (exclusive).
     *
     */
    public static final int randomRange(int min, int max) {
        // Equal bounds return early, which also keeps the modulo below off a zero divisor.
        if (min == max)
            return min;

        // Masking the sign bit makes the draw non-negative, so the remainder falls in
        // 0..max-min-1; for 3 and 7 the results run from 3 to 6.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min);
    }

    /** KEY MAPPING methods */
    public final void setKeyMap(int[][] map, int[] values) {
        this.keyMap = map;
        this.keyValues = values;
    }

    public int mapKey(int key) {
        // Unless both arrays are set, every key passes through unchanged.
        if (keyMap == null || keyValues == null)
            return key;
        boolean tryGA = true;
        int gameAction = getGameAction(key);
        while (true) {
            // A match in any row at column j returns keyValues[j], so every row's columns line up
            // with the values, and zero entries never match. With rows {-1, 50} and {-2, 56} and
            // values {10, 20}, key 56 maps to 20.
            for (int i = 0; i < keyMap.length; i++) {
                int[] range = keyMap[i];
                for (int j = 0; j < range.length; j++)
                    if (range[j] != 0 && range[j] == key)
                        return keyValues[j];
            }
            // for non-positive key codes, retry once with the game action
            if (tryGA && key <= 0) {
                // tryGA is cleared first so a non-positive code is retried at most once, as its
                // game action. A game action of 0 or less ends the search with the original code.
                tryGA = false;
                if (gameAction <= 0)
                    break;
                key = gameAction;
            } else
                break;
        }

        // When nothing matched, this is the original code or the game action that replaced it.
        return key;
    }

    public abstract int handleEvent(int type, int param1, int param2,
                                    Object source);
}
