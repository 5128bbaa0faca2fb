import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J26 custom tournament table, then J27 reset all data: one run, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emu.start(240, 320, "GameLinkEnabled", null);
        Emu.toMainMenu();
    }

    /** Custom tournament from the main menu up to the notice page before the setup list (or the name editor). */
    static void customTournament(int state) throws Exception
    {
        ShellTest.waitMenu(24);
        Emu.moveTo(4130);
        Emu.tap(Emu.FIRE);
        ShellTest.waitMenu(34);
        Emu.moveTo(176);
        Emu.tap(Emu.FIRE);
        Emu.waitState(state, 5000);
    }

    /** J26: menu 35 sets options 9..16; raising the blinds lifts the stack to 40 big blinds; start applies all. */
    @Test
    public void j26CustomTournamentTable() throws Exception
    {
        customTournament(14);
        ShellTest.waitMenu(31);
        Emu.moveTo(224);
        Emu.tap(Emu.FIRE);
        Emu.waitState(11, 5000);
        Emu.tap('5');
        Emu.waitState(19, 5000);
        ShellTest.waitMenu(35);
        ShellTest.set(4106, 1, Emu.UP);
        assertEquals(300, CardTable.blinds[1]);
        assertEquals(22, Menu.pageCounters[9]);
        assertEquals(20000, CardTable.startingStack);
        assertEquals(String.valueOf(CardTable.formatStack(22)), String.valueOf(Menu.pageText[9]));
        ShellTest.set(4105, 2, Emu.DOWN);
        assertEquals(22, Menu.pageCounters[9]);
        ShellTest.set(4107, 3, Emu.DOWN);
        ShellTest.set(4108, 1, Emu.DOWN);
        ShellTest.set(4109, 1, Emu.DOWN);
        ShellTest.set(4110, 4, Emu.DOWN);
        ShellTest.set(4111, 2, Emu.DOWN);
        ShellTest.set(4112, 1, Emu.DOWN);
        Thread.sleep(1500);
        Emu.screenshot("j26-table-setup");
        Emu.moveTo(224);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && CareerManager.state == 1, 20000);
        assertEquals(6, CardTable.playerCount);
        assertEquals(0x201E, CardTable.structureFlags);
        assertEquals(1, CardTable.blindLevel);
        assertFalse(CardTable.blindsIncrease);
        assertEquals(2, CardTable.gameMode);
        assertTrue(CardTable.hintsEnabled);
        assertEquals(300, CardTable.blinds[1]);
        assertEquals(6 * 20000, CardTable.totalChips);
        int seated = 0;
        for (int s = 0; s < 6; ++s)
            seated += CardTable.players[s].alive ? 1 : 0;
        assertEquals(6, seated);
    }

    /** J27: after reset the name is asked again, no continue is offered and the stats are empty. */
    @Test
    public void j27ResetAllData() throws Exception
    {
        // Data to erase: stats saved by the pause key, a tournament save from the program's save path, the name.
        CardTable.handsPlayed = 5;
        CardTable.player.statHandsWon = 3;
        Emu.tap(Emu.SOFT2);
        Emu.waitState(6, 5000);
        CareerManager.saveGameState();
        ShellTest.waitMenu(26);
        Emu.moveTo(113);
        Emu.tap(Emu.FIRE);
        Emu.waitState(11, 5000);
        Emu.tap('5');
        Emu.waitState(4, 5000);
        assertEquals(3, CardTable.player.statHandsWon);
        assertTrue(Storage.exists("GAME_TOURN") && GameController.nameEntryDone);
        Emu.moveTo(4125);
        Emu.tap(Emu.FIRE);
        ShellTest.waitMenu(29);
        Emu.moveTo(122);
        Emu.tap(Emu.FIRE);
        Emu.waitState(11, 5000);
        Emu.tap('5');
        Emu.waitUntil(() -> GameController.getCurrentState() == 4 && GameController.currentScreen.index == 24, 5000);
        assertEquals(0, CardTable.handsPlayed);
        assertEquals(0, CardTable.player.statHandsWon);
        assertFalse(Storage.exists("USER_STATS") || Storage.exists("SETTINGS") || Storage.exists("GAME_TOURN"));
        customTournament(14);
        ShellTest.waitMenu(31);
        assertEquals(String.valueOf(GameController.textBundle.get(35)), new String(GameController.playerNameChars).trim());
        Emu.moveTo(224);
        Emu.tap(Emu.FIRE);
        Emu.waitState(11, 5000);
        assertArrayEquals(GameController.textBundle.get(466), GameController.bodyTexts[0]);
    }
}
