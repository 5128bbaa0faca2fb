/*
 * Plays poker hands as a phase machine driven by tick(). beginRound deals, posts blinds and enters
 * phase 3, where bettingStep moves through the seats until roundComplete. The game then goes to
 * phase 4 to deal the next street, 5 to discard, or 7 to award the pots, and phase 8 pauses before
 * finishHand deals again or ends the game. All state is static and shared with Fighter, Hand and
 * CareerManager, which read the acting seat, bets and pot and report moves back through
 * applyEvent. The human's choices arrive through pendingChoice and pendingRefresh, and the
 * tutorial interleaves hint groups and rigged cards. startGame must run before beginRound, and
 * saveState and loadState work between hands only.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The poker table: seats, deal, blinds, betting rounds, streets, showdown and pots, bust-out, game
 * over, save and load, and painting. Static only, one table at a time. Seats 0..5 go clockwise
 * from the human at seat 0; empty seats hold a Fighter that is not alive.
 */
public class CardTable
{
    // settings, set by GameController (options, setupNewGameMode) and the career
    /** 0 quick game, 1 tournament, 2 career, 3 quick match (also the tutorial). */
    public static byte gameKind;
    /** The variant 0..6 (texts 100..106). */
    public static byte gameMode;
    public static boolean quickMatch;
    /**
     * Used as the stack only by tournaments (gameKind 1) and for the entrants that replace busted
     * tournament players.
     */
    public static int startingStack = 10000;
    /**
     * {small, big}. Outside tournaments startGame derives both from the stack, and finishHand
     * doubles both at each level.
     */
    public static int[] blinds = { 125, 250 };
    /** Blind speed: 0 normal, 1 fast (half as many hands per level). */
    public static byte blindLevel;
    /** Hands since the blinds last rose. */
    public static int levelCounter;
    public static boolean blindsIncrease = true;
    /** 0x2000 no limit, 0x1000 pot limit, neither fixed limit; low 12 bits hands per blind level. */
    public static int structureFlags = 8207;
    /**
     * Each option pairs a limit flag with 10, 15, 20 or 30 hands per level.
     */
    public static final int[] structureOptions = { 0x200A, 0x200F, 0x2014, 0x201E, 0x100A, 0x100F, 0x1014, 0x000A, 0x000F, 0x0014 };
    /**
     * Tournament entrants including the human; at most five opponents sit at once and the rest
     * wait in entrantsLeft.
     */
    public static byte playerCount = 10;
    public static int totalChips;
    public static int handCounter;
    /**
     * Number of hands after which a quick game or quick match ends.
     */
    public static int roundLimit = 6;
    /** 0 slow, 1 normal, 2 fast. */
    public static int gameSpeed = 1;
    /** AI chatter: 0 always, 1 career only, 2 never. */
    public static int aiLevel;
    /** Five minus the opponents in a quick game (0 seats five, 4 one). */
    public static int emptySeatCount = 4;
    public static boolean hintsEnabled;
    public static boolean tutorialPending;
    public static boolean tutorialMode;
    public static byte difficulty;
    public static int savedTrackChoice;
    public static int handsPlayed;
    public static int frameCount;
    public static TextTable gameText;
    public static Sprites scenery;

    /** Cards dealt to each player, per variant. */
    public static final int[] modeValues = { 2, 2, 4, 4, 3, 3, 3 };
    /** Board cards one hand may use, per variant (at most two own cards always play). */
    public static final byte[] colCounts = { 5, 3, 5, 5, 5, 5, 5 };
    /** Variants whose pot is split between the best high and the best low hand. */
    public static final boolean[] lowSplit = { false, false, true, true, false, false, false };
    /** After this betting round every player discards one card; -1 none. */
    public static final int[] discardRound = { -1, -1, -1, 1, -1, 0, 1 };
    /**
     * Big blind per index for decodeBlinds; the small blind is half of it.
     */
    public static final int[] bigBlinds = { 20, 40, 60, 100, 200, 250, 300, 400, 500, 600, 800, 1000, 1200, 1500, 2000, 2500, 3000, 4000, 5000, 8000, 10000 };
    /**
     * Seat positions on a 240x320 layout, scaled to the screen by seatScreenX and seatScreenY.
     * Negative y places the top seats above the screen.
     */
    public static final int[] seatX = { 120, 30, 40, 120, 200, 210 };
    public static final int[] seatY = { 168, 56, -44, -44, -44, 56 };
    /** Seats used for 1..5 opponents. */
    public static final int[][] seatOrder = { {}, { 3 }, { 2, 4 }, { 1, 3, 5 }, { 1, 2, 4, 5 }, { 1, 2, 3, 4, 5 } };
    /**
     * Milliseconds between timed steps, indexed by gameSpeed.
     */
    public static final int[] delays = { 1200, 700, 250 };
    /**
     * Own cards per player in the current variant, copied from modeValues.
     */
    public static int tableSlots = 2;

    /**
     * The human's Fighter, always seated at 0.
     */
    public static Fighter player;
    public static Fighter[] players = new Fighter[6];

    // the hand in play, read by Fighter and Hand
    public static int betRound;
    /**
     * -1 until the first deal; beginRound then chooses the button.
     */
    public static int dealerSeat = -1;
    /** The seat now acting. */
    public static int actingSeat;
    /**
     * Highest roundBet of this betting round, the amount each player must match.
     */
    public static int roundSpent;
    /**
     * Chips put in since the current street began; startStreet resets it.
     */
    public static int totalSpent;
    /** Bets and raises in this round; 3 caps the raising. */
    public static int betsAndRaises;
    public static int allInPlayers;
    /**
     * Players still holding cards; a fold lowers it, and 1 ends the hand.
     */
    public static int liveCount;
    /** Seat of the last bettor or raiser in this round, -1 for none. */
    public static int lastRaiser;
    public static int turnsSinceDeal;
    public static int displayedStake;
    /**
     * Bet unit: the big blind, doubled from the turn on in fixed limit.
     */
    public static int stepAmount;
    public static Hand pile = new Hand(5);
    public static Chips bank = new Chips(0);
    /**
     * Kept at 1 or more by rateHands.
     */
    public static long boardScore = 1;
    public static long boardPotential = 1;

    // cheats, flags and the human's input (CareerManager)
    public static int allInCheatHands;
    public static boolean fastForward;
    public static boolean showAiInfo;
    public static boolean showAllHands;
    public static boolean alwaysWin;
    public static boolean cheatsArmed;
    /**
     * The state tick() dispatches on; 17 and 19 are hint pauses that return to resumePhase.
     */
    public static int phase;
    public static boolean roundWon;
    public static boolean settingsChanged;
    public static Menu dialog;
    /**
     * Index into Fighter.planSteps of the human's choice; -1 until one is made.
     */
    public static int pendingChoice = -1;
    public static boolean pendingRefresh;

