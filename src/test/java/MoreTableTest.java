import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * More table jobs in one run with sound on and the game link in the JAD, in this order: J08 the
 * quick game, J09 the linked tournament (its table stays up for the next tests), J17 opponents,
 * J22 messages and status line, J24 cheats, J23 sounds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreTableTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emu.start(240, 320);
        ShellTest.startWithSound(2);
        Emu.tap('5');
        Emu.waitState(4, 10000);
    }

    /** Holds the table still (settingsChanged stops its ticks, as the in-game menu does) or lets it go on. */
    static void hold(boolean on) throws Exception
    {
        CardTable.settingsChanged = on;
        Thread.sleep(on ? 200 : 0);
    }

    /** Folds without skipping the rest of the hand. */
    static void foldOnly() throws Exception
    {
        TableTest.tap(Emu.FIRE);
    }

    static String message(int line)
    {
        char[] t = CareerManager.messageLines[line];
        return t == null ? null : new String(t);
    }

    /** J08: the first quick game asks for the setup after the name, starts the chosen variant, is saved after a hand and plays the hands HANDS shows. */
    @Test
    public void a_j08QuickGame() throws Exception
    {
        TableTest.pick(23, 158);
        Emu.waitState(14, 5000);
        TableTest.pick(31, 224);
        Emu.waitState(15, 5000);
        ShellTest.waitMenu(32);
        ShellTest.set(4113, 2, Emu.DOWN);
        ShellTest.set(4117, 8, Emu.DOWN);
        assertEquals("2", String.valueOf(Menu.pageText[21]));
        TableTest.pick(32, 224);
        Emu.waitUntil(() -> GameController.overlayShown, 5000);
        Thread.sleep(150);
        Emu.screenshot("j08-overlay");
        assertEquals(2, GameController.pendingMode);
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && CareerManager.state == 1 && !GameController.overlayShown, 20000);
        assertTrue(GameController.quickSetupDone);
        assertEquals(0, CardTable.gameKind);
        assertEquals(2, CardTable.gameMode);
        assertFalse(Storage.exists("GAME_QUICK"));
        CardTable.gameSpeed = 2;
        TableTest.playUntil(() -> CardTable.handCounter == 1 && CardTable.phase == 3, TableTest::fold, 60000);
        assertTrue(Storage.exists("GAME_QUICK"));
        assertTrue(String.valueOf(CardTable.statusText()).startsWith(String.valueOf(GameController.textBundle.format(51, new char[][] { { '2' }, { '2' } }))));
        TableTest.playUntil(() -> GameController.getCurrentState() != 5, TableTest::fold, 60000);
        assertEquals(2, CardTable.handCounter);
        Emu.waitState(11, 5000);
        TableTest.quit();
    }

    /** J09: the linked tournament is the fixed table: five players of 83333 chips, blinds 1000/2000; saved under its own name. */
    @Test
    public void b_j09LinkedTournament() throws Exception
    {
        TableTest.pick(23, 4130);
        TableTest.pick(34, 175);
        Emu.waitState(11, 5000);
        assertArrayEquals(GameController.textBundle.get(467), GameController.bodyTexts[0]);
        Thread.sleep(400);
        TableTest.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.overlayShown, 5000);
        Thread.sleep(150);
        Emu.screenshot("j09-overlay");
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && CareerManager.state == 1 && !GameController.overlayShown, 20000);
        assertEquals(1, CardTable.gameKind);
        assertEquals(0, CardTable.gameMode);
        assertEquals(83333, CardTable.startingStack);
        assertArrayEquals(new int[] { 1000, 2000 }, CardTable.blinds);
        assertEquals(8207, CardTable.structureFlags);
        assertTrue(CardTable.blindsIncrease);
        int seated = 0;
        for (int s = 0; s < 6; s++)
            seated += CardTable.players[s].alive ? 1 : 0;
        assertEquals(5, seated);
        assertEquals(5 * 83333, CardTable.totalChips);
        hold(true);
        for (int s = 0; s < 6; s++)
            assertEquals(CardTable.players[s].alive ? 83333 : 0, CardTable.players[s].hand.chips + CardTable.players[s].handBet);
        hold(false);
        TableTest.playUntil(() -> CardTable.handCounter == 1 && CardTable.phase == 3, TableTest::fold, 60000);
        assertTrue(Storage.exists("GAME_TOURN_PM"));
        assertFalse(Storage.exists("GAME_TOURN"));
    }

    /** J17: unique opponent names from the name lists; an opponent's move moves its chips; a winner speaks. */
    @Test
    public void c_j17Opponents() throws Exception
    {
        Fighter[] ps = CardTable.players;
        Set<String> names = new HashSet<String>();
        for (int s = 1; s < 6; s++)
            if (ps[s].kind == 1)
            {
                boolean listed = false;
                for (int i = 0; i < 76; i++)
                    listed |= ps[s].name.equals(new String(Fighter.maleNames.get(i))) || ps[s].name.equals(new String(Fighter.femaleNames.get(i)));
                assertTrue(ps[s].name, listed && names.add(ps[s].name));
            }
        assertEquals(4, names.size());
        CardTable.gameSpeed = 1;
        // One opponent's turn, read with the table held before it.
        int seat = -1, chips = 0, bank = 0, owed = 0;
        for (int tries = 0; seat < 0; tries++)
        {
            assertTrue(tries < 20);
            TableTest.playUntil(() -> CardTable.phase == 3 && CardTable.actingSeat != 0 && !CardTable.roundComplete(), MoreTableTest::foldOnly, 30000);
            hold(true);
            Fighter p = ps[CardTable.actingSeat];
            if (CardTable.phase == 3 && CardTable.actingSeat != 0 && !CardTable.roundComplete() && p.inPlay && p.hand.chips > 0)
            {
                seat = CardTable.actingSeat;
                chips = p.hand.chips;
                bank = CardTable.bank.chips;
                owed = CardTable.roundSpent - p.roundBet;
            }
            hold(false);
        }
        final int s = seat;
        Emu.waitUntil(() -> CardTable.actingSeat != s || CardTable.phase != 3, 5000);
        Fighter p = ps[s];
        int paid = chips - p.hand.chips;
        assertEquals(paid, CardTable.bank.chips - bank);
        switch (p.mode)
        {
        case 1:
            assertEquals(0, owed);
        case 2:
            assertEquals(0, paid);
            assertEquals(p.mode == 1, p.inPlay);
            break;
        case 3:
            assertEquals(Math.min(owed, chips), paid);
            break;
        case 0:
        case 4:
            assertTrue(paid > owed || p.hand.chips == 0);
            break;
        default:
            fail("mode " + p.mode);
        }
        // The player folds, so an opponent wins and speaks (AI level 0 lets them talk).
        assertEquals(0, CardTable.aiLevel);
        TableTest.playUntil(() -> CardTable.phase == 8 && !ps[0].inPlay, MoreTableTest::foldOnly, 60000);
        boolean spoke = false;
        for (int i = 1; i < 6; i++)
            spoke |= ps[i].alive && ps[i].ribbon != null;
        assertTrue(spoke);
        Thread.sleep(300);
        Emu.screenshot("j17-speech");
    }

    /** J22: a hand's result is the top message; when it expires the status line (blinds) is back. */
    @Test
    public void d_j22MessagesAndStatusLine() throws Exception
    {
        TableTest.playUntil(() -> CardTable.phase == 3, MoreTableTest::foldOnly, 30000);
        TableTest.playUntil(() -> CardTable.phase == 8, MoreTableTest::foldOnly, 60000);
        assertTrue(CareerManager.messageVisible);
        assertNotNull(message(0));
        Emu.screenshot("j22-message");
        Emu.waitUntil(() -> !CareerManager.messageVisible, 10000);
        assertArrayEquals(GameController.textBundle.format(44, new char[][] { CardTable.formatBlinds(CardTable.blinds[0], CardTable.blinds[1]) }), CardTable.statusText());
        Thread.sleep(100);
        Emu.screenshot("j22-status");
    }

    /** J24: 0 # 6 6 * then a held 3 turns on ALWAYS WIN: the message shows and the player wins. */
    @Test
    public void e_j24Cheats() throws Exception
    {
        CardTable.gameSpeed = 2;
        for (char c : "0#66*".toCharArray())
            TableTest.tap(c);
        assertEquals(5, CareerManager.cheatIndex);
        Emu.hold('3', 300);
        assertTrue(CardTable.alwaysWin);
        assertEquals(0, CareerManager.cheatIndex);
        assertEquals("CHEAT ENABLED", message(0));
        assertEquals("ALWAYS WIN", message(1));
        // The 6s of the sequence move the action list to the right: back to its first row.
        TableTest.tap(Emu.LEFT);
        TableTest.tap(Emu.LEFT);
        Emu.screenshot("j24-cheat");
        // The player calls to the end of the next whole hand and wins it.
        final int hand = CardTable.handCounter;
        TableTest.playUntil(() -> CardTable.handCounter > hand + 1, TableTest::call, 60000);
        assertTrue(CardTable.players[0].winStreak > 0);
        CardTable.alwaysWin = false;
    }

    /** A private static of Sound (its playing state). */
    static Object sound(String name)
    {
        try
        {
            java.lang.reflect.Field f = Sound.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /** J23: music at the table and in the in-game menu (audio.pak #4); with the music off the player's chips play their sound. */
    @Test
    public void f_j23Sounds() throws Exception
    {
        assertSame(Sound.musicMain, Sound.currentSound);
        assertEquals(true, sound("currentActive"));
        TableTest.tap(Emu.SOFT2);
        Emu.waitState(6, 5000);
        assertSame(Sound.musicAlt, Sound.currentSound);
        assertEquals(true, sound("currentActive"));
        TableTest.pick(26, 4125);
        ShellTest.set(4099, 0, 0);
        TableTest.tap(Emu.SOFT2);
        TableTest.pick(26, 36);
        TableTest.pick(36, 39);
        TableTest.pick(39, 215);
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && CareerManager.state == 1 && CardTable.phase == 3, 20000);
        assertSame(Sound.musicMain, Sound.currentSound);
        assertEquals(false, sound("currentActive"));
        // The chip sounds are AMR clips, which get no player on this emulator: a MIDI clip of audio.pak stands in.
        // The stingers get a Sound without a player: this emulator never reports a MIDI clip's end, so one would
        // keep the single effect slot.
        Sound clack = Sound.clackSound, pileup = Sound.pileupSound, a = Sound.stingerA, b = Sound.stingerB;
        Sound chip = new Sound("/audio.pak", 0, 1, false, 0);
        Sound.clackSound = Sound.pileupSound = chip;
        Sound.stingerA = Sound.stingerB = new Sound();
        TableTest.playUntil(() -> sound("lastLooped") == chip, () -> {
            if (Fighter.planSteps[1] == 3 || Fighter.planSteps[2] == 6)
                TableTest.call();
            else
            {
                TableTest.openStake();
                TableTest.tap(Emu.FIRE);
            }
        }, 60000);
        Sound.clackSound = clack;
        Sound.pileupSound = pileup;
        Sound.stingerA = a;
        Sound.stingerB = b;
        TableTest.quit();
    }
}
