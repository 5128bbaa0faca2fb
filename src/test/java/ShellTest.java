import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J03 sound level, J25 options and game settings, J28 help scroll, J29 info pages: one run, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emu.start(240, 320, "GameLinkEnabled", null);
    }

    static void waitMenu(int index) throws Exception
    {
        Emu.waitUntil(() -> GameController.currentScreen != null && GameController.currentScreen.index == index, 5000);
        Thread.sleep(200);
    }

    /** Opens the linked option (or submenu) id, steps it with key (row options: from row 0) and selects it. */
    static void set(int id, int steps, int key) throws Exception
    {
        int parent = GameController.currentScreen.index;
        Emu.moveTo(id);
        Emu.tap(Emu.FIRE);
        waitMenu(id & 0xFFF);
        for (int i = 0; i < steps; ++i)
            Emu.tap(key);
        Emu.tap(Emu.FIRE);
        waitMenu(parent);
    }

    /** Language list and sound list with the given sound row, then the start prompt. */
    static void startWithSound(int row) throws Exception
    {
        Emu.waitState(9, 30000);
        Emu.tap(Emu.FIRE);
        Emu.waitState(8, 5000);
        for (int i = 0; i < row; ++i)
            Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        Emu.waitState(7, 5000);
    }

    /** J03: the level picked at start reaches Sound and the sound/music options. */
    @Test
    public void j03SoundLevelAtStart() throws Exception
    {
        startWithSound(2);
        assertEquals(2, Sound.volume);
        assertEquals(2, Sound.activeVolume);
        assertEquals(60, Sound.volumeLevel);
        assertEquals(2, Menu.pageCounters[2]);
        assertEquals(1, Menu.pageCounters[3]);
        assertSame(Sound.musicIntro, Sound.currentSound);
        Emu.tap('5');
        Emu.waitState(4, 10000);
    }

    /** J25: each option shows its value, is in force once selected, is saved and comes back after a restart, also with an emptied name. */
    @Test
    public void j25OptionsAndGameSettings() throws Exception
    {
        Emu.moveTo(4125);
        Emu.tap(Emu.FIRE);
        waitMenu(29);
        set(4099, 0, 0);
        assertEquals(0, Sound.activeVolume);
        set(4098, 3, Emu.DOWN);
        assertEquals(100, Sound.volumeLevel);
        set(4100, 1, Emu.DOWN);
        set(4101, 2, Emu.DOWN);
        set(4102, 2, Emu.DOWN);
        set(4103, 2, Emu.DOWN);
        assertEquals(1, Sound.vibrationEnabled);
        assertEquals(0, CardTable.gameSpeed);
        assertEquals(2, CardTable.aiLevel);
        assertEquals(2, CardTable.emptySeatCount);
        Emu.moveTo(4129);
        Emu.tap(Emu.FIRE);
        waitMenu(33);
        set(4113, 4, Emu.DOWN);
        set(4114, 1, Emu.UP);
        set(4115, 1, Emu.DOWN);
        set(4116, 1, Emu.DOWN);
        set(4117, 2, Emu.DOWN);
        assertEquals(4, GameController.pendingMode);
        assertEquals(20000, Chips.baseValue);
        assertTrue(CardTable.hintsEnabled);
        assertEquals(4106, CardTable.structureFlags);
        assertEquals(8, CardTable.roundLimit);
        assertEquals(String.valueOf(CardTable.formatStack(22)), String.valueOf(Menu.pageText[18]));
        Emu.screenshot("j25-game-settings");
        final int[] chosen = Menu.pageCounters.clone();
        assertArrayEquals(new int[] { 0, 3, 1, 2, 2, 2 }, new int[] { chosen[3], chosen[2], chosen[4], chosen[5], chosen[6], chosen[7] });
        // QUICK GAME, EDIT NAME: every letter deleted, then DONE saves the settings.
        Emu.tap(Emu.SOFT2);
        waitMenu(29);
        Emu.tap(Emu.SOFT2);
        TableTest.pick(24, 158);
        TableTest.pick(31, 223);
        for (int i = 0; i < 8; ++i)
            Emu.tap(Emu.LEFT);
        Emu.tap(Emu.FIRE);
        TableTest.pick(31, 224);
        Emu.waitState(15, 5000);
        // Restart: fresh option values as after a new JVM, then the program's start chain (state 3 loads SETTINGS).
        Menu.resetRange(0, Menu.pageCounters.length);
        GameController.setNextState((byte)3);
        startWithSound(0);
        assertEquals(0, Sound.volumeLevel);
        assertEquals(0, Sound.activeVolume);
        assertTrue(GameController.nameEntryDone);
        assertArrayEquals("        ".toCharArray(), GameController.playerNameChars);
        for (int i = 4; i < 22; ++i)
            assertEquals("option " + i, chosen[i], Menu.pageCounters[i]);
        assertEquals(1, Sound.vibrationEnabled);
        assertEquals(0, CardTable.gameSpeed);
        assertEquals(2, CardTable.aiLevel);
        assertEquals(2, CardTable.emptySeatCount);
        Emu.tap('5');
        Emu.waitState(4, 10000);
        Emu.moveTo(4125);
        Emu.tap(Emu.FIRE);
        waitMenu(29);
        Thread.sleep(2000);
        Emu.screenshot("j25-options-restarted");
        Emu.tap(Emu.SOFT2);
        waitMenu(24);
    }

    static Object get(String name) throws Exception
    {
        java.lang.reflect.Field field = GameController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** J28: the help text rises from the bottom; back returns to the main menu. */
    @Test
    public void j28HelpScroll() throws Exception
    {
        Emu.moveTo(96);
        Emu.tap(Emu.FIRE);
        Emu.waitState(10, 5000);
        assertTrue(((char[])get("helpText")).length > 200);
        final int y = (Integer)get("helpScrollY");
        Thread.sleep(3000);
        assertTrue((Integer)get("helpScrollY") < y - 20);
        Emu.screenshot("j28-help");
        Emu.tap(Emu.SOFT2);
        Emu.waitState(4, 5000);
        assertEquals(24, GameController.currentScreen.index);
    }

    /** Opens the info page of row id in menu index (reached from the main menu through info). */
    static void open(int sub, int id, int state, String shot) throws Exception
    {
        waitMenu(24);
        Emu.moveTo(4132);
        Emu.tap(Emu.FIRE);
        waitMenu(36);
        if (sub != 0)
        {
            Emu.moveTo(sub);
            Emu.tap(Emu.FIRE);
            waitMenu(sub & 0xFFF);
        }
        Emu.moveTo(id);
        Emu.tap(Emu.FIRE);
        Emu.waitState(state, 5000);
        Thread.sleep(shot == null ? 100 : 1500);
        if (shot != null)
            Emu.screenshot(shot);
    }

    /** A page that does not scroll must end above the soft keys. */
    static void fits(char[] text)
    {
        final int bottom = GameController.marginY + GameController.textRenderer.getTextHeight(text, 0, text.length);
        assertTrue(new String(text), bottom <= Device.height - GameController.getMaxDirectionValue());
    }

    /** J29: about, both hand-ranking grids, the rules of each variant and the tips open, show text and close with '5'. */
    @Test
    public void j29InfoPages() throws Exception
    {
        open(0, 208, 11, "j29-about");
        assertTrue(GameController.bodyTexts[0].length > 50 && GameController.bodyTexts[1].length > 50);
        fits(GameController.bodyTexts[0]);
        fits(GameController.bodyTexts[1]);
        Emu.tap('5');
        open(4133, 210, 12, "j29-ranks-high");
        assertEquals(10, GameController.activeGrid.length);
        for (char[] label : GameController.activeLabels)
            assertTrue(label.length > 0);
        Emu.tap('5');
        waitMenu(37);
        Emu.moveTo(211);
        Emu.tap(Emu.FIRE);
        Emu.waitState(12, 5000);
        Thread.sleep(1500);
        Emu.screenshot("j29-ranks-low");
        assertEquals(12, GameController.activeGrid.length);
        Emu.tap('5');
        waitMenu(37);
        Emu.tap(Emu.SOFT2);
        waitMenu(36);
        Emu.tap(Emu.SOFT2);
        for (int k = 0; k < 7; ++k)
        {
            open(4134, 100 + k, 11, k == 5 ? "j29-rules-5" : null);
            final String text = String.valueOf(GameController.bodyTexts[0]);
            assertTrue(text, text.indexOf(String.valueOf(CardTable.modeValues[k])) > 0 && text.length() > 100);
            fits(GameController.bodyTexts[0]);
            assertTrue(String.valueOf(GameController.headerText).indexOf(String.valueOf(GameController.textBundle.get(100 + k))) >= 0);
            Emu.tap('5');
        }
        open(0, 222, 11, "j29-tips");
        final int y = GameController.scrollOffset;
        Emu.hold(Emu.DOWN, 300);
        assertTrue(GameController.scrollOffset < y);
        Emu.tap('5');
        waitMenu(24);
    }
}