    /**
     * Seats that have acted since the last bet or raise; a bet or raise clears everyone else's
     * flag.
     */
    static boolean[] acted = new boolean[6];
    static boolean[] allIn = new boolean[6];
    /**
     * Card codes 0..51 in shuffled order; deckPos is the next one to deal.
     */
    static byte[] deck = new byte[52];
    static int deckPos;
    /**
     * Time in milliseconds at which the next timed step may run.
     */
    static long nextTime;
    static boolean awaitingHuman;
    static boolean stakeOpen;
    static boolean turnHinted;
    static boolean reveal;
    static boolean gameOver;
    /**
     * Tournament players not yet seated, who replace busted opponents.
     */
    static int entrantsLeft;
    static int handsWon;
    /**
     * Cleared whenever the hand or street changes, so statusText rebuilds it.
     */
    static char[] statusCache;
    static int resumePhase = 3;
    static TextTable hintText;
    /**
     * Next group of sceneTable[gameMode]; hintList and hintPos walk the group being shown.
     */
    static int hintStep;
    static short[] hintList;
    static int hintPos;
    static boolean hintWait;

    public static int randomInt(int n)
    {
        // Masking the sign bit keeps the remainder non-negative, so the result is in 0..n-1 for a
        // positive n.
        return (Device.random.nextInt() & 0x7FFFFFFF) % n;
    }

    public static int seatScreenX(int seat)
    {
        // Integer scaling from the 240 reference width. Example: x 200 on a 176-pixel screen gives
        // 35200 / 240 = 146.
        return seatX[seat] * Device.width / 240;
    }

    public static int seatScreenY(int seat)
    {
        return seatY[seat] * Device.height / 320;
    }

    /**
     * Sets up seats and stacks. restore tries the saved table of this kind first.
     */
    public static void startGame(boolean restore, boolean b, byte[] script)
    {
        // A pending tutorial is used by exactly one game.
        tutorialMode = tutorialPending;
        tutorialPending = false;
        CareerManager.clearDialogs();
        dialog = null;
        Sound.play(Sound.musicMain);
        // A career takes the variant from its script, other kinds from the menu; any value above 6
        // picks one of the seven variants at random.
        gameMode = gameKind == 2 ? script[3] : GameController.pendingMode;
        if (gameMode > 6)
            gameMode = (byte) randomInt(7);
        tableSlots = modeValues[gameMode];
        // The opponents of the previous game are released before new seats are built.
        for (int s = 1; s < 6; s++)
            if (players[s] != null && players[s].alive)
                players[s].release();
        Fighter.clearNameCache(0);
        players[0] = player;
        player.alive = true;
        handCounter = levelCounter = allInCheatHands = handsWon = 0;
        roundWon = gameOver = fastForward = false;
        dealerSeat = -1;
        phase = 0;
        hintList = null;
        hintWait = false;
        if (tutorialMode)
        {
            hintText = TextTable.load(MIDletMM.instance, GameController.pakNames[GameController.languageIndex][1], 0, 149);
            hintStep = 0;
        }
        // A restored table returns early and skips all stack and seat setup; the tutorial and
        // quick matches never restore.
        if (restore && gameKind != 3 && !tutorialMode && CareerManager.loadGameState())
            return;
        int stack = Chips.baseValue;
        int opponents = 5 - emptySeatCount;
        if (gameKind == 1)
        {
            stack = startingStack;
            opponents = playerCount - 1;
        } else if (gameKind == 2)
        {
            stack = CareerManager.blindLevels[script[4]];
            opponents = script[2] - 1;
        }
        if (gameKind != 1)
        {
            // The big blind is 1% of the stack (2% in a career), at least 2, and forced even so
            // the small blind is exactly half. Example: a quick game with 10000 gives 100/50, a
            // career gives 200/100, and a stack of 350 gives 3 rounded down to 2.
            blinds[1] = Math.max(2, stack / (gameKind == 2 ? 50 : 100)) & ~1;
            blinds[0] = blinds[1] >> 1;
        }
        // Keeps opponents within 1..5; the tutorial always plays one.
        if (tutorialMode || opponents < 1)
            opponents = 1;
        if (opponents > 5)
            opponents = 5;
        // Example: 10 tournament players give 9 opponents, 5 seated and 4 waiting.
        entrantsLeft = gameKind == 1 ? playerCount - 1 - opponents : 0;
        // Every seat starts empty; seatOrder then fills, for example, seats 2 and 4 for two
        // opponents.
        for (int s = 1; s < 6; s++)
            players[s] = emptySeat();
        for (int i = 0; i < opponents; i++)
        {
            int s = seatOrder[opponents][i];
            // A career script presets the first four opponents from script[5..8].
            int preset = gameKind == 2 && i < 4 ? script[5 + i] : -1;
            players[s] = new Fighter(1, preset, seatScreenX(s), seatScreenY(s), false);
            players[s].hand.setAmount(stack);
        }
        player.hand.setAmount(stack);
        // Tournaments keep totalChips as it already is.
        if (gameKind != 1)
            totalChips = stack * (opponents + 1);
    }

    /**
     * A placeholder fills every unused seat, so loops over all six seats can read inPlay and hand
     * without null checks.
     */
    static Fighter emptySeat()
    {
        Fighter f = new Fighter();
        f.kind = 2;
        f.index = -1;
        f.hand = new Chips(2);
        return f;
    }

    /**
     * Deals a new hand: dealer button, blinds, cards. The first hand of a variant the player has
     * not met yet offers the tutorial (phase 20).
     */
    public static void beginRound(boolean first, boolean b)
    {
        bank.setAmount(0);
        pile.clearAll();
        reveal = awaitingHuman = stakeOpen = false;
        statusCache = null;
        liveCount = 0;
        for (int s = 0; s < 6; s++)
        {
            Fighter p = players[s];
            p.initProfile();
            // A seat plays this hand only if alive and holding chips.
            p.inPlay = p.alive && p.hand.chips > 0;
            p.handBet = p.roundBet = p.raiseCount = 0;
            p.mode = p.lastMode = -1;
            p.postedSmallBlind = p.postedBigBlind = false;
            p.messageChars = null;
            acted[s] = allIn[s] = false;
            if (p.inPlay)
                liveCount++;
        }
        // the tutorial's scripted moves have the player act first after the flop: the opponent deals
        if (dealerSeat < 0)
            dealerSeat = nextSeatInHand(tutorialMode ? 0 : randomInt(6), 0);
        else
            dealerSeat = nextSeatInHand(dealerSeat, 0);
        // A fresh ordered deck, then a Fisher-Yates shuffle: each position i from 51 down swaps
        // with a random j in 0..i.
        for (int i = 0; i < 52; i++)
            deck[i] = (byte) i;
        for (int i = 51; i > 0; i--)
        {
            int j = randomInt(i + 1);
            byte t = deck[i];
            deck[i] = deck[j];
            deck[j] = t;
        }
        deckPos = 0;
        totalSpent = 0;
        betRound = 0;
        // Heads-up the dealer posts the small blind; otherwise the next seat does, and the big
        // blind follows.
        int sb = liveCount == 2 ? dealerSeat : nextSeatInHand(dealerSeat, 0);
        int bb = nextSeatInHand(sb, 0);
        post(sb, blinds[0], 29);
        post(bb, blinds[1], 30);
        players[sb].postedSmallBlind = true;
        players[bb].postedBigBlind = true;
        // Uses the amounts actually posted, as returned by payIn, rather than blinds[1].
        roundSpent = Math.max(players[sb].roundBet, players[bb].roundBet);
        // Deals one card to each live seat per pass, with tableSlots passes.
        for (int k = 0; k < tableSlots; k++)
            for (int s = 0; s < 6; s++)
                if (players[s].inPlay)
                    players[s].profile.addCard(card(deck[deckPos++]));
        // The tutorial overwrites the dealt cards of the human and of the first live seat after
        // them with scripted ones.
        if (tutorialMode)
        {
            byte[][] rig = CareerManager.scriptTable[gameMode];
            rigCards(players[0], rig[0]);
            rigCards(players[nextSeatInHand(0, 0)], rig[1]);
        }
        betsAndRaises = turnsSinceDeal = 0;
        lastRaiser = -1;
        stepAmount = blinds[1];
        // Catches players whose blind took all their chips.
        countAllIn();
        // The first to act preflop is the seat after the big blind.
        actingSeat = nextSeatInHand(bb, 0);
        if (players[0].inPlay)
            handsPlayed++;
        play(Sound.shuffleSound);
        nextTime = System.currentTimeMillis() + delays[gameSpeed];
        // The tutorial is offered once per variant, on the first hand, and saveSettings keeps the
        // flag. tick has no case for phase 20, so the table idles until other code changes the
        // phase.
        if (first && !tutorialMode && gameKind != 3 && !GameController.tutorialOffered[gameMode])
        {
            GameController.tutorialOffered[gameMode] = true;
            GameController.saveSettings();
            GameController.pendingMode = gameMode;
            CareerManager.openDialogById(3, 0);
            phase = 20;
        } else
            changePhase(3);
    }

