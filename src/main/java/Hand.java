/*
 * Evaluates a poker hand made from this object's own cards plus extra cards flagged alt. It picks
 * the best five cards, a hand type, top and kicker ranks and a text description, and a score that
 * adds chance-weighted credit for hands still reachable with cards yet to come. evaluate walks the
 * hand types in rising order; countCombos uses matchCounts to see how many wanted cards are held,
 * and assembleBest then gathers the cards of a complete hand. These steps pass data through static
 * scratch fields shared by every instance, so assembleBest must follow the matchCounts call for
 * the same need arrays. Results live in a high set and a low set, and setLowMode points bestCards
 * at one of them before evaluate fills it; the class also marks, draws, compares, saves and loads
 * hands.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hand
{
    /**
     * Hand types that evaluate tries in high mode, weakest first. The order matters because each
     * later complete type overwrites score, handType and bestCards, and baseRank only grows, so
     * the last complete type found is the strongest.
     */
    public static final int[] HI_HAND_TYPES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * In low mode only the high-card search runs, and it chooses the lowest five distinct ranks.
     */
    public static final int[] LO_HAND_TYPES = {0};

    /**
     * Hand type codes, used as indices into handNames and KICKER_START and stored in handType,
     * hiHandType and loHandType.
     */
    private static final int HIGH_A     = 0;
    private static final int PAIR_A     = 1;
    private static final int PAIR_TWO_A = 2;
    private static final int TRIP_A     = 3;
    private static final int STRAIGHT_A = 4;
    private static final int FLUSH_A    = 5;
    private static final int FULL_A     = 6;
    private static final int QUAD_A     = 7;
    private static final int STR_FLUSH_A = 8;
    private static final int ROYAL_A     = 9;

    /**
     * Low-mode result when fewer than five qualifying cards make a hand; it is the last entry of
     * handNames.
     */
    public static final int NO_A        = 10;

    // score weight of a hand that is already complete
    private static final int all_cards_percent = 32;

    /**
     * For each hand type, the index in bestCards of the first card that describe lists after the
     * named ranks. For a pair, the paired cards sit at 0 and 1, so kickers start at 2; a full
     * house uses 5, which leaves no kickers.
     */
    public static final int[] KICKER_START = { 1, 2, 4, 3, 1, 1, 5, 4, 1, 1 };

    /**
     * Score weights for the current evaluation: stepValue is added per rank step inside a hand
     * type and offsetValue between hand types. evaluate sets both from ROUND_STEPS and
     * ROUND_OFFSETS before scoring.
     */
    public static int stepValue   = 0;
    public static int offsetValue = 0;

    /**
     * Indexed by betRound minus one, with bet round 0 sharing entry 0, so betRound must stay
     * within 0..3. Later rounds use larger weights, so scores from different rounds are not on one
     * scale.
     */
    public static short[] ROUND_STEPS = { 5, 9, 13 };
    public static short[] ROUND_OFFSETS = { 300, 302, 305 };

    /**
     * Parallel to sortedCards during assembleBest: matchedFlags marks cards that fill the wanted
     * ranks or suit, and kickerFlags marks the filler cards. evaluate reallocates both to the card
     * total.
     */
    private static boolean[] kickerFlags = null;
    private static boolean[] matchedFlags = null;

    /**
     * Own (not alt) and alt cards taken so far into the current five. matchCounts resets them, and
     * assembleBest keeps adding kickers to the same totals, capping own cards at 2 and alt cards
     * at CardTable.colCounts for the game mode.
     */
    private static int singleCount = 0;
    private static int dupCount = 0;
    /**
     * Copies of each rank and each suit not yet seen among sortedCards: 4 per rank or 13 per suit,
     * minus those held. countCombos draws its odds from them.
     */
    private static byte[] rankLimit = new byte[13];
    private static byte[] suitLimit = new byte[4];
    /**
     * For each of the six need slots (five rank slots, slot 5 for a suit), how many own cards [0]
     * and alt cards [1] matchCounts assigned. assembleBest reads them to pick the actual cards.
     */
    private static byte[][] pairCounts = new byte[6][2];

    /**
     * Cards held by this hand. cardCount must match its size; addCard, removeCard and removeAll
     * keep the two in step, and setCard replaces a card in place.
     */
    public Vector cards;
    public int    cardCount;

    /**
     * Own cards (or only the selected ones) plus the new cards, sorted by descending rank. In low
     * mode only aces and ranks up to 6 are kept.
     */
    public Card[] sortedCards;

    /**
     * Sum over hand types of baseRank times the chance (out of 32) of reaching that hand. A
     * complete hand resets it to its own baseRank times 32 before later partial terms are added.
     */
    public long   score;

    /**
     * Ranks named first and second in the description, -1 when unused. For two pair and full
     * house, kickerRank holds the second rank.
     */
    public byte topRank;
    public byte kickerRank;
    /**
     * Index into cards of the card drawn shifted vertically by highlightOffset; -1 for none.
     */
    public byte   highlightIndex;
    public byte   highlightOffset;

    /**
     * Not a separate array: setLowMode makes it the same array as hiCards or loCards, so
     * assembleBest writes straight into the active result set. It has five slots, with matched
     * cards first and kickers after.
     */
    public Card[] bestCards;
    public byte   bestCount;

    public Card[] hiCards;
    public byte hiCount;

    public Card[] loCards;
    public byte loCount;

    /**
     * -1 before evaluation.
     */
    public byte handType;
    public byte hiHandType;
    public byte loHandType;

    public String description;
    public String hiDescription;
    public String loDescription;

    /**
     * Selects low evaluation, and which result set bestCards, handType and description mirror;
     * change it only through setLowMode.
     */
    public boolean lowMode;

    /**
     * Printable names indexed by hand type, with NO_A last.
     */
    public static final String[] handNames = {
        "HIGH_CARD",
        "PAIR",
        "TWO_PAIR",
        "THREE_KIND",
        "STRAIGHT",
        "FLUSH",
        "FULL_HOUSE",
        "FOUR_KIND",
        "STRAIGHT_FLUSH",
        "ROYAL_FLUSH",
        "NO LOW HAND",
    };

    
    /**
     * cards stays null here, so this form needs cards assigned (as load does) before any card
     * method is used.
     */
    public Hand()
    {
        reset();
    }

    /**
     * Copies the result arrays but shares the cards Vector and the Card objects. The source must
     * have been evaluated so that sortedCards is set. The copy's bestCards is its own array, no
     * longer the same array as its hiCards or loCards, until setLowMode is called.
     */
    public Hand(Hand h)
    {
        cards = h.cards;
        cardCount = h.cardCount;
        sortedCards = new Card[h.sortedCards.length];
        System.arraycopy(h.sortedCards, 0, sortedCards, 0, sortedCards.length);
        score = h.score;
        topRank = h.topRank;
        kickerRank = h.kickerRank;
        highlightIndex = h.highlightIndex;
        highlightOffset = h.highlightOffset;
        bestCards = new Card[h.bestCards.length];
        System.arraycopy(h.bestCards, 0, bestCards, 0, bestCards.length);
        bestCount = h.bestCount;
        hiCards = new Card[h.hiCards.length];
        System.arraycopy(h.hiCards, 0, hiCards, 0, hiCards.length);
        hiCount = h.hiCount;
        loCards = new Card[h.loCards.length];
        System.arraycopy(h.loCards, 0, loCards, 0, loCards.length);
        loCount = h.loCount;
        handType = h.handType;
        hiHandType = h.hiHandType;
        loHandType = h.loHandType;
        description = h.description;
        hiDescription = h.hiDescription;
        loDescription = h.loDescription;
        lowMode = h.lowMode;
    }

    /**
     * numCards only sizes the Vector's initial capacity; the hand starts empty.
     */
    public Hand(int numCards)
    {
        cardCount = 0;
        cards = new Vector(numCards);
        reset();
    }

    /**
     * Takes every card of the array whatever numCards says; numCards is only the initial capacity.
     */
    public Hand(Card[] fiveCards, int numCards)
    {
        cardCount = fiveCards.length;
        cards = new Vector(numCards);
        for (int i = 0; i != cardCount; i++) cards.addElement(fiveCards[i]);
        reset();
    }

    /**
     * Gives fresh empty hi and lo arrays and switches to high mode, which makes bestCards the new
     * hiCards.
     */
    public void reset()
    {
        handType   = -1;
        topRank    = -1;
        kickerRank = -1;
        hiCards = new Card[5];
        loCards = new Card[5];
        highlightIndex = -1;
        setLowMode(false);
    }

    /**
     * Compares by identity: cards among the five best get mark 0, and every other sorted card gets
     * mark 1.
     */
    public void markBest()
    {
        for (int i = 0; i < sortedCards.length; i++) {
            boolean isBest = false;
            for (int b = 0; b < 5; b++)
                if (sortedCards[i] == bestCards[b]) {
                    isBest = true;
                    break;
                }
            if (isBest)
                sortedCards[i].mark = 0;
            else sortedCards[i].mark = 1;
        }
    }

    /**
     * For each non-null best card, mark 0 becomes newState and any other mark becomes 4. Right
     * after markBest every best card carries 0 and so takes newState.
     */
    public void updateStates(int newState)
    {
         for (int c = 0; c < 5; c++)
             if (bestCards[c] != null) {
                 if (bestCards[c].mark != 0) 
                     bestCards[c].mark = 4;
                 else bestCards[c].mark = (byte) newState;
             }
    }

    /**
     * Clears marks on held cards and on both result sets, because best cards may include alt cards
     * that are not in cards.
     */
    public void clearMarks()
    {
        for (int i = 0; i < cardCount; i++)
            ((Card) cards.elementAt(i)).mark = 0;
        for (int i = 0; i < 5; i++)
            if (hiCards[i] != null) hiCards[i].mark = 0;
        for (int i = 0; i < 5; i++)
            if (loCards[i] != null) loCards[i].mark = 0;
    }

    /**
     * In game modes 0, 1, 3, 5 and 6 every held card is selectable; in other modes only the own
     * (not alt) cards among the best cards are.
     */
    public void markSelectable()
    {
        switch (CardTable.gameMode) {
        case 0:
        case 1:
        case 5:
        case 6:
            for (int i = 0; i < cardCount; i++)
                getCard(i).selected = true;
            break;

        case 3:
            for (int i = 0; i < cardCount; i++)
                getCard(i).selected = true;
            break;

        default:
            for (int i = 0; i < bestCount; i++)
                if (!bestCards[i].alt)
                    bestCards[i].selected = true;
            break;
        }
    }

    public void unmarkAll()
    {
        for (int i = 0; i < cardCount; i++) getCard(i).selected = false;
    }

    /**
     * Builds sortedCards, sets the unseen-card limits, then runs each hand type, adding to score
     * and keeping the strongest complete hand. availCards is how many cards are still to come, and
     * visibleCards is the pool they are drawn from. fromSelected limits own cards to the selected
     * ones. At the end the results are copied into the hi or lo fields according to lowMode.
     */
    public void evaluate(Card[] newCards, int availCards, int visibleCards, boolean fromSelected)
    {
        // Rounds 0 and 1 both use the first weights; round 2 uses the second and round 3 the
        // third.
        if (CardTable.betRound == 0) {
            stepValue   = ROUND_STEPS[0];
            offsetValue = ROUND_OFFSETS[0];
        } else {
            stepValue   = ROUND_STEPS[CardTable.betRound - 1];
            offsetValue = ROUND_OFFSETS[CardTable.betRound - 1];
        }

        score = 0;

        int loPenalty = 0;

        int hand_a_cards = cardCount;
        Card[] own = null;
        // With fromSelected, the own part is only the selected cards, in their order in cards.
        if (fromSelected) {
            own = getSelected();
            hand_a_cards = own.length;
        }

        int fullTotal = hand_a_cards + newCards.length;

        matchedFlags = new boolean[fullTotal];
        kickerFlags  = new boolean[fullTotal];
        bestCount = 0;

        // Low filter: ranks 0..6 and aces pass. Aces are set to -1 for the sort so they land last,
        // as the lowest card, and are restored to 12 after it. The Card objects themselves are
        // changed, so the restore step must run.
        if (lowMode) {
            Card[] validCards = new Card[fullTotal];
            int loCount = 0;
            for (int i = 0; i < hand_a_cards; i++) {
                Card c = own != null ? own[i] : (Card) cards.elementAt(i);
                if (c.rank == 12 || c.rank <= 6) {
                    if (c.rank == 12) c.rank = -1;
                    validCards[loCount++] = c;
                }
            }
            for (int i = 0; i < newCards.length; i++) {
                Card c = newCards[i];
                if (c.rank == 12 || c.rank <= 6) {
                    if (c.rank == 12) c.rank = -1;
                    validCards[loCount++] = c;
                }
            }

            // Each dropped card costs 8: with 7 cards and 2 above rank 6, loPenalty is 16.
            // fullTotal then counts only the kept cards.
            loPenalty = (fullTotal - loCount) << 3;
            fullTotal = loCount;
            sortedCards = new Card[loCount];
            for (int i = 0; i < loCount; i++)
                sortedCards[i] = validCards[i];
        } else {
            sortedCards = new Card[fullTotal];
            for (int i = 0; i < hand_a_cards; i++)
                sortedCards[i] = own != null ? own[i] : (Card) cards.elementAt(i);
            for (int i = 0; i < newCards.length; i++)
                sortedCards[i + hand_a_cards] = newCards[i];
        }

        // Bubble sort by descending rank. It swaps only on strict less-than, so equal ranks keep
        // own cards ahead of new cards.
        for (int i = 0; i < sortedCards.length; i++)
            for (int j = 0; j < sortedCards.length - 1; j++)
                if (sortedCards[j].rank < sortedCards[j + 1].rank) {
                    Card s = sortedCards[j];
                    sortedCards[j] = sortedCards[j + 1];
                    sortedCards[j + 1] = s;
                }

        if (lowMode) {
            for (int i = 0; i < sortedCards.length; i++)
                if (sortedCards[i].rank == -1)
                    sortedCards[i].rank = 12;
        }

        final int needCards = (fullTotal > 5) ? 5 : fullTotal;

        // The first tally counts ranks of own (first array) and alt (second array) cards, and
        // rankLimit is the copies still unseen. Holding one king and seeing one alt king leaves 2.
        int[] rankCounts = new int[13];
        int[] dupRankCounts = new int[13];
        tallyCards(rankCounts, dupRankCounts, false, false, -1);

        for (int i = 0; i < 13; i++)
            rankLimit[i] = (byte) (4 - rankCounts[i] - dupRankCounts[i]);

        // The second tally zeroes the first four entries and counts suits; entries 4..12 still
        // hold rank counts but only 0..3 are read.
        tallyCards(rankCounts, dupRankCounts, true, true, -1);

        for (int i = 0; i < 4; i++)
            suitLimit[i] = (byte) (13 - rankCounts[i] - dupRankCounts[i]);

        int topMatch = -1;
        long baseRank = 0;

        byte[] needCounts = new byte[6];
        byte[] needRanks  = new byte[6];

        // Number of ordered draws of availCards cards from visibleCards: with 47 and 2 it is 47*46
        // = 2162, and with availCards 0 it is 1. countCombos divides by it.
        int pickCount = visibleCards;
        int totalCombos = 1;
        for (int i = 0; i != availCards; i++) {
            totalCombos *= pickCount;
            pickCount--;
        }

        // The straight flush pass runs only if some straight and some flush had a nonzero chance
        // in their own passes.
        boolean flushCandidate = false;
        boolean straightCandidate = false;
        boolean done = false;
        int startRank = 12;

        int[] handRanks = lowMode ? LO_HAND_TYPES : HI_HAND_TYPES;

        // Low mode starts as no hand; only a complete five-card low changes that.
        if (lowMode) handType = NO_A;

        for (int i = 0; i < handRanks.length; i++) {
            int h = handRanks[i];

            // current and last hold the ranks being tried. needCounts and needRanks describe the
            // wanted cards, slots 0..4 for ranks and slot 5 for a suit, and are cleared for each
            // hand type.
            byte current = 0;
            byte last = 0;
            for (int j = 0; j != 6; j++) {
                needRanks[j] = 0;
                needCounts[j] = 0;
            }

            int r, s;
            if (h == HIGH_A) {
                if (lowMode) {
                    // Distinct ranks in low order: sortedCards is read from the end, so an ace
                    // (sorted last) comes first, then rising ranks. rankMap drops duplicates.
                    int rankMap[] = new int[startRank + 1];
                    int validKickers[] = new int[sortedCards.length];
                    int vkCount = 0;
                    for (r = sortedCards.length - 1; r >= 0; r--) {
                        byte c = sortedCards[r].rank;
                        if (rankMap[c] == 0) {
                            rankMap[c]++;
                            validKickers[vkCount++] = c;
                        }
                    }

                    int firstLo = 0;
                    byte selectedKickers[] = new byte[5];
                    int localMatch = 5;
                    // try every combination of five distinct ranks
                    pickMatch:
                    {
                        // Each mask with exactly five bits picks five distinct ranks, with bit j
                        // standing for the j-th lowest. Masks rise numerically, so the first one
                        // whose ranks are all held has the lowest highest card, then the lowest
                        // next card, which is the best low. Starting at 31 skips masks with fewer
                        // than five bits; with fewer than five distinct ranks no mask is tried and
                        // localMatch stays 5.
                        for (int k = 31; k < 1 << vkCount; k++) {
                            int kickers = 0;
                            for (int j = 0; j < vkCount; j++) 
                                if ((k & (1 << j)) != 0)
                                    kickers++;
                            if (kickers == 5) {
                                kickers = 0;
                                for (int j = 0; j < vkCount; j++) 
                                    if ((k & (1 << j)) != 0) {
                                        selectedKickers[kickers] = (byte) validKickers[j];
                                        needCounts[firstLo + kickers] = 1;
                                        needRanks[firstLo + kickers] = selectedKickers[kickers];
                                        kickers++;
                                    }
                                // A zero count means all five ranks can be filled within the own
                                // and alt limits.
                                localMatch = matchCounts(needCounts, needRanks, new byte[6], false);
                                if (localMatch == 0) break pickMatch;
                            }
                        }
                    }
                    if (localMatch == 0) {
                        assembleBest(needCounts, needRanks);
                        // A lower top card scores higher: a six-high low has top rank 4, so with
                        // step 5 it adds (12-4)*5 = 40, for a score of 1280.
                        baseRank += (12 - selectedKickers[4]) * stepValue;
                        score = baseRank * all_cards_percent;
                        handType = HIGH_A;
                        // needRanks[4] is the highest rank of the chosen five.
                        topRank = needRanks[4];
                        kickerRank = -1;
                    } else {
                        score += baseRank * (all_cards_percent - loPenalty);
                    }
                } else {
                    // The highest rank that can fill one slot within the own and alt limits
                    // becomes the high card. For a king (11) and step 5, baseRank is 60 and the
                    // score is 1920.
                    needCounts[0] = 1;
                    for (current = (byte) startRank; current >= 0; current--) {
                        needRanks[0] = current;
                        if (matchCounts(needCounts, needRanks, new byte[6], false) == 0) break;
                    }

                    assembleBest(needCounts, needRanks);
                
                    baseRank += (lowMode ? 12 - current + 1 : current + 1) * stepValue;
                    score = baseRank * all_cards_percent;
                    handType = HIGH_A;
                    topRank = current;
                    kickerRank = -1;
                }
            }
            else if (h == PAIR_A) {
                // Ranks rise, so a later complete pair overwrites an earlier one and the highest
                // held pair remains. An incomplete pair adds baseRank times its chance out of 32.
                needCounts[0] = 2;
                for (current = 0; current <= startRank; current++) {
                    needRanks[0] = current;
                    s = countCombos(needCounts, needRanks, availCards, visibleCards, totalCombos, false);
                    if (s == all_cards_percent) {
                        assembleBest(needCounts, needRanks);
                        handType = PAIR_A;
                        topRank = current;
                        kickerRank = -1;
                        score = baseRank * all_cards_percent;
                    } else score += baseRank * s;
                    baseRank += stepValue;
                }
            } else if (h == PAIR_TWO_A) {
                // Pairs are tried with last below current. baseRank steps once for each last up to
                // and including current, so it keeps rising and a higher top pair always outranks
                // a lower one.
                needCounts[0] = 2;
                needCounts[1] = 2;
                for (current = 0; current <= startRank; current++) {
                    for (last = 0; last <= startRank; last++) {
                        if (last != current) {
                            if (last > current) break;
                            needRanks[0] = current;
                            needRanks[1] = last;
                            s = countCombos(needCounts, needRanks, availCards, visibleCards, totalCombos, false);
                            if (s == all_cards_percent) {
                                assembleBest(needCounts, needRanks);
                                handType = PAIR_TWO_A;
                                topRank = current;
                                kickerRank = last;
                                score = baseRank * all_cards_percent;
                            } else score += baseRank * s;
                        }
                        baseRank += stepValue;
                    }
                }
            } else if (h == TRIP_A) {
                needCounts[0] = 3;
                for (current = 0; current <= startRank; current++) {
                    needRanks[0] = current;
                    s = countCombos(needCounts, needRanks, availCards, visibleCards, totalCombos, false);
                    if (s == all_cards_percent) {
                        assembleBest(needCounts, needRanks);
                        handType = TRIP_A;
                        topRank = current;
                        kickerRank = -1;
                        score = baseRank * all_cards_percent;
                    } else score += baseRank * s;
                    baseRank += stepValue;
                }
            } else if (h == STRAIGHT_A && !lowMode) {
                // Five single ranks ending at current. current 3 is the wheel, where slot 0 would
                // be -1 and is set to the ace (12).
                for (r = 0; r < 5; r++) needCounts[r] = 1;
                for (current = 3; current <= startRank; current++) {
                    byte v = current;
                    for (int j = 4; j >= 0; j--) needRanks[j] = v--;
                    // ace-low straight
                    if (current == 3) {
                        needRanks[0] = 12;
                    }
                    s = countCombos(needCounts, needRanks, availCards, visibleCards, totalCombos, false);
                    if (s == all_cards_percent) {
                        assembleBest(needCounts, needRanks);
                        handType = STRAIGHT_A;
                        topRank = current;
                        kickerRank = -1;
                        // Best cards follow the descending sort, so a wheel has the ace first; it
                        // is moved to the end to read 5,4,3,2,A.
                        if (bestCards[0].rank == 12 && bestCards[4].rank == 0) {
                            Card tmp = bestCards[0];
                            for (int j = 1; j < 5; j++)
                                bestCards[j - 1] = bestCards[j];
                            bestCards[4] = tmp;
                        }
                        score = baseRank * all_cards_percent;
                        // done turns off the regular flag that evaluate later passes to describe.
                        done = true;
                    } else score += baseRank * s;
                    if (s > 0) straightCandidate = true;
                    baseRank += stepValue;
                }
            } else if (h == FLUSH_A && !lowMode) {
                // Slot 5 asks for five cards of suit current. baseRank does not step per suit, so
                // all four suits share one weight, which is why the per-type stepValue correction
                // skips flushes.
                needCounts[5] = 5;
                for (current = 0; current < 4; current++) {
                    needRanks[5] = current;
                    s = countCombos(needCounts, needRanks, availCards, visibleCards, totalCombos, false);
                    if (s == all_cards_percent) {
                        assembleBest(needCounts, needRanks);
                        handType = FLUSH_A;
                        // The first best card is the highest of the suit, since matched cards
                        // follow the descending sort.
                        topRank = bestCards[0].rank;
                        kickerRank = -1;
                        score = baseRank * all_cards_percent;
                        done = true;
                    } else score += baseRank * s;
                    if (s > 0) flushCandidate = true;
                }
            } else if (h == FULL_A) {
                // Every ordered pair of distinct ranks is tried, trips rank first. baseRank steps
                // 13 times per trips rank, counting the skipped equal pair.
                needCounts[0] = 3;
                needCounts[1] = 2;
                for (current = 0; current <= startRank; current++) {
                    for (last = 0; last <= startRank; last++) {
                        if (last != current) {
                            needRanks[0] = current;
                            needRanks[1] = last;
                            s = countCombos(needCounts, needRanks, availCards, visibleCards, totalCombos, false);
                            if (s == all_cards_percent) {
                                assembleBest(needCounts, needRanks);
                                handType = FULL_A;
                                topRank = current;
                                kickerRank = last;
                                score = baseRank * all_cards_percent;
                            } else score += baseRank * s;
                        }
                        baseRank += stepValue;
                    }
                }
            } else if (h == QUAD_A) {
                needCounts[0] = 4;
                for (current = 0; current <= startRank; current++) {
                    needRanks[0] = current;
                    s = countCombos(needCounts, needRanks, availCards, visibleCards, totalCombos, false);
                    if (s == all_cards_percent) {
                        assembleBest(needCounts, needRanks);
                        handType = QUAD_A;
                        topRank = current;
                        kickerRank = -1;
                        score = baseRank * all_cards_percent;
                    } else score += baseRank * s;
                    baseRank += stepValue;
                }
            } else if (h == STR_FLUSH_A && flushCandidate && straightCandidate) {
                // Same rank runs as for straights, tried in each suit. forSuit makes matchCounts
                // count only cards of suit needRanks[5], and makes each missing rank worth one
                // unseen card.
                for (r = 0; r < 5; r++) needCounts[r] = 1;
                for (current = 3; current <= startRank; current++) {
                    byte v = current;
                    for (int j = 4; j >= 0; j--) needRanks[j] = v--;
                    if (current == 3)
                        needRanks[0] = 12;
                    for (byte u = 0; u != 4; u++) {
                        needRanks[5] = u;
                        s = countCombos(needCounts, needRanks, availCards, visibleCards, totalCombos, true);
                        if (s == all_cards_percent) {
                            assembleBest(needCounts, needRanks);
                            if (bestCards[0].rank == 12 && bestCards[4].rank == 0) {
                                Card tmp = bestCards[0];
                                for (int j = 1; j < 5; j++)
                                    bestCards[j - 1] = bestCards[j];
                                bestCards[4] = tmp;
                            }
                            handType = STR_FLUSH_A;
                            topRank = current;
                            kickerRank = -1;
                            // An ace-high straight flush is reported as a royal flush.
                            if (topRank == 12)
                                handType = ROYAL_A;
                            score = baseRank * all_cards_percent;
                            done = true;
                        } else score += baseRank * s;
                    }
                    baseRank += stepValue;
                }
            }
            // Moves into the next hand type's range. The loops above add stepValue once past their
            // last rank, so it is taken back for every type except high card, which adds its own
            // once, and flush, which never steps. A skipped type still gets the offset and the
            // subtraction.
            baseRank += offsetValue;
            if (h > 0 && h != FLUSH_A) baseRank -= stepValue;
        }

        // A description needs five best cards and a set top rank. regular is false for high card
        // and whenever a straight, flush or straight flush was completed in this evaluation;
        // KICKER_START picks where listed kickers begin.
        if (fullTotal >= 5 && bestCount == 5 && topRank >= 0) {
            boolean regular = done || handType == HIGH_A ? false : true;
            description = describe(KICKER_START[handType], topRank, kickerRank, regular);
        }

        // A low with fewer than five qualifying cards is no hand and scores 0.
        if (lowMode && bestCount < 5) {
            description = "";
            handType = NO_A;
            score = 0;
        }
        // bestCards is already the hi or lo array, so only the count, type and description need
        // copying.
        if (lowMode) {
            loCount = bestCount;
            loHandType = handType;
            loDescription = description;
        } else {
            hiCount = bestCount;
            hiHandType = handType;
            hiDescription = description;
        }
    }

    /**
     * Gives the label of the first rank, then the second if set, then labels of bestCards from j
     * on, joined by commas. The fourth argument is passed on to Card.label only for the named
     * ranks. A pair of kings with j = 2 lists the kings, then the three kickers.
     */
    public String describe(int j, int r, int r2, boolean skipKickers)
    {
        StringBuffer desc = new StringBuffer(Card.label(r, true, skipKickers));
        if (r2 >= 0) {
            desc.append(",");
            desc.append(Card.label(r2, true, skipKickers));
        }
        if (bestCards.length > 2) {
            for (int i = j; i < bestCards.length; i++) {
                desc.append(",");
                desc.append(Card.label(bestCards[i].rank, false, false));
            }
        }
        return desc.toString();
    }

    /**
     * Uses the pairCounts, singleCount and dupCount left by the last matchCounts call. It must
     * therefore run right after matchCounts on these same arrays, as evaluate does when a hand is
     * complete.
     */
    public void assembleBest(byte[] needCounts, byte[] needRanks)
    {
        for (int i = 0; i < matchedFlags.length; i++) {
            matchedFlags[i] = false;
            kickerFlags[i] = false;
        }

        // take the matched own and alternate cards for each rank/suit slot
        for (int v = 0; v <= 5; v++) {
            byte need = needCounts[v];
            byte rank = needRanks[v];
            byte maxPlayer = pairCounts[v][0];
            byte maxBoard = pairCounts[v][1];
            int numPlayer = 0;
            int numBoard = 0;
            
            for (int c = 0; c < sortedCards.length; c++) {
                Card card = sortedCards[c];
                // Slots 0..4 match on rank and slot 5 on suit. Own cards fill up to
                // pairCounts[v][0] and alt cards up to [1], highest first.
                if ((v < 5 ? card.rank : card.suit) == rank) {
                    if (numPlayer < maxPlayer && !card.alt) {
                        matchedFlags[c] = true;
                        numPlayer++;
                    } else if (numBoard < maxBoard && card.alt) {
                        matchedFlags[c] = true;
                        numBoard++;
                    }
                }
            }
        }

        // fill out with highest cards
        for (int i = 0; singleCount + dupCount < 5 && i < sortedCards.length; i++) {
            // singleCount and dupCount already include the matched cards, so the loop stops at
            // five in total and keeps the same limits: at most 2 own cards and CardTable.colCounts
            // alt cards.
            if (!matchedFlags[i]) {
                if (!sortedCards[i].alt) {
                    if (singleCount < 2) {
                        kickerFlags[i] = true;
                        singleCount++;
                    }
                } else {
                    if (dupCount < CardTable.colCounts[CardTable.gameMode]) {
                        kickerFlags[i] = true;
                        dupCount++;
                    }
                }
            }
        }
        
        // Matched cards come first and kickers after, each in sorted order; describe and compareTo
        // depend on that order.
        int cards = 0;
        for (int i = 0; i < matchedFlags.length; i++)
            if (matchedFlags[i]) 
                bestCards[cards++] = sortedCards[i];
        for (int i = 0; i < kickerFlags.length; i++)
            if (kickerFlags[i])
                bestCards[cards++] = sortedCards[i];

        bestCount = (byte) cards;
    }
       
    /**
     * Counts cards into c1 (own) and c2 (alt) by rank, or by suit when doingSuits. forDraw zeroes
     * the first 4 or 13 entries first. With matchSuit 0 or above, only cards whose suit equals it
     * are counted (or, for suit counts, whose rank equals it).
     */
    private void tallyCards(int[] c1, int[] c2, boolean doingSuits, boolean forDraw, int matchSuit)
    {
        int limit = doingSuits ? 4 : 13;
        if (forDraw) {
            for (int i = 0; i < limit; i++) {
                c2[i] = 0;
                c1[i] = 0;
            }
        }
        for (int i = 0; i < sortedCards.length; i++) {
            byte k = doingSuits ? sortedCards[i].suit : sortedCards[i].rank;
            if (matchSuit < 0) {
                if (sortedCards[i].alt) c2[k]++;
                else c1[k]++;
            } else {
                byte s = doingSuits ? sortedCards[i].rank : sortedCards[i].suit;
                if (matchSuit == s) {
                    if (sortedCards[i].alt) c2[k]++;
                    else c1[k]++;
                }
            }
        }
    }

    /**
     * Returns how many wanted cards the held cards cannot supply. It writes per-slot shortfalls
     * into reducedCounts and per-slot own and alt use into pairCounts. doingSuit limits counts to
     * cards of suit needRanks[5] and skips slot 5.
     */
    private int matchCounts(byte[] needCounts, byte[] needRanks, byte[] reducedCounts, boolean doingSuit)
    {
        int total = 0;
        singleCount = 0;
        dupCount = 0;
        // Limits on how many alt and own cards the five may use.
        final byte dupAllowed = CardTable.colCounts[CardTable.gameMode];
        final byte singleAllowed = 2;
        int trailer = 0;
        int[] p = new int[13];
        int[] p2 = new int[13];
        if (!doingSuit)
            tallyCards(p, p2, false, false, -1);
        else tallyCards(p, p2, false, true, needRanks[5]);

        // Rank slots are handled in this order: alt-only, own-only, both, neither. The shared own
        // and alt allowances go first to slots that only one kind can fill, and slots that could
        // use either take what is left.
        int[] matchIds = new int[5];
        int matchCounts = 0;

        // ranks held only as alternate cards
        for (int j = 0; j < 5; j++) {
            byte r = needRanks[j];
            if (p2[r] >= 1 && p[r] == 0) 
                matchIds[matchCounts++] = j;
        }

        // ranks held only as own cards
        for (int j = 0; j < 5; j++) {
            byte r = needRanks[j];
            if (p2[r] == 0 && p[r] >= 1)
                matchIds[matchCounts++] = j;
        }
        
        // ranks held as both
        for (int j = 0; j < 5; j++) {
            byte r = needRanks[j];
            if (p2[r] >= 1 && p[r] >= 1)
                matchIds[matchCounts++] = j;
        }

        // ranks not held at all
        for (int j = 0; j < 5; j++) {
            byte r = needRanks[j];
            if (p2[r] == 0 && p[r] == 0)
                matchIds[matchCounts++] = j;
        }

        // Slot 5, the suit, comes last because it overwrites p and p2 with suit counts once the
        // rank tallies are no longer needed.
        for (int w = 0; w <= 5; w++) {
            int i;
            if (w < 5)
                i = matchIds[w];
            else i = w;
            int need = needCounts[i];
            byte v = needRanks[i];
            pairCounts[i][0] = pairCounts[i][1] = 0;
            int np = 0;
            int gl = 0;
            if (need > 0) {
                if (i == 5) {
                    if (doingSuit) continue;
                    tallyCards(p, p2, true, true, -1);
                }
                if ((p[v] + p2[v]) > 0) {                
                    // Within a slot, alt cards are used before own cards. For a king pair with one
                    // own and one alt king and room for both, the alt king is taken first, then
                    // the own one, leaving need 0.
                    while (need > 0 && p2[v] > 0 && dupCount < dupAllowed) {
                        p2[v]--;
                        gl++;
                        dupCount++;
                        need--;
                    }
                    while (need > 0 && p[v] > 0 && singleCount < singleAllowed) {
                        p[v]--;
                        np++;
                        singleCount++;
                        need--;
                    }
                    pairCounts[i][0] = (byte) np;
                    pairCounts[i][1] = (byte) gl;
                }
                if (need < 0) need = 0;
                total += need;
            }
            // Slots that want nothing still get shortfall 0 and zero pairCounts.
            reducedCounts[i] = (byte) need;
        }
        return total;
    }
    
    /**
     * Chance, scaled to 32, that the wanted cards arrive among availCards future cards drawn from
     * visibleCards. It is the ways to place the missing cards, times the ways to draw them from
     * unseen copies, times the ways to fill the rest, divided by maxCombo. With one king needed, 3
     * unseen, and 2 cards to come from 47: 2*3*44*32/2162 = 3.
     */
    private int countCombos(byte[] needCounts, byte[] needRanks,
                            int availCards, int visibleCards, long maxCombo, boolean forSuit)
    {
        byte[] reducedCounts = new byte[6];
        int howManyStill = matchCounts(needCounts, needRanks, 
                                       reducedCounts, forSuit);
        if (howManyStill == 0) return all_cards_percent;
        // More missing cards than cards still to come makes the hand impossible.
        if (availCards < howManyStill) return 0;
        int handSubsets = combinations(availCards, howManyStill);
        long fromRemaining = 1;
        int donotCount = 0;
        // Each short slot multiplies in a falling product of its unseen copies: the rank or suit
        // limit, or 1 for a rank in a fixed suit. donotCount collects those copies so the
        // remaining draws exclude them.
        for (int i = 0; i != 6; i++) {
            if (reducedCounts[i] == 0) continue;
            int dliq = 0;
            if (forSuit) {
                if (i == 5) continue;
                dliq = 1;
            } else {
                if (i == 5) dliq = suitLimit[needRanks[i]];
                else dliq = rankLimit[needRanks[i]];
            }
            donotCount += dliq;
            for (int j = 0; j < reducedCounts[i]; j++) {
                fromRemaining *= dliq;
                if (--dliq == 0) break;
            }
        }
        // The other future cards come from the rest of the pool, again as a falling product.
        int unknown = visibleCards - donotCount;
        if (availCards > howManyStill) {
            for (int i = howManyStill; i < availCards; i++) {
                fromRemaining *= unknown;
                if (--unknown == 0) break;
            }
        }
        // The product is a long, and the division truncates toward zero.
        return (int)(fromRemaining * handSubsets * all_cards_percent / maxCombo);
    }

    /**
     * n choose k via factorials; int factorials are exact only up to 12!, so n must not exceed 12.
     */
    private int combinations(int n, int k)
    {
        return factorial(n)/(factorial(n - k) * factorial(k));
    }
    
    private int factorial(int n)
    {
        int ret = 1;
        while (n > 1)
            ret *= n--;
        return ret;
    }
 
    /**
     * Two passes: count the selected cards, then copy them in order into an array of exactly that
     * size.
     */
    public Card[] getSelected()
    {
        int count = 0;
        for (int i = 0; i != cardCount; i++) 
            if (((Card) cards.elementAt(i)).selected) count++;
        Card[] hand = new Card[count];
        count = 0;
        for (int i = 0; i != cardCount; i++)
            if (((Card) cards.elementAt(i)).selected) hand[count++] = (Card) cards.elementAt(i);
        return hand;
    }

    public Card getCard(int i)
    {
        return (Card) cards.elementAt(i);
    }

    /**
     * Replaces the card at index; cardCount is unchanged.
     */
    public void setCard(int index, Card card)
    {
        cards.removeElementAt(index);
        cards.insertElementAt(card, index);
    }

    public void addCard(Card card)
    {
        cards.addElement(card);
        cardCount++;
    }

    /**
     * Clears the results of both sets and empties the hand; the hi and lo card arrays keep their
     * contents.
     */
    public void clearAll()
    {
        loHandType = -1;
        hiHandType = -1;
        handType = -1;
        loDescription = hiDescription = description = null;
        topRank = kickerRank = -1;
        highlightIndex = -1;
        removeAll();
    }

    public void removeAll()
    {
        while (cards.size() > 0)
            cards.removeElementAt(0);
        cardCount = 0;
    }

    public void removeCard(int index)
    {
        cards.removeElementAt(index);
        cardCount--;
    }

    /**
     * Draws selected cards (all of them when allSelectable) left to right from x, shifting the
     * highlighted one vertically by highlightOffset. When overlapped, each card but the last
     * advances by Card.spacing(true) minus 2. Returns the x after the last drawn card, or the x
     * where a card's draw returned false.
     */
    public int draw(Graphics g, int x, int y, boolean overlapped, boolean allSelectable)
    {
        for (int i = 0; i < cardCount; i++) {
            byte yofs = (i == highlightIndex) ? highlightOffset : 0;
            Card card = (Card) cards.elementAt(i);
            if (card.selected || allSelectable) {
                boolean nextOverlaps = 
                    overlapped && i < cardCount - 1;
                int width = Card.spacing(nextOverlaps) - (nextOverlaps ? 2 : 0);
                if (!card.draw(g, x, y + yofs, true, nextOverlaps))
                    return x;
                x += width;
            }
        }
        return x;
    }

    /**
     * handType -1 prints NO HAND, and NO_A prints its own name.
     */
    public String toString()
    {
        String ret = "["+bestCards+"] ("+bestCount+") m_low " + lowMode + " " + 
            (lowMode ? "LO: ":"HI: ") +
        (handType >= 0 ? handNames[handType] + ": " : "NO HAND: ");
        for (int i = 0; i < bestCards.length; i++)
            if (bestCards[i] != null)
                ret += bestCards[i].toString() + " ";
        return ret;
    }
    
    /**
     * Points bestCards at the chosen set's array and copies that set's count, type and description
     * into the active fields. The other set's results stay in their own fields.
     */
    public void setLowMode(boolean low)
    {
        lowMode = low;
        if (low) {
            bestCards = loCards;
            bestCount = loCount;
            handType = loHandType;
            description = loDescription;
        } else {
            bestCards = hiCards;
            bestCount = hiCount;
            handType = hiHandType;
            description = hiDescription;
        }
    }

    public boolean isComplete()
    {
        return (handType != NO_A) && (bestCount == 5);
    }

    /**
     * Positive when this hand wins, negative when rhs wins, 0 on a tie. In low mode a qualifying
     * low beats a non-qualifying one, two non-qualifying lows tie, and the rank comparison flips
     * so lower cards win. Ties on type are broken card by card over bestCount best cards, so rhs
     * must have at least as many.
     */
    public int compareTo(Hand rhs)
    {
        int better = -1;
        int worse = 1;
        if (lowMode) {
            boolean cQual = isComplete();
            boolean rhsQual = rhs.isComplete();
            if (!cQual && !rhsQual) return 0;
            if (cQual && !rhsQual) return 1;
            if (!cQual && rhsQual) return -1;
            better = 1;
            worse = -1;
        }
        if (rhs.handType > handType) return better;
        if (rhs.handType < handType) return worse;
        // Low 5-4-3-2-A against 6-4-3-2-A: the first ranks are 3 and 4, 3 is lower, so this
        // returns 1.
        for (int j = 0; j < bestCount; j++) {
            byte r1 = bestCards[j].rank, r2 = rhs.bestCards[j].rank;
            // aces count low in low mode
            if (lowMode) {
                if (r1 == 12) r1 = -1;
                if (r2 == 12) r2 = -1;
            }
            if (r1 > r2) return worse;
            if (r1 < r2) return better;
        }
        return 0;
    }

    /**
     * Layout: a card count byte, each best card, the score as a long, then type, top rank and
     * kicker rank as bytes. Errors set Device.errorCode to 2 instead of being thrown.
     */
    public void save(DataOutputStream out)
    {
        // Only the active result set is written; description and the other set are not.
        try {
            out.writeByte(bestCount);
            for (int i = 0; i != bestCount; i++)
                bestCards[i].save(out);
            out.writeLong(score);
            out.writeByte(handType);
            out.writeByte(topRank);
            out.writeByte(kickerRank);
        } catch (Exception e) {
            Device.errorCode = 2;
            e.printStackTrace();
        }
    }

    /**
     * Reads the layout save writes. Loaded cards become both the hand cards and bestCards, so the
     * count must not exceed the length of bestCards. Errors set Device.errorCode to 1.
     */
    public void load(DataInputStream in)
    {
        // Only the active result set is restored. hiCount, loCount and the descriptions keep their
        // old values, and the type read here is not copied to hiHandType or loHandType.
        try {
            cardCount = in.readByte();
            cards = new Vector(cardCount);
            for (int i = 0; i != cardCount; i++) {
                Card card = new Card();
                card.load(in);
                cards.addElement(card);
                bestCards[i] = card;
            }
            bestCount = (byte) cardCount;
            score = in.readLong();
            handType = in.readByte();
            topRank = in.readByte();
            kickerRank = in.readByte();
        } catch (Exception e) {
            Device.errorCode = 1;
            e.printStackTrace();
        }
    }
    
}
