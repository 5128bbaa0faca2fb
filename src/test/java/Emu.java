import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Test harness: runs the game in MicroEmulator's headless emulator inside the test JVM.
 *
 *   Emu.start(240, 320);                      // once per JVM (surefire forks one JVM per test class)
 *   Emu.start(320, 240, "GameLinkEnabled", null, "GameUrl", "http://localhost:1/");  // JAD lines changed/removed
 *   Emu.waitState(9, 30000);                  // until GameController.getCurrentState() == 9, else AssertionError
 *   Emu.tap('5'); Emu.tap(Emu.DOWN);          // one short press, seen by exactly one game frame
 *   Emu.hold(Emu.UP, 500);                    // a held key (isHeld)
 *   Emu.toMainMenu();                         // language, sound and start prompt with the first rows
 *   Emu.moveTo(98); Emu.tap(Emu.FIRE);        // highlight the row of item 98 in GameController.currentScreen, select it
 *   Emu.waitUntil(() -> Device.portraitForced, 5000);
 *   Emu.screenshot("menu");                   // target/menu.png from the emulator's display buffer
 *   Emu.logged("text");                       // whether the emulator logged a line containing text
 *   Emu.exited();                             // whether the MIDlet called notifyDestroyed
 *
 * The game's statics (GameController, Menu, Device ...) are read directly. A JVM runs one MIDlet
 * start only: statics survive a restart, so a test needing another device size or JAD is its own
 * test class. The JAD is target/poker.jad (written by the build) with the given changes.
 */
public class Emu
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

    private static final List<String> log = new ArrayList<String>();
    private static boolean started;

    /** Starts the MIDlet on a w x h full-screen device; props are JAD key/value pairs (null value: line removed). */
    public static synchronized void start(final int w, final int h, final String... props) throws Exception
    {
        if (started)
            throw new IllegalStateException("one emulator per JVM");
        started = true;
        System.setProperty("java.awt.headless", "true");
        final File jad = writeJad(props);
        Logger.addAppender(event -> {
            synchronized (log)
            {
                log.add(event.getMessage());
            }
        });
        final String[] args = { "--resizableDevice", "" + w, "" + h, "--appclassloader", "system", "MIDletMM", "--propertiesjad", jad.getPath() };
        final Thread thread = new Thread(() -> Headless.main(args), "emulator");
        thread.setDaemon(true);
        thread.start();
        waitUntil(() -> Device.canvas != null && display() != null && display().getCurrent() == Device.canvas, 20000);
    }

    private static File writeJad(final String... props) throws Exception
    {
        final StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new FileReader("target/poker.jad")))
        {
            for (String line; (line = in.readLine()) != null;)
            {
                boolean changed = false;
                for (int i = 0; i < props.length; i += 2)
                    changed |= line.startsWith(props[i] + ":");
                if (!changed)
                    text.append(line).append('\n');
            }
        }
        for (int i = 0; i < props.length; i += 2)
            if (props[i + 1] != null)
                text.append(props[i]).append(": ").append(props[i + 1]).append('\n');
        final File jad = new File("target/test.jad");
        try (FileWriter out = new FileWriter(jad))
        {
            out.write(text.toString());
        }
        return jad;
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits (polling every 10 ms) until cond holds; fails after ms milliseconds. */
    public static void waitUntil(final BooleanSupplier cond, final long ms) throws InterruptedException
    {
        final long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + ms + " ms in state " + GameController.getCurrentState());
            Thread.sleep(10);
        }
    }

    public static void waitState(final int state, final long ms) throws InterruptedException
    {
        waitUntil(() -> GameController.getCurrentState() == state, ms);
    }

    /** Key down (key events go through the emulator's event queue; this waits until the game has it). */
    public static void press(final int code) throws InterruptedException
    {
        display().keyPressed(code);
        settle();
    }

    public static void release(final int code) throws InterruptedException
    {
        display().keyReleased(code);
        settle();
    }

    /** Presses and releases at once: the game sees the key in exactly one frame. */
    public static void tap(final int code) throws InterruptedException
    {
        display().keyPressed(code);
        release(code);
    }

    /** Waits until the queued key events reached the canvas and a game frame has taken them. */
    private static void settle() throws InterruptedException
    {
        final AtomicBoolean done = new AtomicBoolean();
        Device.display.callSerially(() -> done.set(true));
        waitUntil(done::get, 20000);
        waitUntil(() -> (field("pendingPress") | field("pendingRelease")) == 0 || !loopRunning(), 20000);
    }

    /** A phone key by its character: '0'..'9', '*', '#'. */
    public static void tap(final char key) throws InterruptedException
    {
        tap((int)key);
    }

    public static void hold(final int code, final long ms) throws InterruptedException
    {
        press(code);
        Thread.sleep(ms);
        release(code);
    }

    /** From the language list: first language, first sound row, start prompt; waits for the main menu. */
    public static void toMainMenu() throws InterruptedException
    {
        waitState(9, 30000);
        tap(FIRE);
        waitState(8, 5000);
        tap(FIRE);
        waitState(7, 5000);
        tap('5');
        waitState(4, 10000);
    }

    /** Moves the highlight of the current menu with UP/DOWN taps to the row of item id (or of submenu id). */
    public static void moveTo(final int id) throws InterruptedException
    {
        final Menu menu = GameController.currentScreen;
        int row = 0;
        while (menu.data[row + 1] != id && menu.data[row + 1] != (0x1000 | id))
            ++row;
        for (int i = 0; i < menu.itemCount && menu.selected != row; ++i)
            tap(menu.selected < row ? DOWN : UP);
        if (menu.selected != row)
            throw new AssertionError("row of " + id + " not reached");
    }

    private static Object field(final String name, final Object object)
    {
        try
        {
            final Field field = Device.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private static int field(final String name)
    {
        return (Integer)field(name, null);
    }

    /** True while the game loop thread runs (it ends when the game exits). */
    public static boolean loopRunning()
    {
        return ((Thread)field("thread", Device.canvas)).isAlive();
    }

    /** The emulator's display buffer (what the screen shows now). */
    public static BufferedImage screen()
    {
        return (BufferedImage)((J2SEMutableImage)((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
    }

    /** Saves the display buffer to target/NAME.png. */
    public static File screenshot(final String name) throws Exception
    {
        final File file = new File("target/" + name + ".png");
        ImageIO.write(screen(), "png", file);
        return file;
    }

    public static boolean logged(final String part)
    {
        synchronized (log)
        {
            for (String line : log)
                if (line != null && line.contains(part))
                    return true;
        }
        return false;
    }

    /** True once the MIDlet called notifyDestroyed (the emulator then logs it and runs its launcher). */
    public static boolean exited()
    {
        return logged("notifyDestroyed");
    }
}
