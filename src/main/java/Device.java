import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game loop. The loop ticks GameController once per frame and
 * repaints; the key events of the UI thread become key bits: digits 0..9 are bits 0..9, '*' 10,
 * '#' 11, up 12, down 13, left 14, right 15, fire 16, left soft key 17, right soft key 18,
 * clear 20.
 */
public class Device extends Canvas implements Runnable
{
    /** Logical screen size; frozen once portraitForced is set. */
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    public static Device canvas;
    public static Display display;
    public static final Random random = new Random();
    /** Last save or load error (written by the callers, never read). */
    public static int errorCode;
    /** True while the MIDlet is hidden or paused. */
    public static boolean suspended;
    public static String gameUrl;
    public static boolean gameLinkEnabled;
    public static String versionText;
    /** Set by the state-8 frames; from then on a landscape canvas shows the warning. */
    public static boolean portraitForced;
    /** Index of the last entered character of the name, -1 when empty. */
    public static byte cursorIndex = -1;

    /** Frame length in milliseconds; the time after which a second tap starts a new letter. */
    private static final int FRAME_MS = 60;
    private static final int TAP_MS = 1000;
    private static final String[] tapLetters = { " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

    /** Bits down now, bits pressed in this frame, and the presses and releases since the last frame. */
    private static int down;
    private static int pressed;
    private static int pendingPress;
    private static int pendingRelease;
    private static int tapKey = -1;
    private static int tapCount;
    private static long tapTime;

    private Thread thread;
    private boolean painted;

    public Device()
    {
        setFullScreenMode(true);
        canvas = this;
        setSize(getWidth(), getHeight());
    }

    /**
     * Starts the loop thread the first time; later calls do nothing.
     */
    public void start()
    {
        if (thread != null)
            return;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Waits for the first paint (the real canvas size is known by then), requests the first state,
     * then runs one frame every FRAME_MS until updateCurrentState asks to exit.
     */
    public void run()
    {
        while (!painted)
            pause(20);
        GameController.goToNextState();
        while (true)
        {
            final long start = System.currentTimeMillis();
            synchronized (Device.class)
            {
                pressed = pendingPress;
                pendingPress = 0;
            }
            if (GameController.updateCurrentState())
                break;
            // The next state starts with no key down, so a press still held does not act there too.
            if (GameController.nextState != GameController.currentState)
                clearKeys();
            Ribbon.updateTimers();
            GameController.repaintCanvas();
            synchronized (Device.class)
            {
                pressed = 0;
                // A key released before its press reached a frame stays down until the next frame.
                down &= ~(pendingRelease & ~pendingPress);
                pendingRelease &= pendingPress;
            }
            pause(Math.max(1, FRAME_MS - (System.currentTimeMillis() - start)));
        }
        Sound.play(null);
        MIDletMM.instance.notifyDestroyed();
    }

    private static void pause(final long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
        {
        }
    }

    private static void setSize(final int w, final int h)
    {
        if (portraitForced)
            return;
        width = w;
        height = h;
        centerX = w >> 1;
        centerY = h >> 1;
    }

    protected void sizeChanged(final int w, final int h)
    {
        setSize(w, h);
    }

    protected void paint(final Graphics g)
    {
        if (!painted)
        {
            setSize(getWidth(), getHeight());
            painted = true;
        }
        if (portraitForced && getWidth() > getHeight())
            GameController.drawLandscapeWarning(g);
        else
            GameController.drawCurrentScreen(g, width, height);
    }

    protected void showNotify()
    {
        suspended = false;
        Sound.resume();
    }

    protected void hideNotify()
    {
        suspended = true;
        Sound.pause();
    }

    private int keyBit(final int code)
    {
        if (code >= KEY_NUM0 && code <= KEY_NUM9)
            return 1 << (code - KEY_NUM0);
        switch (code)
        {
            case KEY_STAR:
                return 1 << 10;
            case KEY_POUND:
                return 1 << 11;
            case -6:
                return 1 << 17;
            case -7:
                return 1 << 18;
            case -8:
                return 1 << 20;
        }
        switch (getGameAction(code))
        {
            case UP:
                return 1 << 12;
            case DOWN:
                return 1 << 13;
            case LEFT:
                return 1 << 14;
            case RIGHT:
                return 1 << 15;
            case FIRE:
                return 1 << 16;
        }
        return 0;
    }

    protected void keyPressed(final int code)
    {
        final int bit = keyBit(code);
        synchronized (Device.class)
        {
            down |= bit;
            pendingPress |= bit;
        }
    }

    /** A held key sets its bit again, so menus that clear it after a move keep moving. */
    protected void keyRepeated(final int code)
    {
        final int bit = keyBit(code);
        synchronized (Device.class)
        {
            down |= bit;
        }
    }

    protected void keyReleased(final int code)
    {
        final int bit = keyBit(code);
        synchronized (Device.class)
        {
            pendingRelease |= bit;
        }
    }

    /** True if a key of the mask was pressed in this frame. */
    public static boolean isKeyPressed(final int mask)
    {
        return (pressed & mask) != 0;
    }

    /** True if a key of the mask is down. */
    public static boolean isHeld(final int mask)
    {
        return (down & mask) != 0;
    }

    /** The bits of the keys that are down. */
    public static int pollKeys()
    {
        return down;
    }

    public static synchronized void clearKeys()
    {
        down = 0;
        pressed = 0;
    }

    public static synchronized void clearKey(final int mask)
    {
        down &= ~mask;
        pressed &= ~mask;
    }

    /** A simulated press, seen as down and as pressed in this frame. */
    public static synchronized void pushKey(final int mask)
    {
        down |= mask;
        pressed |= mask;
    }

    /** After the cheat sequence: a digit 0..8 pressed in this frame picks the cheat. */
    public static boolean isCheatComboPressed()
    {
        return isKeyPressed(511);
    }

    public static void beginTextInput()
    {
        tapKey = -1;
    }

    /**
     * Multi-tap entry for the digit that is down: the same key again within TAP_MS steps the
     * letter under the cursor, another key (or a later tap) moves the cursor on and writes the
     * key's first letter; the cursor stops at the last slot.
     */
    public static void handleTextInput(final char[] chars)
    {
        int key = 0;
        while (key < 9 && (down & (1 << key)) == 0)
            ++key;
        final long now = System.currentTimeMillis();
        if (key == tapKey && now - tapTime < TAP_MS && cursorIndex >= 0)
            ++tapCount;
        else
        {
            tapCount = 0;
            if (cursorIndex < chars.length - 1)
                ++cursorIndex;
        }
        tapKey = key;
        tapTime = now;
        chars[cursorIndex] = tapLetters[key].charAt(tapCount % tapLetters[key].length());
    }
}
