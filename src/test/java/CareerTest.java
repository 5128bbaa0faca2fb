import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J10 (career) up to level 6, in one run of the game and in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emu.start(240, 320, "GameLinkEnabled", null);
        Emu.toMainMenu();
    }

    /** Main menu: career row, then the name screen (first time) or the continue menu. */
    static void openCareer() throws Exception
    {
        Emu.moveTo(205);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.getCurrentState() == 14 || GameController.getCurrentState() == 20, 5000);
    }

    /** First career: name screen done, tutorial question answered with its first row; the opening starts. */
    static void newCareer() throws Exception
    {
        openCareer();
        Emu.waitUntil(() -> GameController.currentScreen.index == 31, 5000);
        Emu.moveTo(224);
        Emu.tap(Emu.FIRE);
        Emu.waitState(16, 5000);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> CareerManager.state == 5 && CareerManager.scriptTrack > 10, 10000);
    }

    /** Presses '5' through the story until cond holds (never while the story's question is open). */
    static void story(final BooleanSupplier cond, final long ms) throws Exception
    {
        final long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("story stuck at level " + CareerManager.level + ", track " + CareerManager.scriptTrack);
            if (CareerManager.dialog == null)
                Emu.tap('5');
            Thread.sleep(50);
        }
    }

    /** Main menu, career row, continue (menu 41, row 109): the saved level replays its table game. */
    static void continueCareer() throws Exception
    {
        openCareer();
        Emu.waitUntil(() -> GameController.currentScreen != null && GameController.currentScreen.index == 41, 5000);
        Emu.moveTo(109);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> CareerManager.state == 1, 15000);
    }

    /** The results page (stats, text 438) is shown; '5' leaves it for the main menu. */
    static void results(final String shot) throws Exception
    {
        Emu.waitUntil(() -> GameController.getCurrentState() == 11 && GameController.headerText == GameController.textBundle.get(438), 5000);
        Emu.screenshot(shot);
        Emu.tap('5');
        Emu.waitState(4, 5000);
    }

    /** The cheat key sequence 0 # 6 6 *, then the cheat's digit (J24). */
    static void cheat(final char digit) throws Exception
    {
        for (final char key : "0#66*".toCharArray())
            Emu.tap(key);
        Emu.tap(digit);
    }

    /** Plays the table until the game is over: with "ALWAYS WIN" and AI all-in, call; otherwise fold. */
    static void playOut(final boolean call) throws Exception
    {
        final long end = System.currentTimeMillis() + 90000;
        while (CareerManager.state == 1)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("game not over");
            if (call && CareerManager.dialog != null && CardTable.phase == 3)
                Emu.tap(Emu.RIGHT);
            Emu.tap(Emu.FIRE);
            Thread.sleep(30);
        }
    }

    /** Names at the table, seat 1 on (empty seats left out). */
    static List<String> opponents()
    {
        final List<String> names = new ArrayList<String>();
        for (int i = 1; i < CardTable.players.length; ++i)
            if (CardTable.players[i].name != null)
                names.add(CardTable.players[i].name);
        return names;
    }

    /** A new career plays the opening pack, then level 1's intro, scenes and its table. */
    @Test
    public void a_newCareerPlaysOpeningAndLevel1() throws Exception
    {
        newCareer();
        assertEquals(0, CareerManager.level);
        Emu.screenshot("j10-opening");
        story(() -> CareerManager.level == 1 && CareerManager.phase == 1 && CareerManager.transitionPending, 30000);
        assertTrue(ComicScene.active);
        Thread.sleep(600);
        Emu.screenshot("j10-level1-scene");
        story(() -> CareerManager.state == 1, 30000);
        assertEquals(1, CareerManager.level);
        assertEquals(2, CardTable.gameKind);
        assertTrue(opponents().containsAll(Arrays.asList("LACROIX", "AUSTIN", "GIORGIOS", "AMBRA")));
        Thread.sleep(600);
        Emu.screenshot("j10-level1-table");
    }

    /** A lost game shows the results page, then the main menu. */
    @Test
    public void b_losingShowsResults() throws Exception
    {
        cheat('6');
        CardTable.gameSpeed = 2;
        playOut(false);
        assertEquals(3, CareerManager.state);
        results("j10-results");
    }

    /** Continue replays level 1 from its table game. */
    @Test
    public void c_continueReplaysLevel() throws Exception
    {
        continueCareer();
        assertEquals(1, CareerManager.level);
        assertTrue(opponents().containsAll(Arrays.asList("LACROIX", "AUSTIN", "GIORGIOS", "AMBRA")));
    }

    /** A won game goes on with the story into level 2, whose question answered with row 2 opens side quest 0. */
    @Test
    public void d_winningGoesToLevel2AndItsQuestion() throws Exception
    {
        cheat('3');
        cheat('2');
        playOut(true);
        assertEquals(5, CareerManager.state);
        story(() -> CareerManager.level == 2 && CareerManager.dialog != null, 40000);
        Thread.sleep(600);
        Emu.screenshot("j10-level2-question");
        assertEquals(0, CareerManager.sideQuestStatus[0]);
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> CareerManager.dialog == null, 5000);
        assertEquals(1, CareerManager.sideQuestStatus[0]);
    }

    /** J24: the level skip cheat, then '0' in the story, moves on to the next level. */
    @Test
    public void e_levelSkipCheat() throws Exception
    {
        cheat('0');
        assertTrue(CareerManager.cheatsEnabled);
        Emu.tap('0');
        Emu.waitUntil(() -> CareerManager.level == 3, 5000);
        Emu.waitUntil(() -> CareerManager.phase == 1, 5000);
        Thread.sleep(600);
        Emu.screenshot("j24-level3");
    }

    /** A won game completes the quests answered yes (level 2's in d_, level 4's here): level 5 shows the debt scene, level 6 Chen's (ALWAYS WIN is still on from d_). */
    @Test
    public void f_wonGameCompletesSideQuests() throws Exception
    {
        Emu.tap('0');
        story(() -> CareerManager.level == 4 && CareerManager.dialog != null, 40000);
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.FIRE);
        story(() -> CareerManager.state == 1, 30000);
        assertEquals(1, CareerManager.sideQuestStatus[1]);
        cheat('2');
        playOut(true);
        assertEquals(2, CareerManager.sideQuestStatus[0]);
        assertEquals(2, CareerManager.sideQuestStatus[1]);
        story(() -> CareerManager.level == 5 && CareerManager.bonusUnlockedA == 1 && CareerManager.transitionPending, 40000);
        Emu.screenshot("j10-level5-debt");
        Emu.tap('0');
        story(() -> CareerManager.level == 6 && CareerManager.bonusUnlockedB && CareerManager.transitionPending, 40000);
        Emu.screenshot("j10-level6-chen");
    }

    /** NEW GAME after that career, in the same run, starts clean: skipped to level 5, it shows no debt scene. */
    @Test
    public void g_newGameStartsClean() throws Exception
    {
        story(() -> CareerManager.state == 1, 40000);
        TableTest.quit();
        openCareer();
        TableTest.pick(41, 110);
        Thread.sleep(400);
        Emu.tap(Emu.FIRE);
        Emu.waitState(16, 5000);
        Emu.tap(Emu.FIRE);
        for (int next = 1; next <= 5; ++next)
        {
            Emu.waitUntil(() -> CareerManager.state == 5 && CareerManager.phase == 1, 15000);
            Emu.tap('0');
            final int level = next;
            Emu.waitUntil(() -> CareerManager.level == level, 5000);
        }
        story(() -> CareerManager.state == 1, 40000);
        assertEquals(0, CareerManager.bonusUnlockedA);
    }
}