    static Card card(int c)
    {
        // Example: code 27 is suit 2 (hearts), rank 1 (a three).
        return new Card(c / 13, c % 13);
    }

    static void rigCards(Fighter p, byte[] cards)
    {
        // Script bytes are suit/rank pairs; copying stops at whichever runs out first, the pairs
        // or the hand's cards.
        for (int i = 0; 2 * i + 1 < cards.length && i < p.profile.cardCount; i++)
            p.profile.setCard(i, new Card(cards[2 * i], cards[2 * i + 1]));
    }

    static void post(int s, int amount, int label)
    {
        Fighter p = players[s];
        // What was actually taken is added to the pot, not the requested amount.
        int taken = p.payIn(amount);
        bank.setAmount(bank.chips + taken);
        totalSpent += taken;
        p.showMessageChars(GameController.textBundle.get(label), -1, 2);
    }

    static void countAllIn()
    {
        // Rebuilds the count; allIn flags are only set here and are cleared in beginRound.
        allInPlayers = 0;
        for (int s = 0; s < 6; s++)
            if (players[s].inPlay && players[s].hand.chips == 0)
            {
                allIn[s] = true;
                allInPlayers++;
            }
    }

    static void play(Sound s)
    {
        // Sounds are muted while fastForward runs a hand to its end.
        if (!fastForward)
            Sound.startPlayer(s);
    }

    public static void changePhase(int p)
    {
        // Only entering 17 or 19 from another phase records where to return, so moving between 17
        // and 19 keeps the original resumePhase.
        if ((p == 17 || p == 19) && phase != 17 && phase != 19)
            resumePhase = phase;
        phase = p;
    }

    /**
     * One frame of the table. Never waits in fastForward, which CareerManager uses to run the rest
     * of a hand at once.
     */
    public static void tick()
    {
        for (int s = 0; s < 6; s++)
            if (players[s].alive)
                players[s].update();
        long now = System.currentTimeMillis();
        // The loading overlay of setupNewGameMode stays up until the first move is due.
        if (now >= nextTime)
            GameController.overlayShown = false;
        // In the tutorial the table freezes while a hint waits for its continue prompt or a
        // transition runs. Queued hints are shown one per tick, and in phase 8 the remaining
        // groups are shown before finishHand.
        if (tutorialMode && !fastForward)
        {
            if (hintWait || CareerManager.isTransitionPending())
                return;
            if (hintList != null && hintPos < hintList.length)
            {
                nextHint();
                return;
            }
            // once the result is read, the remaining groups follow one another before the game ends
            if (phase == 8 && hintStep < CareerManager.sceneTable[gameMode].length)
            {
                showHintStep();
                return;
            }
        }
        switch (phase)
        {
        case 1:
            changePhase(3);
            break;
        case 3:
            bettingStep(now);
            break;
        // Deals the next street once the delay has passed.
        case 4:
            if (fastForward || now >= nextTime)
            {
                startStreet(betRound + 1);
                changePhase(3);
            }
            break;
        case 5:
            discard();
            break;
        // The human's discard: waits until other code sets highlightIndex to -2, then deals on.
        case 9:
            Hand h = players[0].profile;
            if (h.highlightIndex == -2)
            {
                h.highlightIndex = -1;
                changePhase(4);
            }
            break;
        // The award is immediately followed by the result pause.
        case 7:
            award();
            changePhase(8);
            break;
        case 8:
            // The pause lasts until nextTime set by award; a finished game then moves to phase 2.
            if (!fastForward && (now < nextTime || CareerManager.isTransitionPending()))
                break;
            if (gameOver)
                changePhase(2);
            else
                finishHand();
            break;
        case 17:
        case 19:
            if (hintList == null || hintPos >= hintList.length)
                changePhase(resumePhase);
            break;
        }
    }

    static void bettingStep(long now)
    {
        // A hand with one player left, or the end of the river round (betRound 3), goes to the
        // showdown. The variant's discard round goes to phase 5, and anything else deals the next
        // street.
        if (roundComplete())
        {
            if (liveCount <= 1 || betRound == 3)
                changePhase(7);
            else if (discardRound[gameMode] == betRound)
                changePhase(5);
            else
                changePhase(4);
            nextTime = now + delays[gameSpeed];
            return;
        }
        Fighter p = players[actingSeat];
        // Folded and all-in seats are marked acted so roundComplete does not wait for them.
        if (!p.inPlay || p.hand.chips == 0)
        {
            acted[actingSeat] = true;
            actingSeat = nextSeatInHand(actingSeat, actingSeat);
            return;
        }
        if (actingSeat == 0)
        {
            humanTurn();
            return;
        }
        // Opponents move only once the delay has passed, unless fast-forwarding.
        if (!fastForward && now < nextTime)
            return;
        p.planOutcome();
        p.resolveTurn(actingSeat);
        afterTurn(now);
    }

    static void afterTurn(long now)
    {
        acted[actingSeat] = true;
        turnsSinceDeal++;
        actingSeat = nextSeatInHand(actingSeat, actingSeat);
        nextTime = now + delays[gameSpeed];
    }

    static boolean roundComplete()
    {
        // Complete when every live seat with chips has acted and matched roundSpent. Example:
        // after A bets 100 and B calls, the round stays open until C acts.
        if (liveCount <= 1)
            return true;
        for (int s = 0; s < 6; s++)
        {
            Fighter p = players[s];
            if (p.inPlay && p.hand.chips > 0 && (!acted[s] || p.roundBet < roundSpent))
                return false;
        }
        return true;
    }

