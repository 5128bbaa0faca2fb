import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J32: with GameLinkEnabled the main menu has the link row; confirming opens GameUrl and ends the MIDlet. */
public class GameLinkTest
{
    @Test
    public void linkRowOpensGameUrlAndExits() throws Exception
    {
        Emu.start(240, 320, "GameUrl", "http://localhost:8123/more");
        Emu.toMainMenu();
        assertEquals(23, GameController.currentScreen.index);
        assertEquals("MORE GAMES", new String(GameController.textBundle.get(97)));
        Emu.moveTo(97);
        Emu.tap(Emu.FIRE);
        Emu.waitState(11, 5000);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> Emu.exited() && Emu.logged("http://localhost:8123/more"), 5000);
    }
}
