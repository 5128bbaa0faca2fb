import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J10: level 4's question and both endings, J24's level skip through the levels; one run, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emu.start(240, 320, "GameLinkEnabled", null);
        Emu.toMainMenu();
    }

    static void skipTo(final int level) throws Exception
    {
        while (CareerManager.level < level)
        {
            final int next = CareerManager.level + 1;
            Emu.tap('0');
            Emu.waitUntil(() -> CareerManager.level == next, 5000);
        }
        Emu.waitUntil(() -> CareerManager.phase == 1, 5000);
    }

    /** Level skip to level 4, whose question answered with row 2 opens side quest 1. */
    @Test
    public void a_level4Question() throws Exception
    {
        CareerTest.newCareer();
        CareerTest.story(() -> CareerManager.level == 1 && CareerManager.phase == 1, 30000);
        CareerTest.cheat('0');
        skipTo(4);
        CareerTest.story(() -> CareerManager.dialog != null, 30000);
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> CareerManager.dialog == null, 5000);
        assertEquals(1, CareerManager.sideQuestStatus[1]);
    }

    /** A won final (level 7, against ALEX) plays the won ending, then the results page. */
    @Test
    public void b_wonEnding() throws Exception
    {
        skipTo(7);
        CareerTest.story(() -> CareerManager.state == 1, 30000);
        assertEquals(Arrays.asList("ALEX"), CareerTest.opponents());
        CareerTest.cheat('3');
        CareerTest.cheat('2');
        CareerTest.playOut(true);
        CareerTest.story(() -> CareerManager.level == 8 && CareerManager.phase == 1 && CareerManager.scriptTrack > 10, 30000);
        Thread.sleep(600);
        Emu.screenshot("j10-won-ending");
        CareerTest.story(() -> CareerManager.state == 3, 30000);
        assertEquals(8, CareerManager.level);
        CareerTest.results("j10-won-results");
    }

    /** Continue replays the final; lost ("ALWAYS WIN" off, 100 chips left), it plays the lost ending. */
    @Test
    public void c_lostEnding() throws Exception
    {
        CareerTest.continueCareer();
        assertEquals(7, CareerManager.level);
        CareerTest.cheat('3');
        assertFalse(CardTable.alwaysWin);
        CareerTest.cheat('6');
        CareerTest.playOut(false);
        CareerTest.story(() -> CareerManager.level == 9 && CareerManager.phase == 1 && CareerManager.scriptTrack > 10, 30000);
        Thread.sleep(600);
        Emu.screenshot("j10-lost-ending");
        CareerTest.story(() -> CareerManager.state == 3, 30000);
        assertEquals(9, CareerManager.level);
    }
}