    /**
     * The human's turn: the action list (fold, check or call, bet or raise), then the stake
     * chooser for a bet or raise. CareerManager fills pendingChoice and pendingRefresh.
     */
    static void humanTurn()
    {
        // Three stages over several ticks: open the action list, wait for pendingChoice, and for a
        // bet or raise wait for the stake dialog to close.
        Fighter p = players[0];
        if (!awaitingHuman)
        {
            // A non-empty hint group returns here; turnHinted makes the next tick skip the hint
            // and open the action list.
            if (tutorialMode && !turnHinted)
            {
                turnHinted = true;
                if (showHintStep())
                    return;
            }
            p.planOutcome();
            char[][] rows = new char[3][];
            for (int i = 0; i < 3; i++)
                rows[i] = actionLabel(Fighter.planSteps[i]);
            CareerManager.openDialogLines(rows, 1);
            play(Sound.tickSound);
            pendingChoice = -1;
            pendingRefresh = stakeOpen = false;
            awaitingHuman = true;
            // In the tutorial, when nothing is queued, pending groups are queued for the scripted
            // answer: 3 then 0 on the turn round unless planSteps[2] is 6, otherwise group 1.
            if (tutorialMode && CareerManager.pendingInts.size() == 0)
            {
                boolean raise = betRound == 2 && Fighter.planSteps[2] != 6;
                CareerManager.queuePendingGroup(raise ? 3 : 1);
                if (raise)
                    CareerManager.queuePendingGroup(0);
            }
            return;
        }
        // A stake dialog closed without pendingRefresh cancels the bet. pendingChoice is reset and
        // the code waits for a new choice without reopening the action list.
        if (stakeOpen)
        {
            if (dialog != null)
                return;
            stakeOpen = false;
            if (!pendingRefresh)
            {
                pendingChoice = -1;
                return;
            }
            pendingRefresh = false;
            p.mode = Fighter.planSteps[2];
        } else
        {
            if (pendingChoice < 0)
                return;
            int step = Fighter.planSteps[pendingChoice];
            // A bet or raise opens the stake chooser, starting at the smallest allowed stake.
            if (step == 0 || step == 4)
            {
                displayedStake = stakeLimit(true);
                dialog = CareerManager.openDialogText(GameController.textBundle.format(55, new char[][] { formatNumber(displayedStake) }), 2);
                stakeOpen = true;
                return;
            }
            p.mode = (byte) step;
            // A call records the owed amount; check and fold record 0.
            displayedStake = step == 3 ? roundSpent - p.roundBet : 0;
        }
        // Clearing turnHinted lets the human's next turn show its hint group.
        awaitingHuman = turnHinted = false;
        p.resolveTurn(0);
        afterTurn(System.currentTimeMillis());
        if (!p.inPlay)
            CareerManager.openDialogText(GameController.textBundle.get(52), 0);
    }

    static char[] actionLabel(int step)
    {
        Fighter p = players[0];
        switch (step)
        {
        case 3:
            int owed = roundSpent - p.roundBet;
            // When the owed amount would take the whole stack, the label reads all in (text 28)
            // instead of call N.
            if (owed >= p.hand.chips)
                return GameController.textBundle.get(28);
            StringBuffer sb = new StringBuffer();
            TextTable.appendChars(sb, GameController.textBundle.get(26));
            sb.append(' ');
            TextTable.appendChars(sb, formatNumber(owed));
            return TextTable.bufferToChars(sb);
        case 0:
        case 1:
        case 2:
        case 4:
            return GameController.textBundle.get(23 + step);
        }
        return null;
    }

    /**
     * Smallest or largest stake the human may choose: a bet of stepAmount or a raise of owed plus
     * stepAmount, up to the stack (pot limit: what potLimit allows; fixed limit: the smallest).
     */
    static int stakeLimit(boolean min)
    {
        Fighter p = players[0];
        // Example: roundSpent 200, own roundBet 50 and stepAmount 100 give a raise minimum of 250.
        // With 1000 chips the maximum is 1000 in no limit, the pot limit in pot limit, and 250 in
        // fixed limit. With only 180 chips both become 180.
        int low = (Fighter.planSteps[2] == 0 ? 0 : roundSpent - p.roundBet) + stepAmount;
        int high = p.hand.chips;
        if (isLimitedMode() && p.potLimit() < high)
            high = p.potLimit();
        if ((structureFlags & 0x3000) == 0)
            high = low;
        if (low > p.hand.chips)
            low = p.hand.chips;
        if (high < low)
            high = low;
        return min ? low : high;
    }

    /**
     * Up and down change the pending stake by stepAmount, right and left jump to the largest (all
     * in without a limit) and the smallest. Returns the new label, or null when it did not change.
     */
    public static char[] formatStakeLabel(int keys)
    {
        int old = displayedStake;
        if (Device.isKeyPressed(4100))
            displayedStake += stepAmount;
        if (Device.isKeyPressed(8448))
            displayedStake -= stepAmount;
        if (Device.isKeyPressed(32832))
            displayedStake = Integer.MAX_VALUE;
        if (Device.isKeyPressed(16400))
            displayedStake = 0;
        // Clamping turns MAX_VALUE and 0 into the largest and smallest stakes. The null return
        // lets callers skip a redraw when nothing changed.
        displayedStake = Math.max(stakeLimit(true), Math.min(stakeLimit(false), displayedStake));
        if (displayedStake == old)
            return null;
        return GameController.textBundle.format(55, new char[][] { formatNumber(displayedStake) });
    }

    /**
     * The acting seat's move, reported by Fighter's handlers: 0 bet, 1 check, 2 fold, 3 call, 4
     * raise; amount is what went in (666 for check and fold).
     */
    public static void applyEvent(int ev, int amount)
    {
        int s = actingSeat;
        Fighter p = players[s];
        // Text ids 23..27 label the five moves; an all-in switches to 28.
        int label = 23 + ev;
        if (ev == 2)
        {
            p.inPlay = false;
            liveCount--;
        } else if (ev != 1)
        {
            bank.setAmount(bank.chips + amount);
            totalSpent += amount;
            if (p.roundBet > roundSpent)
                roundSpent = p.roundBet;
            // A bet or raise reopens the round: every other seat must act again.
            if (ev != 3)
            {
                betsAndRaises++;
                lastRaiser = s;
                for (int t = 0; t < 6; t++)
                    if (t != s)
                        acted[t] = false;
            }
            if (p.hand.chips == 0)
            {
                label = 28;
                // The flag makes sure each player is counted all in only once.
                if (!allIn[s])
                {
                    allIn[s] = true;
                    allInPlayers++;
                }
            }
        }
        p.showMessageChars(GameController.textBundle.get(label), -1, ev == 2 ? 1 : 2);
        // One move in five gets a speech line, with set 5 for an all-in.
        if (randomInt(5) == 0)
            p.showSpeech(p.pickSpeech(label == 28 ? 5 : ev), 1500);
    }

    public static int nextSeatInHand(int seat, int fallback)
    {
        // Looks clockwise and reaches the seat itself last, so a lone player gets their own seat.
        // fallback is used only when nobody is in play. Example: seats 1 and 4 in play, from 4 the
        // result is 1.
        for (int i = 1; i <= 6; i++)
            if (players[(seat + i) % 6].inPlay)
                return (seat + i) % 6;
        return fallback;
    }

    public static boolean isLimitedMode()
    {
        // True only for pot limit, the 0x1000 flag.
        return (structureFlags & 0x1000) != 0;
    }

