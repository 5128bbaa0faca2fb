import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The table jobs in one run of the game, in this order: J07 quick match, J13/J14/J15 the player's
 * actions, J18 showdown, J20 bust-out, J21 in-game menu, J30 stats kept, J12 continue, J19 blinds,
 * J16 tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest
{
    interface Turn
    {
        void play() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Emu.start(240, 320, "GameLinkEnabled", null);
        Emu.toMainMenu();
    }

    static void tap(int key) throws Exception
    {
        Emu.tap(key);
        Thread.sleep(150);
    }

    /** Selects item (or submenu) id in menu index menu, with spaced taps. */
    static void pick(int menu, int id) throws Exception
    {
        Emu.waitUntil(() -> GameController.currentScreen != null && GameController.currentScreen.index == menu && GameController.currentScreen.items != null, 10000);
        Thread.sleep(400);
        Menu m = GameController.currentScreen;
        int row = 0;
        while (m.data[row + 1] != id && m.data[row + 1] != (0x1000 | id))
            ++row;
        while (m.selected != row)
            tap(m.selected < row ? Emu.DOWN : Emu.UP);
        tap(Emu.FIRE);
    }

    static void quickMatch(int variant) throws Exception
    {
        pick(24, 36);
        pick(36, 39);
        pick(39, 215 + variant);
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && CareerManager.state == 1 && CardTable.phase == 3, 20000);
        CardTable.gameSpeed = 2;
    }

    static boolean humanToAct()
    {
        return GameController.getCurrentState() == 5 && CardTable.phase == 3 && CardTable.actingSeat == 0 && CardTable.awaitingHuman
            && !CardTable.stakeOpen && CareerManager.dialog != null;
    }

    /** What playUntil does when the player has to pick a card (phase 9). */
    static Turn onPick = () -> tap(Emu.FIRE);

    /** Plays turns with turn (and answers the tutorial offer with PLAY) until done holds. */
    static void playUntil(BooleanSupplier done, Turn turn, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out in phase " + CardTable.phase, System.currentTimeMillis() < end);
            if (humanToAct())
            {
                Thread.sleep(300);
                turn.play();
            } else if (CardTable.phase == 9 && CareerManager.dialog != null)
            {
                Thread.sleep(400);
                onPick.play();
                Emu.waitUntil(() -> CardTable.phase != 9, 5000);
            } else if (CardTable.phase == 20 && CareerManager.dialog != null || CareerManager.transitionPending && !CareerManager.hasPendingResult)
                tap(Emu.FIRE);
            else
                Thread.sleep(20);
        }
    }

    static void fold() throws Exception
    {
        tap(Emu.FIRE);
        tap('5');
    }

    static void call() throws Exception
    {
        tap(Emu.RIGHT);
        tap(Emu.FIRE);
    }

    /** Opens the stake chooser (third row) and waits for it. */
    static void openStake() throws Exception
    {
        tap(Emu.RIGHT);
        tap(Emu.RIGHT);
        tap(Emu.FIRE);
        Emu.waitUntil(() -> CardTable.stakeOpen && CardTable.dialog != null, 5000);
        Thread.sleep(400);
    }

    static int chipsInPlay()
    {
        int sum = CardTable.bank.chips;
        for (int s = 0; s < 6; s++)
            sum += CardTable.players[s].hand.chips;
        return sum;
    }

    /** From the table back to the main menu: in-game menu, quit, confirm. */
    static void quit() throws Exception
    {
        if (GameController.getCurrentState() == 5)
        {
            tap(Emu.SOFT2);
            pick(26, 113);
        }
        Thread.sleep(400);
        tap(Emu.FIRE);
        Emu.waitState(4, 10000);
    }

    /** J07: a quick match (variant 6) runs its 6 hands and ends on the results page. */
    @Test
    public void a_j07QuickMatchToResults() throws Exception
    {
        quickMatch(6);
        assertEquals(3, CardTable.gameKind);
        assertEquals(6, CardTable.gameMode);
        assertEquals(3, CardTable.players[0].profile.cardCount);
        playUntil(() -> GameController.getCurrentState() != 5, TableTest::fold, 120000);
        assertEquals(6, CardTable.handCounter);
        assertEquals(3, CareerManager.state);
        Emu.waitState(11, 5000);
        quit();
    }

    /** J13, J14, J15: raise with the chooser, call, pick a card to discard, all in, fold and skip. */
    @Test
    public void b_j13ActionsPickAndSkip() throws Exception
    {
        CardTable.alwaysWin = true;
        quickMatch(5);
        final Fighter me = CardTable.players[0];
        final int[] did = new int[4];
        onPick = () -> {
            Hand h = me.profile;
            Card second = h.getCard(1);
            tap(Emu.RIGHT);
            assertEquals(1, h.highlightIndex);
            assertEquals(1, second.highlight);
            tap(Emu.FIRE);
            Emu.waitUntil(() -> h.cardCount == 2, 5000);
            assertTrue(h.getCard(0) != second && h.getCard(1) != second);
            did[2] = 1;
        };
        playUntil(() -> did[3] > 0, () -> {
            if (did[0] == 0 && Fighter.planSteps[2] != 6)
            {
                int chips = me.hand.chips, roundBet = me.roundBet;
                openStake();
                int min = CardTable.displayedStake;
                tap(Emu.UP);
                tap(Emu.UP);
                assertEquals(min + 2 * CardTable.stepAmount, CardTable.displayedStake);
                assertArrayEquals(GameController.textBundle.format(55, new char[][] { CardTable.formatNumber(CardTable.displayedStake) }), CardTable.dialog.items[0]);
                int stake = CardTable.displayedStake;
                tap(Emu.FIRE);
                Emu.waitUntil(() -> !CardTable.awaitingHuman, 5000);
                assertEquals(chips - stake, me.hand.chips);
                assertEquals(roundBet + stake, me.roundBet);
                did[0] = 1;
            } else if (did[2] > 0 && Fighter.planSteps[2] != 6)
            {
                openStake();
                tap(Emu.RIGHT);
                tap(Emu.FIRE);
                Emu.waitUntil(() -> !CardTable.awaitingHuman, 5000);
                assertEquals(0, me.hand.chips);
                assertArrayEquals(GameController.textBundle.get(28), me.messageChars);
                did[3] = 1;
            } else
            {
                int chips = me.hand.chips, owed = CardTable.roundSpent - me.roundBet;
                call();
                Emu.waitUntil(() -> !CardTable.awaitingHuman, 5000);
                assertEquals(Math.min(owed, chips), chips - me.hand.chips);
            }
        }, 120000);
        onPick = () -> tap(Emu.FIRE);
        assertEquals(1, did[2]);
        Emu.waitUntil(() -> CardTable.phase == 3 && CardTable.handCounter > 0 || GameController.getCurrentState() != 5, 60000);
        playUntil(() -> !me.inPlay || GameController.getCurrentState() != 5, () -> {
            tap(Emu.FIRE);
            long t = System.currentTimeMillis();
            tap('5');
            Emu.waitUntil(() -> CardTable.phase == 7 || CardTable.phase == 8, 1000);
            assertTrue(System.currentTimeMillis() - t < 1000);
        }, 60000);
        CardTable.alwaysWin = false;
        quit();
    }

    /** J18: everybody all in; the best hand at the showdown is marked and paid, no chip is lost. */
    @Test
    public void c_j18Showdown() throws Exception
    {
        quickMatch(0);
        Emu.waitUntil(TableTest::humanToAct, 30000);
        final int total = chipsInPlay();
        CardTable.allInCheatHands = 10000;
        playUntil(() -> CardTable.phase == 8, TableTest::call, 60000);
        CardTable.allInCheatHands = 0;
        assertTrue(CardTable.reveal);
        assertEquals(0, CardTable.bank.chips);
        assertEquals(total, chipsInPlay());
        int best = -1;
        for (int s = 0; s < 6; s++)
            if (CardTable.players[s].inPlay && (best < 0 || CardTable.players[s].profile.compareTo(CardTable.players[best].profile) > 0))
                best = s;
        Hand h = CardTable.players[best].profile;
        assertTrue(CardTable.players[best].hand.chips > 0);
        for (int i = 0; i < 5; i++)
            assertEquals(0, h.bestCards[i].mark);
        assertNotNull(CareerManager.messageLines[0]);
        playUntil(() -> CardTable.phase == 3 || GameController.getCurrentState() != 5, TableTest::fold, 30000);
        quit();
    }

    /** J20: the player always wins and the opponents go all in: they bust out, the game ends won, results page. */
    @Test
    public void d_j20BustOutToResults() throws Exception
    {
        quickMatch(0);
        CardTable.alwaysWin = true;
        CardTable.allInCheatHands = 10000;
        playUntil(() -> GameController.getCurrentState() != 5, TableTest::call, 120000);
        CardTable.alwaysWin = false;
        CardTable.allInCheatHands = 0;
        for (int s = 1; s < 6; s++)
            assertFalse(CardTable.players[s].alive);
        assertTrue(CardTable.roundWon);
        Emu.waitState(11, 5000);
        quit();
    }

    /** J21: the right soft key opens the in-game menu; continue returns to the same table. */
    @Test
    public void e_j21InGameMenu() throws Exception
    {
        quickMatch(1);
        Emu.waitUntil(TableTest::humanToAct, 30000);
        Fighter me = CardTable.players[0];
        int chips = me.hand.chips, pot = CardTable.bank.chips;
        tap(Emu.SOFT2);
        Emu.waitState(6, 5000);
        assertTrue(CardTable.settingsChanged);
        pick(26, 109);
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && !CardTable.settingsChanged, 5000);
        assertSame(me, CardTable.players[0]);
        assertEquals(chips, me.hand.chips);
        assertEquals(pot, CardTable.bank.chips);
        playUntil(() -> CardTable.handCounter == 1, TableTest::fold, 30000);
        played = CardTable.player;
        quit();
    }

    static Fighter played;

    /** J30: the stats written while playing are read back by the new player of the main menu. */
    @Test
    public void f_j30StatsKept() throws Exception
    {
        Fighter old = played;
        assertNotSame(old, CardTable.player);
        assertTrue(CardTable.handsPlayed >= 6);
        assertTrue(old.statFolds > 0);
        assertNotNull(old.slots[0]);
        assertEquals(old.statFolds, CardTable.player.statFolds);
        assertEquals(old.statHandsWon, CardTable.player.statHandsWon);
        assertEquals(old.slots[0].handType, CardTable.player.slots[0].handType);
        pick(24, 40);
        pick(40, 438);
        Emu.waitState(11, 5000);
        tap(Emu.FIRE);
        Emu.waitState(4, 5000);
    }

    /** J12: a quick game is saved after each hand; continue brings back the same table and moves the button. */
    @Test
    public void g_j12ContinueSavedGame() throws Exception
    {
        pick(24, 158);
        Emu.waitState(14, 5000);
        pick(31, 224);
        Emu.waitState(15, 5000);
        pick(32, 224);
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && CareerManager.state == 1, 20000);
        CardTable.gameSpeed = 2;
        playUntil(() -> CardTable.phase == 8, TableTest::fold, 60000);
        int[] saved = new int[6];
        for (int s = 0; s < 6; s++)
            saved[s] = CardTable.players[s].hand.chips;
        Emu.waitUntil(() -> CardTable.handCounter == 1 && CardTable.phase == 3, 20000);
        int dealer = CardTable.dealerSeat;
        quit();
        pick(24, 158);
        pick(30, 109);
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && CareerManager.state == 1 && CardTable.phase == 3, 20000);
        assertEquals(1, CardTable.handCounter);
        assertEquals(dealer, CardTable.dealerSeat);
        for (int s = 0; s < 6; s++)
            assertEquals(saved[s], CardTable.players[s].hand.chips + CardTable.players[s].roundBet);
        quit();
    }

    /** J19: in a custom tournament the blinds double after the hands of a level. */
    @Test
    public void h_j19BlindsIncrease() throws Exception
    {
        pick(24, 34);
        pick(34, 176);
        Thread.sleep(500);
        tap(Emu.FIRE);
        pick(35, 224);
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && CareerManager.state == 1, 20000);
        CardTable.gameSpeed = 2;
        assertEquals(1, CardTable.gameKind);
        int big = CardTable.blinds[1];
        CardTable.levelCounter = (CardTable.structureFlags & 0xFFF) - 1;
        playUntil(() -> CardTable.handCounter == 1 && CardTable.phase == 3, TableTest::fold, 60000);
        assertEquals(2 * big, CardTable.blinds[1]);
        assertArrayEquals(GameController.textBundle.format(43, new char[][] { CardTable.formatBlinds(big, 2 * big) }), CareerManager.messageLines[0]);
        quit();
    }

    /**
     * J16: the tutorial offered at a variant's first game (a new custom tournament of the
     * three-card variant 4) plays a scripted hand by itself; each hint shows at the street it speaks of, the
     * result stays until the player goes on, the last hints show, then the game returns.
     */
    @Test
    public void i_j16Tutorial() throws Exception
    {
        pick(24, 34);
        pick(34, 176);
        pick(41, 110);
        Thread.sleep(500);
        tap(Emu.FIRE);
        Thread.sleep(500);
        tap(Emu.FIRE);
        pick(35, 15);
        pick(15, 104);
        pick(35, 224);
        Emu.waitUntil(() -> CardTable.phase == 20 && CareerManager.dialog != null, 20000);
        Thread.sleep(400);
        tap(Emu.LEFT);
        tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.getCurrentState() == 11, 5000);
        Thread.sleep(400);
        tap(Emu.FIRE);
        Emu.waitUntil(() -> CardTable.tutorialMode && CardTable.phase == 3, 20000);
        assertEquals(3, CardTable.gameKind);
        Card first = CardTable.players[0].profile.getCard(0);
        assertEquals(CareerManager.scriptTable[4][0][0], first.suit);
        assertEquals(CareerManager.scriptTable[4][0][1], first.rank);
        // hint id and the board cards it speaks of: welcome, flop, turn, the raise to come; -1 after the result
        final int[][] at = { { 1, 0 }, { 88, 3 }, { 36, 4 }, { 28, 4 }, { 31, -1 }, { 73, -1 } };
        int seen = 0;
        boolean result = false;
        long end = System.currentTimeMillis() + 90000;
        while (GameController.getCurrentState() != 11)
        {
            assertTrue(System.currentTimeMillis() < end);
            if (!CareerManager.transitionPending)
            {
                Thread.sleep(20);
                continue;
            }
            Thread.sleep(300);
            if (CardTable.hintWait)
            {
                int id = CardTable.hintList[CardTable.hintPos - 1];
                for (int[] a : at)
                    if (a[0] == id)
                    {
                        assertEquals("hint " + id, a[1], result ? -1 : CardTable.pile.cardCount);
                        seen++;
                    }
            } else if (CardTable.phase == 8 && !CardTable.gameOver)
            {
                char[] title = CareerManager.messageLines[0];
                Thread.sleep(1500);
                assertSame(title, CareerManager.messageLines[0]);
                result = true;
            }
            tap(Emu.FIRE);
        }
        assertEquals(at.length, seen);
        assertEquals(1, CardTable.gameKind);
        Thread.sleep(400);
        tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.getCurrentState() == 5 && !CardTable.tutorialMode && CardTable.phase == 3, 20000);
        quit();
    }
}
