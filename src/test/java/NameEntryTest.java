import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J11 name and avatar entry: multi-tap typing (the same key again steps the letter, another key
 * moves on, LEFT deletes, select ends), the avatar choice, and DONE stores the name, which the
 * table and the stats page show.
 */
public class NameEntryTest
{
    @Test
    public void nameAndAvatarEntry() throws Exception
    {
        Emu.start(240, 320);
        Emu.toMainMenu();
        Emu.moveTo(205);
        Emu.tap(Emu.FIRE);
        Emu.waitState(14, 5000);
        Emu.moveTo(223);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.nameStage == 1, 5000);
        final String name = new String(GameController.playerNameChars).trim();
        Emu.tap('2');
        Emu.tap('2');
        Emu.tap('3');
        assertEquals(name + "BD", new String(GameController.playerNameChars).trim());
        Emu.tap(Emu.LEFT);
        assertEquals(name + "B", new String(GameController.playerNameChars).trim());
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.nameStage != 1, 5000);
        assertEquals(name + "B", GameController.playerNameText);

        Emu.moveTo(22);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.currentScreen.index == 22, 5000);
        Thread.sleep(400);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.currentScreen.index == 31, 5000);
        assertEquals(1, Menu.pageCounters[22]);
        Emu.screenshot("j11-name-avatar");

        Emu.moveTo(224);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.nameEntryDone, 5000);
        assertTrue(new String(Storage.read("SETTINGS", 1), "UTF-8").contains(name + "B"));
        assertEquals(name + "B", CardTable.player.name);
        assertTrue(new String(GameController.buildStatsText()[1]).startsWith(name + "B"));
    }
}