    /**
     * New street: board cards, round counters, and each hand rated against the board for the AI.
     */
    static void startStreet(int r)
    {
        betRound = r;
        // Round 1 (the flop) deals three cards; the turn and river deal one each.
        for (int i = r == 1 ? 3 : 1; i > 0; i--)
        {
            Card c = card(deck[deckPos++]);
            // A tutorial rig replaces a card by its board position. The deck card is still used
            // up, so the deal stays in step.
            byte[] rig = tutorialMode ? CareerManager.scriptTable[gameMode][2] : null;
            if (rig != null && 2 * pile.cardCount + 1 < rig.length)
                c = new Card(rig[2 * pile.cardCount], rig[2 * pile.cardCount + 1]);
            c.alt = true;
            pile.addCard(c);
        }
        play(Sound.dealtSound);
        roundSpent = totalSpent = betsAndRaises = turnsSinceDeal = 0;
        lastRaiser = -1;
        // Fixed limit (neither limit flag) doubles the step from the turn on. Example: a 250 big
        // blind gives a 500 step.
        stepAmount = blinds[1] * ((structureFlags & 0x3000) == 0 && r >= 2 ? 2 : 1);
        int canAct = 0;
        for (int s = 0; s < 6; s++)
        {
            players[s].roundBet = players[s].raiseCount = 0;
            acted[s] = false;
            if (players[s].inPlay && players[s].hand.chips > 0)
                canAct++;
        }
        // With at most one player able to act, everyone is marked acted, so the round ends at once
        // and the board runs out.
        if (canAct <= 1)
            for (int s = 0; s < 6; s++)
                acted[s] = true;
        countAllIn();
        rateHands();
        // After the flop, the first live seat after the dealer acts first.
        actingSeat = nextSeatInHand(dealerSeat, 0);
        statusCache = null;
        if (tutorialMode)
            showHintStep();
    }

    static Card[] board()
    {
        Card[] b = new Card[pile.cardCount];
        // A copy of the board, so evaluations do not depend on later board changes.
        pile.cards.copyInto(b);
        return b;
    }

    /**
     * boardScore/B: the board alone, made and with the cards to come; madeScore/potentialScore the same for each
     * hand in play. The made evaluation runs last, so handType and topRank describe it.
     */
    static void rateHands()
    {
        Card[] b = board();
        // Potential counts the cards still to come; the unseen count is 52 minus every card this
        // hand can see.
        int toCome = 5 - b.length;
        pile.evaluate(new Card[0], toCome, 52 - b.length, false);
        boardPotential = Math.max(1, pile.score);
        pile.evaluate(new Card[0], 0, 52 - b.length, false);
        boardScore = Math.max(1, pile.score);
        for (int s = 0; s < 6; s++)
        {
            Fighter p = players[s];
            if (!p.inPlay)
                continue;
            int unseen = 52 - b.length - p.profile.cardCount;
            p.profile.evaluate(b, toCome, unseen, false);
            p.potentialScore = p.profile.score;
            p.profile.evaluate(b, 0, unseen, false);
            p.madeScore = p.profile.score;
        }
    }

    /**
     * Every player in the hand drops one card: the AI its lowest card outside its best hand, the
     * human through the card dialog (phase 9).
     */
    static void discard()
    {
        Card[] b = board();
        // Each opponent drops its lowest-ranked card outside its best hand, keeping the first of
        // equal ranks. If every card plays, it drops card 0.
        for (int s = 1; s < 6; s++)
        {
            Hand h = players[s].profile;
            if (!players[s].inPlay)
                continue;
            h.evaluate(b, 0, 0, false);
            int pick = -1;
            for (int i = 0; i < h.cardCount; i++)
            {
                Card c = h.getCard(i);
                boolean best = false;
                for (int k = 0; k < h.bestCount; k++)
                    best |= h.bestCards[k] == c;
                if (!best && (pick < 0 || c.rank < h.getCard(pick).rank))
                    pick = i;
            }
            h.removeCard(pick < 0 ? 0 : pick);
        }
        Hand h = players[0].profile;
        if (!players[0].inPlay)
        {
            changePhase(4);
            return;
        }
        // One dialog row per own card, text 49 followed by a card name such as "10H".
        char[][] rows = new char[h.cardCount][];
        for (int i = 0; i < rows.length; i++)
        {
            StringBuffer sb = new StringBuffer();
            TextTable.appendChars(sb, GameController.textBundle.get(49));
            sb.append(' ');
            sb.append(h.getCard(i).toString());
            rows[i] = TextTable.bufferToChars(sb);
        }
        CareerManager.openDialogLines(rows, 1);
        // The first card starts highlighted; phase 9 waits for the choice to be confirmed.
        h.getCard(0).highlight = 1;
        h.highlightIndex = 0;
        h.highlightOffset = 0;
        changePhase(9);
        if (tutorialMode && CareerManager.pendingInts.size() == 0)
            CareerManager.queuePendingGroup(0);
    }

