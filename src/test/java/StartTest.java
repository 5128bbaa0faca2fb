import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J01, J04, J05, J31 in one run of the game, in this order; the JAD has no game link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emu.start(240, 320, "GameLinkEnabled", null);
    }

    /** J01: splash and loading end in the list of five languages. */
    @Test
    public void j01StartEndsInLanguageList() throws Exception
    {
        Emu.waitState(9, 30000);
        assertEquals(0, GameController.currentScreen.index);
        assertEquals(5, GameController.currentScreen.itemCount);
        Emu.screenshot("j01-languages");
    }

    /** J04: after language and sound the start prompt waits for a key (a select held over frames does not skip it), then opens the main menu (no link row). */
    @Test
    public void j04StartPromptOpensMainMenu() throws Exception
    {
        Emu.waitState(9, 30000);
        Emu.tap(Emu.FIRE);
        Emu.waitState(8, 5000);
        Emu.hold(Emu.FIRE, 300);
        Emu.waitState(7, 5000);
        Thread.sleep(300);
        assertEquals(7, GameController.getCurrentState());
        Emu.tap('5');
        Emu.waitState(4, 10000);
        assertEquals(24, GameController.currentScreen.index);
        Emu.screenshot("j04-main-menu");
    }

    /** J05: up/down move the highlight, select opens the options submenu, back returns to the same row. */
    @Test
    public void j05MenuNavigation() throws Exception
    {
        final Menu root = GameController.currentScreen;
        for (int i = 0; i < 5; ++i)
            Emu.tap(Emu.DOWN);
        Emu.tap(Emu.UP);
        assertEquals(4, root.selected);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.currentScreen.index == 29, 5000);
        assertSame(root, GameController.currentScreen.parent);
        Thread.sleep(1000);
        Emu.screenshot("j05-options");
        Emu.tap(Emu.SOFT2);
        Emu.waitUntil(() -> GameController.currentScreen == root, 5000);
        assertEquals(4, root.selected);
    }

    /** J31: exit asks first; back cancels to the main menu, '5' confirms and ends the MIDlet. */
    @Test
    public void j31ExitWithConfirmation() throws Exception
    {
        Emu.moveTo(98);
        Emu.tap(Emu.FIRE);
        Emu.waitState(11, 5000);
        Emu.tap(Emu.SOFT2);
        Emu.waitState(4, 5000);
        assertFalse(Emu.exited());
        Emu.moveTo(98);
        Emu.tap(Emu.FIRE);
        Emu.waitState(11, 5000);
        Emu.tap('5');
        Emu.waitUntil(Emu::exited, 5000);
        assertEquals(0, GameController.getCurrentState());
    }
}
