import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. instance is the context for resource loading and the JAD properties; engine is the
 * canvas whose start() runs the game loop once.
 */
public class MIDletMM extends MIDlet
{
    public static MIDletMM instance;
    public static Device engine;

    public MIDletMM()
    {
        instance = this;
    }

    protected void startApp()
    {
        if (engine == null)
        {
            Device.display = Display.getDisplay(this);
            Device.versionText = getAppProperty("MIDlet-Version");
            engine = new Device();
            Device.display.setCurrent(engine);
            engine.start();
            return;
        }
        // Back from pauseApp.
        Device.suspended = false;
        Sound.resume();
        Device.display.setCurrent(engine);
    }

    protected void pauseApp()
    {
        Device.suspended = true;
        Sound.pause();
    }

    protected void destroyApp(final boolean unconditional)
    {
        Sound.play(null);
    }
}
