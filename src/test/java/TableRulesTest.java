import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Table rules through CardTable, Fighter and Hand as the game calls them: blinds, betting to the
 * last player, the raise cap, side pots, the high/low split, blinds rising, save and load. The
 * game runs to its main menu first (texts, sounds and fighter sprites loaded), then each test
 * sets up its own table while the game loop stays in the menu.
 */
public class TableRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emu.start(240, 320, "GameLinkEnabled", null);
        Emu.toMainMenu();
    }

    /** A quick-match table of the variant with the opponents dealt its first hand. */
    static Fighter[] table(int variant, int opponents)
    {
        GameController.pendingMode = (byte) variant;
        CardTable.gameKind = 3;
        CardTable.emptySeatCount = 5 - opponents;
        CardTable.startGame(false, true, CareerManager.defaultScript);
        CardTable.beginRound(true, false);
        return CardTable.players;
    }

    /** Replaces a seat's cards with (suit, rank) pairs, and its part of the pot. */
    static void give(int seat, int handBet, int... cards)
    {
        Fighter p = CardTable.players[seat];
        p.initProfile();
        for (int i = 0; i < cards.length; i += 2)
            p.profile.addCard(new Card(cards[i], cards[i + 1]));
        p.handBet = handBet;
        p.hand.setAmount(0);
    }

    static void board(int... cards)
    {
        CardTable.pile.clearAll();
        for (int i = 0; i < cards.length; i += 2)
        {
            Card c = new Card(cards[i], cards[i + 1]);
            c.alt = true;
            CardTable.pile.addCard(c);
        }
        CardTable.betRound = 3;
    }

    static int chips(Fighter[] p)
    {
        int sum = CardTable.bank.chips;
        for (int s = 0; s < 6; s++)
            sum += p[s].hand.chips;
        return sum;
    }

    @Test
    public void headsUpDealerPostsSmallBlindAndActsFirst()
    {
        Fighter[] p = table(0, 1);
        int d = CardTable.dealerSeat, other = d == 0 ? 3 : 0;
        assertEquals(CardTable.blinds[0], p[d].roundBet);
        assertEquals(CardTable.blinds[1], p[other].roundBet);
        assertEquals(CardTable.blinds[1], CardTable.roundSpent);
        assertEquals(CardTable.blinds[0] + CardTable.blinds[1], CardTable.bank.chips);
        assertEquals(d, CardTable.actingSeat);
        assertEquals(2, p[0].profile.cardCount);
    }

    /** Three raises cap the betting at fold or call; when the others fold the last raiser takes the pot. */
    @Test
    public void raiseCapAndLastPlayerTakesThePot()
    {
        Fighter[] p = table(0, 2);
        int total = chips(p);
        int[] seats = { CardTable.actingSeat, CardTable.nextSeatInHand(CardTable.actingSeat, 0), 0 };
        seats[2] = CardTable.nextSeatInHand(seats[1], 0);
        for (int i = 0; i < 3; i++)
        {
            Fighter f = p[CardTable.actingSeat = seats[i]];
            CardTable.displayedStake = CardTable.roundSpent - f.roundBet + 2 * CardTable.blinds[1];
            f.onRaise();
        }
        assertEquals(3, CardTable.betsAndRaises);
        assertEquals(seats[2], CardTable.lastRaiser);
        CardTable.actingSeat = seats[0];
        p[seats[0]].planOutcome();
        assertArrayEquals(new byte[] { 2, 3, 6 }, Fighter.planSteps);
        for (int i = 0; i < 2; i++)
            p[CardTable.actingSeat = seats[i]].onFold();
        assertEquals(1, CardTable.liveCount);
        int pot = CardTable.bank.chips, before = p[seats[2]].hand.chips;
        CardTable.tick();
        assertEquals(7, CardTable.phase);
        CardTable.tick();
        assertEquals(8, CardTable.phase);
        assertEquals(before + pot, p[seats[2]].hand.chips);
        assertEquals(total, chips(p));
    }

    /**
     * A short all-in wins only the main pot; the side pot goes to the best of the others; the bet
     * nobody called goes back to its player, who wins nothing: each winner is named, no split pot.
     */
    @Test
    public void sidePots()
    {
        Fighter[] p = table(0, 2);
        board(0, 0, 1, 5, 2, 7, 3, 9, 0, 11);
        give(0, 100, 1, 11, 2, 11);
        give(2, 300, 3, 12, 1, 12);
        give(4, 500, 3, 10, 1, 1);
        CardTable.bank.setAmount(900);
        CardTable.liveCount = 3;
        CardTable.award();
        assertEquals(300, p[0].hand.chips);
        assertEquals(400, p[2].hand.chips);
        assertEquals(200, p[4].hand.chips);
        assertEquals(3, p[0].profile.handType);
        assertArrayEquals(GameController.textBundle.format(37, new char[][] { p[2].nameChars, CardTable.formatNumber(400) }), CareerManager.messageLines[0]);
        assertArrayEquals(GameController.textBundle.format(36, new char[][] { CardTable.formatNumber(300) }), CareerManager.messageLines[1]);
    }

    /** J30: a best hand read back after a restart keeps its place when a lower hand of its type is won. */
    @Test
    public void bestHandsKeptInOrderAfterRestart()
    {
        Fighter[] p = table(0, 2);
        p[0].slots = new Hand[5];
        for (int rank = 12; rank > 0; rank -= 11)
        {
            board(0, 0, 1, 3, 2, 5, 3, 7, 0, 9);
            give(0, 100, 1, rank, 2, rank);
            give(2, 100, 3, 10, 1, 2);
            give(4, 100, 3, 11, 2, 4);
            CardTable.bank.setAmount(300);
            CardTable.liveCount = 3;
            CardTable.award();
            Fighter.saveStats(p[0]);
            p[0].slots = new Hand[5];
            assertTrue(Fighter.loadStats(p[0]));
        }
        assertEquals(12, p[0].slots[0].bestCards[0].rank);
        assertEquals(1, p[0].slots[1].bestCards[0].rank);
    }

    /** High/low variant: the pair of queens takes the high half with the odd chip, the 7-5-3-2-A the low half. */
    @Test
    public void highLowSplit()
    {
        Fighter[] p = table(2, 2);
        board(0, 0, 1, 3, 2, 5, 3, 9, 0, 11);
        give(0, 150, 2, 12, 3, 1, 1, 2, 0, 10);
        give(2, 150, 1, 10, 2, 10, 0, 6, 1, 7);
        give(4, 1, 3, 3, 3, 4, 3, 6, 3, 8);
        p[4].inPlay = false;
        CardTable.bank.setAmount(301);
        CardTable.liveCount = 2;
        CardTable.award();
        assertEquals(150, p[0].hand.chips);
        assertEquals(151, p[2].hand.chips);
        assertEquals(1, p[2].profile.handType);
        assertArrayEquals(GameController.textBundle.get(38), CareerManager.messageLines[0]);
    }

    /** In a tournament the blinds double after the hands of a level, twice as often at the fast speed. */
    @Test
    public void blindsRise()
    {
        table(0, 2);
        CardTable.gameKind = 1;
        CardTable.structureFlags = 0x2002;
        CardTable.blindsIncrease = true;
        CardTable.blindLevel = 0;
        int big = CardTable.blinds[1];
        CardTable.finishHand();
        assertEquals(big, CardTable.blinds[1]);
        CardTable.finishHand();
        assertEquals(2 * big, CardTable.blinds[1]);
        assertEquals(big, CardTable.blinds[0]);
        CardTable.blindLevel = 1;
        CardTable.finishHand();
        assertEquals(4 * big, CardTable.blinds[1]);
        CardTable.blindsIncrease = false;
        CardTable.finishHand();
        assertEquals(4 * big, CardTable.blinds[1]);
    }

    /** The table saved between hands comes back with its stacks, names, dealer, blinds and counters. */
    @Test
    public void saveAndLoad()
    {
        Fighter[] p = table(4, 3);
        CardTable.gameKind = 0;
        CardTable.blinds[0] = 300;
        CardTable.blinds[1] = 600;
        CardTable.handCounter = 7;
        int dealer = CardTable.dealerSeat;
        int[] stacks = new int[6];
        String[] names = new String[6];
        boolean[] alive = new boolean[6];
        for (int s = 0; s < 6; s++)
        {
            alive[s] = p[s].alive;
            p[s].hand.setAmount(stacks[s] = p[s].alive ? 1000 + 100 * s : 0);
            names[s] = p[s].name;
        }
        CareerManager.saveGameState();
        GameController.pendingMode = 0;
        CardTable.startGame(false, true, CareerManager.defaultScript);
        assertTrue(CareerManager.loadGameState());
        assertEquals(4, CardTable.gameMode);
        assertEquals(3, CardTable.tableSlots);
        assertEquals(600, CardTable.blinds[1]);
        assertEquals(7, CardTable.handCounter);
        assertEquals(dealer, CardTable.dealerSeat);
        assertSame(CardTable.player, CardTable.players[0]);
        for (int s = 0; s < 6; s++)
        {
            assertEquals(stacks[s], CardTable.players[s].hand.chips);
            assertEquals(alive[s], CardTable.players[s].alive);
            if (alive[s])
                assertEquals(names[s], CardTable.players[s].name);
        }
        CardTable.beginRound(true, false);
        assertEquals(3, CardTable.players[dealer].profile.cardCount);
    }
}