    /**
     * Showdown (or the last player left) and the pots: each pot level of the players' total stakes
     * goes to the best hands among those who paid into it; the split variants give half to the
     * best low hand.
     */
    static void award()
    {
        Card[] b = board();
        int[] won = new int[6];
        int inHand = 0;
        // the part of the largest stake that nobody matched goes back to its player, won by nobody
        int top = 0;
        int matched = 0;
        // Example: stakes A 500, B 300, C 300 return 200 to A, who then counts 300. When two
        // players tie for the top stake, nothing is returned.
        for (int s = 1; s < 6; s++)
            if (players[s].handBet > players[top].handBet)
                top = s;
        for (int s = 0; s < 6; s++)
            if (s != top && players[s].handBet > matched)
                matched = players[s].handBet;
        Fighter t = players[top];
        int back = t.handBet - matched;
        t.handBet = matched;
        t.hand.setAmount(t.hand.chips + back);
        t.totalScore += back;
        bank.setAmount(bank.chips - back);
        // With one player left there is no showdown, and that player wins the whole pot.
        reveal = liveCount > 1;
        for (int s = 0; s < 6; s++)
        {
            Hand h = players[s].profile;
            if (!players[s].inPlay)
                continue;
            inHand |= 1 << s;
            if (!reveal)
                won[s] = bank.chips;
            else
            {
                // The low evaluation runs first, so the hand is left evaluated in high mode.
                if (lowSplit[gameMode])
                {
                    h.setLowMode(true);
                    h.evaluate(b, 0, 0, false);
                }
                h.setLowMode(false);
                h.evaluate(b, 0, 0, false);
            }
        }
        int prev = 0;
        int paid = 0;
        int main = 0;
        boolean split = false;
        // Each pass takes the next higher stake among live seats as a level. The layer collects
        // every seat's chips between the previous level and this one, folded seats included, and
        // only live seats that paid the full level can win it. Example: A 100, B 300, C 300,
        // folded D 200 give 400 for A, B, C, then 500 for B and C.
        while (reveal)
        {
            int level = Integer.MAX_VALUE;
            for (int s = 0; s < 6; s++)
                if ((inHand & 1 << s) != 0 && players[s].handBet > prev && players[s].handBet < level)
                    level = players[s].handBet;
            if (level == Integer.MAX_VALUE)
                break;
            int pot = 0;
            int eligible = 0;
            for (int s = 0; s < 6; s++)
            {
                int e = players[s].handBet;
                pot += Math.min(e, level) - Math.min(e, prev);
                if ((inHand & 1 << s) != 0 && e >= level)
                    eligible |= 1 << s;
            }
            int hi = best(eligible, false);
            int lo = lowSplit[gameMode] ? best(eligible, true) : 0;
            if (main == 0)
                main = hi;
            // Split when the high hand ties or a different low hand takes half.
            split |= (hi & hi - 1) != 0 || lo != 0 && lo != hi;
            // A layer without a complete low all goes high; otherwise the high half gets the odd
            // chip. Example: 501 splits 251 high, 250 low.
            if (lo == 0)
                paid += share(pot, hi, won);
            else
                paid += share(pot - pot / 2, hi, won) + share(pot / 2, lo, won);
            prev = level;
        }
        // Whatever no layer paid out, folded stakes above the highest live level, goes to the
        // first layer's winners.
        if (reveal)
            share(bank.chips - paid, main, won);
        int count = 0;
        int winner = 0;
        // winner ends up as the highest-numbered seat that won anything.
        for (int s = 0; s < 6; s++)
            if (won[s] > 0)
            {
                count++;
                winner = s;
            }
        byte[] winners = new byte[count];
        count = 0;
        for (int s = 0; s < 6; s++)
        {
            Fighter p = players[s];
            if (won[s] > 0)
            {
                winners[count++] = (byte) s;
                p.hand.setAmount(p.hand.chips + won[s]);
                p.totalScore += won[s];
                p.setAnimation(7);
                p.showSpeech(p.pickSpeech(7), 2000);
            } else if ((inHand & 1 << s) != 0)
            {
                p.setAnimation(8);
                if (reveal && randomInt(4) == 0)
                    p.showSpeech(p.pickSpeech(8), 2000);
            }
            if (reveal && (inHand & 1 << s) != 0)
            {
                p.profile.markBest();
                p.profile.unmarkAll();
                p.profile.markSelectable();
            }
        }
        if (reveal)
            players[winner].profile.markBest();
        bank.setAmount(0);
        Fighter.updateStreaks(players, winners);
        Fighter me = players[0];
        if (won[0] > 0)
        {
            // Own statistics count wins of any kind, and separately showdown results.
            me.statHandsWon++;
            handsWon++;
            if (won[0] > me.biggestWin)
                me.biggestWin = won[0];
        }
        if (reveal && (inHand & 1) != 0)
        {
            me.statShowdowns++;
            if (won[0] > 0)
                me.statShowdownWins++;
            else
                me.statShowdownLosses++;
            int type = me.profile.handType;
            // statGames counts hand types 0..9, but only types 0..6 have their own counters.
            if (type >= 0 && type <= 9)
            {
                me.statGames++;
                if (type == 0) me.highCardCount++;
                else if (type == 1) me.pairCount++;
                else if (type == 2) me.twoPairCount++;
                else if (type == 3) me.threeKindCount++;
                else if (type == 4) me.straightCount++;
                else if (type == 5) me.flushCount++;
                else if (type == 6) me.fullHouseCount++;
            }
            if (me.profile.bestCount == 5)
                Fighter.recordBestHand(me);
        }
        // The title names the winner and amount, or text 38 for a split.
        char[] title = split ? GameController.textBundle.get(38) : winLine(winner, won[winner]);
        char[] body = GameController.textBundle.get(54);
        // Several winners: a split lists all their names; otherwise the other winners' side-pot
        // lines are listed.
        if (count > 1)
        {
            // a tie or the high and low halves name the winners; side pots won by others add their wins
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < count; i++)
                if (split || winners[i] != winner)
                {
                    if (sb.length() > 0)
                        sb.append(' ');
                    TextTable.appendChars(sb, split ? players[winners[i]].nameChars : winLine(winners[i], won[winners[i]]));
                }
            body = TextTable.bufferToChars(sb);
        }
        if (reveal && count == 1)
            body = handName(players[winner].profile.handType);
        CareerManager.showTitledMessage(won[0] > 0 ? 3 : 0, title, body);
        // The result stays up four delays when the human reached the end of the hand, two
        // otherwise.
        int pause = (players[0].inPlay ? 4 : 2) * delays[gameSpeed];
        CareerManager.setMessageDuration(pause);
        nextTime = System.currentTimeMillis() + pause;
        if (tutorialMode)
            CareerManager.queueWaitMessage();
    }

    static char[] winLine(int s, int amount)
    {
        // Text 36 announces the human's win, text 37 another player's with their name.
        if (s == 0)
            return GameController.textBundle.format(36, new char[][] { formatNumber(amount) });
        return GameController.textBundle.format(37, new char[][] { players[s].nameChars, formatNumber(amount) });
    }

    /**
     * Bit mask of the best hands among the seats in mask; for low only complete low hands count,
     * and 0 means there is none.
     */
    static int best(int mask, boolean low)
    {
        int top = -1;
        int winners = 0;
        // Low mode is set only on the masked seats for the comparison, and all six are put back in
        // high mode afterwards.
        for (int s = 0; s < 6; s++)
            if ((mask & 1 << s) != 0)
                players[s].profile.setLowMode(low);
        for (int s = 0; s < 6; s++)
        {
            Hand h = players[s].profile;
            if ((mask & 1 << s) == 0 || low && !h.isComplete())
                continue;
            // The first counted seat starts the lead; ties are added to the mask.
            int c = top < 0 ? 1 : h.compareTo(players[top].profile);
            if (c > 0)
            {
                top = s;
                winners = 1 << s;
            } else if (c == 0)
                winners |= 1 << s;
        }
        for (int s = 0; s < 6; s++)
            players[s].profile.setLowMode(false);
        // The always-win cheat hands seat 0 every pot it is eligible for.
        if (alwaysWin && (mask & 1) != 0)
            winners = 1;
        return winners;
    }

    static int share(int pot, int winners, int[] won)
    {
        int n = 0;
        for (int s = 0; s < 6; s++)
            if ((winners & 1 << s) != 0)
                n++;
        if (n == 0)
            return 0;
        boolean first = true;
        for (int s = 0; s < 6; s++)
            if ((winners & 1 << s) != 0)
            {
                // The remainder goes to the lowest-numbered winner. Example: 101 between two gives
                // 51 and 50. The return value lets award total what it has paid.
                won[s] += pot / n + (first ? pot % n : 0);
                first = false;
            }
        return pot;
    }

    /**
     * After the pause that shows the result: busted opponents leave (a tournament seats the next
     * entrant), the game may end, blinds may rise, the table is saved and the next hand dealt.
     */
    static void finishHand()
    {
        if (allInCheatHands > 0)
            allInCheatHands--;
        handCounter++;
        levelCounter++;
        int opponents = 0;
        for (int s = 1; s < 6; s++)
        {
            Fighter p = players[s];
            // A busted opponent is announced and released; in a tournament a waiting entrant takes
            // the seat with a fresh stack.
            if (p.alive && p.hand.chips == 0)
            {
                CareerManager.showTitledMessage(2, GameController.textBundle.format(39, new char[][] { p.nameChars }), null);
                CareerManager.setMessageDuration(2500);
                p.release();
                if (gameKind == 1 && entrantsLeft > 0)
                {
                    entrantsLeft--;
                    p = new Fighter(1, -1, seatScreenX(s), seatScreenY(s), true);
                    p.chooseUnit();
                    p.hand.setAmount(startingStack);
                    players[s] = p;
                }
            }
            if (p.alive)
                opponents++;
        }
        boolean out = player.hand.chips == 0;
        // The game ends when the human is out, no opponent is left, after the single tutorial
        // hand, or when a quick game or match reaches roundLimit. A tie with the chip leader still
        // counts as a win.
        if (out || opponents == 0 || tutorialMode || (gameKind == 0 || gameKind == 3) && handCounter >= roundLimit)
        {
            boolean won = !out;
            for (int s = 1; s < 6; s++)
                won &= players[s].hand.chips <= player.hand.chips;
            endGame(won, out);
            return;
        }
        // Example: 0x200F gives 15 hands per level, 7 at fast speed.
        int perLevel = structureFlags & 0xFFF;
        if (blindLevel == 1)
            perLevel >>= 1;
        // Only tournaments with rising blinds and careers raise them, doubling both.
        if ((gameKind == 1 && blindsIncrease || gameKind == 2) && perLevel > 0 && levelCounter >= perLevel)
        {
            levelCounter = 0;
            blinds[0] <<= 1;
            blinds[1] <<= 1;
            CareerManager.showTitledMessage(1, GameController.textBundle.format(43, new char[][] { formatBlinds(blinds[0], blinds[1]) }), null);
            CareerManager.setMessageDuration(2500);
        }
        // Warns one hand before the last of a quick game or match.
        if ((gameKind == 0 || gameKind == 3) && handCounter == roundLimit - 1)
        {
            CareerManager.showTitledMessage(1, GameController.textBundle.get(45), null);
            CareerManager.setMessageDuration(2500);
        }
        // Quick matches are never saved.
        if (gameKind != 3)
            CareerManager.saveGameState();
        beginRound(false, false);
    }

    static void endGame(boolean won, boolean out)
    {
        roundWon = won && !tutorialMode;
        gameOver = true;
        if (won && gameKind == 1)
            player.statTournamentWins++;
        if (gameKind == 2)
        {
            // handCounter is at least 1 here, since finishHand raised it before calling; the
            // result is the percentage of hands won.
            CareerManager.winCount = handsWon * 100 / handCounter;
            // Rank points are capped at 127.
            CareerManager.rankPoints = Math.min(127, CareerManager.rankPoints + handsWon);
            for (int q = 0; won && q < 2; q++)
                if (CareerManager.sideQuestStatus[q] == 1)
                    CareerManager.sideQuestStatus[q] = 2;
        }
        Fighter.saveStats(player);
        // A finished game's save is removed.
        if (gameKind != 3)
            CareerManager.deleteSave(false);
        CareerManager.showTitledMessage(won ? 3 : 4, GameController.textBundle.get(won ? 41 : 42), out ? GameController.textBundle.get(40) : null);
        CareerManager.queueWaitMessage();
    }

    // ---- tutorial

    /**
     * Shows the next group of the variant's hint list (one per turn and street; after the result
     * all the rest).
     */
    static boolean showHintStep()
    {
        short[][] steps = CareerManager.sceneTable[gameMode];
        // A missing or empty group returns false, so the caller goes on without a hint; an empty
        // group still uses up a step.
        if (hintStep >= steps.length)
            return false;
        hintList = steps[hintStep++];
        hintPos = 0;
        return hintList.length > 0;
    }

    /**
     * Puts up the next hint text with the continue prompt; an id with bit 0x1000 is a question
     * whose next entry is the topic (7..12) a yes opens.
     */
    static void nextHint()
    {
        // The low 12 bits are the text id. A question uses the next entry as its topic; any other
        // hint waits until continueBetAnimation clears hintWait.
        int id = hintList[hintPos++];
        CareerManager.queueMessage(hintText.get(id & 0xFFF), null, -1L);
        if ((id & 0x1000) != 0)
            CareerManager.setPendingResult(2, 0, 0, hintList[hintPos++]);
        else
        {
            CareerManager.queueWaitMessage();
            hintWait = true;
        }
    }

    public static void continueBetAnimation()
    {
        hintWait = false;
    }

    /**
     * answer 0 shows the hints of the chosen topic (savedTrackChoice), -1 skips them; the variant's
     * next group follows either way, as the question takes no turn of its own.
     */
    public static void startHintCycle(int answer, int x)
    {
        hintWait = false;
        // The new list is the chosen topic's groups in order, then the variant's next group.
        // Example: topic groups of 2 and 3 hints plus a next group of 1 make 6 entries.
        short[][] groups = answer < 0 ? new short[0][] : CareerManager.sceneTable[savedTrackChoice];
        short[] next = CareerManager.sceneTable[gameMode][hintStep++];
        int n = next.length;
        for (int i = 0; i < groups.length; i++)
            n += groups[i].length;
        hintList = new short[n];
        n = 0;
        for (int i = 0; i < groups.length; i++)
            for (int k = 0; k < groups[i].length; k++)
                hintList[n++] = groups[i][k];
        System.arraycopy(next, 0, hintList, n, next.length);
        hintPos = 0;
    }

    // ---- save and load (between hands)

    public static void saveState(DataOutputStream out)
    {
        // Field order must match loadState exactly. A failure sets errorCode 5 instead of
        // throwing.
        try
        {
            out.writeByte(gameMode);
            out.writeInt(blinds[0]);
            out.writeInt(blinds[1]);
            out.writeByte(blindLevel);
            out.writeInt(levelCounter);
            out.writeInt(handCounter);
            out.writeInt(roundLimit);
            out.writeInt(structureFlags);
            out.writeBoolean(blindsIncrease);
            out.writeByte(dealerSeat);
            out.writeInt(entrantsLeft);
            out.writeInt(startingStack);
            out.writeInt(totalChips);
            out.writeInt(handsWon);
            for (int s = 0; s < 6; s++)
                players[s].writeState(out);
        } catch (Exception e)
        {
            Device.errorCode = 5;
        }
    }

    public static boolean loadState(DataInputStream in)
    {
        try
        {
            // tableSlots is derived from the loaded variant rather than stored.
            gameMode = in.readByte();
            tableSlots = modeValues[gameMode];
            blinds[0] = in.readInt();
            blinds[1] = in.readInt();
            blindLevel = in.readByte();
            levelCounter = in.readInt();
            handCounter = in.readInt();
            roundLimit = in.readInt();
            structureFlags = in.readInt();
            blindsIncrease = in.readBoolean();
            dealerSeat = in.readByte();
            entrantsLeft = in.readInt();
            startingStack = in.readInt();
            totalChips = in.readInt();
            handsWon = in.readInt();
            // Seat 0 keeps the existing human Fighter; opponents are rebuilt from the stream.
            player.readState(in);
            for (int s = 1; s < 6; s++)
            {
                players[s] = new Fighter();
                players[s].readState(in);
            }
            return true;
        } catch (Exception e)
        {
            // A failure sets errorCode 6 and reports false.
            Device.errorCode = 6;
            return false;
        }
    }

    // ---- texts and numbers

    public static char[] formatNumber(long n)
    {
        String d = Long.toString(n < 0 ? -n : n);
        StringBuffer sb = new StringBuffer();
        if (n < 0)
            sb.append('-');
        for (int i = 0; i < d.length(); i++)
        {
            // A comma goes before each group of three digits from the right. Example: -1234567
            // becomes "-1,234,567".
            if (i > 0 && (d.length() - i) % 3 == 0)
                sb.append(',');
            sb.append(d.charAt(i));
        }
        return TextTable.bufferToChars(sb);
    }

    /**
     * Index 1..41 without the multiples of 10: digit times a power of ten times 100, so 1 is 100,
     * 11 is 1,000, 21 is 10,000 and 41 is 1,000,000.
     */
    public static int stackValue(int idx)
    {
        // Example: 23 is 3 * 100 * 10 * 10 = 30000.
        int v = idx % 10 * 100;
        for (int i = idx / 10; i > 0; i--)
            v *= 10;
        return v;
    }

    public static int stackIndex(int value)
    {
        // Smallest index whose value is at least value. Example: 2500 gives 13 (3,000), and
        // anything above 900,000 gives 41.
        for (int i = 1; i < 41; i++)
            if (i % 10 != 0 && stackValue(i) >= value)
                return i;
        return 41;
    }

    public static char[] formatStack(int idx)
    {
        return formatNumber(stackValue(idx));
    }

    public static void decodeBlinds(int idx, int[] out)
    {
        // Example: index 5 gives 250/125.
        out[1] = bigBlinds[idx];
        out[0] = out[1] >> 1;
    }

    public static char[] formatBlinds(int small, int big)
    {
        StringBuffer sb = new StringBuffer();
        TextTable.appendChars(sb, formatNumber(small));
        sb.append('/');
        TextTable.appendChars(sb, formatNumber(big));
        return TextTable.bufferToChars(sb);
    }

    public static char[] handName(int type)
    {
        // The label table runs from the strongest type down, so type 9 reads entry 0.
        return GameController.textBundle.get(GameController.handRankingLabelIds[9 - type]);
    }

    /**
     * The idle status line: the human's hand with hints on, else the hand counter of a quick game
     * and the blinds.
     */
    public static char[] statusText()
    {
        Fighter me = players[0];
        // Built once and reused until statusCache is cleared.
        if (statusCache == null)
        {
            StringBuffer sb = new StringBuffer();
            if (hintsEnabled && me.inPlay && betRound > 0 && me.profile.handType >= 0)
                TextTable.appendChars(sb, handName(me.profile.handType));
            else
            {
                if (gameKind == 0 || gameKind == 3)
                {
                    TextTable.appendChars(sb, GameController.textBundle.format(51, new char[][] { TextTable.intToChars(handCounter + 1), TextTable.intToChars(roundLimit) }));
                    sb.append("  ");
                }
                TextTable.appendChars(sb, GameController.textBundle.format(44, new char[][] { formatBlinds(blinds[0], blinds[1]) }));
            }
            statusCache = TextTable.bufferToChars(sb);
        }
        return statusCache;
    }

    // ---- painting

    public static void drawText(Graphics g, char[] t, int x, int y, int color, int style, int anchor)
    {
        if (t == null)
            return;
        BitmapFont f = GameController.textRenderer;
        // Any colour other than -1 selects style 1. The style is reset to 0 afterwards so later
        // text uses the default.
        f.setStyle(color != -1 ? 1 : style);
        f.drawText(g, t, x, y, anchor);
        f.setStyle(0);
    }

    public static void drawNumber(Graphics g, int n, int x, int y, int color, int style, int anchor)
    {
        drawText(g, formatNumber(n), x, y, color, style, anchor);
    }

    /**
     * Background, board, pot and the human's cards.
     */
    public static void paintTable(Graphics g)
    {
        int w = Device.width;
        int h = Device.height;
        g.setClip(0, 0, w, h);
        g.setColor(0x0B4F2A);
        g.fillRect(0, 0, w, h);
        scenery.drawFrame(g, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The board's y is scaled from 110 on the 320 layout.
        int boardY = h * 110 / 320;
        g.drawImage(CareerManager.tableImage, w >> 1, boardY + 20, Graphics.HCENTER | Graphics.VCENTER);
        int step = Card.spacing(true) - 2;
        // The board is centred as overlapping cards: (n - 1) steps plus one full card width.
        pile.draw(g, (w - (pile.cardCount - 1) * step - Card.spacing(false)) >> 1, boardY, true, true);
        int potY = boardY + Card.getHeight() + 2;
        if (bank.chips > 0)
        {
            bank.draw(g, (w >> 1) - 44, potY + 2);
            drawNumber(g, bank.chips, w >> 1, potY, -1, 2, Graphics.TOP | Graphics.HCENTER);
        }
        Hand mine = players[0].profile;
        if (mine.cardCount > 0)
        {
            // The human's cards are centred at full spacing, with the dealer chip to their left
            // when the human deals.
            int x = (w - mine.cardCount * Card.spacing(false)) >> 1;
            int y = h * 210 / 320;
            mine.draw(g, x, y, false, true);
            if (dealerSeat == 0)
                g.drawImage(CareerManager.chipImage, x - 4, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The opponents: body, effects, chips and dealer chip, name and action, cards (face up at the
     * showdown or with the show-hands cheat), speech; then the human's speech.
     */
    public static void paintPlayers(Graphics g)
    {
        for (int s = 1; s < 6; s++)
        {
            Fighter p = players[s];
            if (!p.alive)
                continue;
            p.drawBody(g, s, 0);
            p.drawEffects(g, s, 0);
            p.drawHud(g, s, 0);
            p.drawInfo(g, s, 0, s == actingSeat && phase == 3);
            Hand h = p.profile;
            if (p.inPlay && h.cardCount > 0)
            {
                int step = Card.spacing(true) - 2;
                // Opponent cards are centred under the seat, kept at least 2 pixels from the left
                // edge.
                int x = Math.max(2, p.posX - (((h.cardCount - 1) * step + Card.spacing(false)) >> 1));
                int y = p.posY + 100;
                // Face up at the showdown or with the show-hands cheat; otherwise face down, each
                // overlapped except the last.
                if (reveal || showAllHands)
                    h.draw(g, x, y, true, !reveal);
                else
                    for (int i = 0; i < h.cardCount; i++)
                        h.getCard(i).draw(g, x + i * step, y, false, i < h.cardCount - 1);
            }
            if (showAiInfo)
            {
                StringBuffer sb = new StringBuffer();
                // AI debug line: the two categories and the chip text.
                sb.append('A').append(p.categoryA).append(" B").append(p.categoryB).append(' ');
                TextTable.appendChars(sb, p.hand.chipsText);
                drawText(g, TextTable.bufferToChars(sb), p.posX, p.posY + 64 + GameController.textRenderer.getLineSpacing(), -1, 2, Graphics.TOP | Graphics.HCENTER);
            }
            // Speech boxes end at posY: the top seats (posY above the screen) speak from the side seats' height.
            int dy = Math.max(0, seatScreenY(1) - p.posY);
            g.translate(0, dy);
            p.drawSpeech(g, s, 0);
            g.translate(0, -dy);
        }
        players[0].drawSpeech(g, 0, 0);
    }
}
