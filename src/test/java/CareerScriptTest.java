import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The story interpreter's branches that the career packs use (CareerManager.runScript, opcode 10). */
public class CareerScriptTest
{
    /** Opcode 5 type 1: marks that a branch ran (ComicScene.active). */
    static final int[] MARK = { 5, 1, 0, 0, 0, 0, 0, 0 };

    @Before
    public void reset()
    {
        CareerManager.lastChoice = 0;
        CareerManager.skipDepth = 0;
        CareerManager.rankPoints = 0;
        CareerManager.bonusUnlockedA = 0;
        CareerManager.sideQuestStatus = new byte[6];
        ComicScene.active = false;
    }

    /** Runs the opcodes after a pack header until the script ends. */
    static void run(final int... ops)
    {
        final byte[] script = new byte[10 + ops.length];
        script[8] = 1;
        for (int i = 0; i < ops.length; ++i)
            script[10 + i] = (byte)ops[i];
        CareerManager.script = script;
        CareerManager.scriptTrack = 10;
        while (CareerManager.runScript())
        {
        }
    }

    static int[] join(final int[]... parts)
    {
        int n = 0;
        for (final int[] part : parts)
            n += part.length;
        final int[] all = new int[n];
        n = 0;
        for (final int[] part : parts)
        {
            System.arraycopy(part, 0, all, n, part.length);
            n += part.length;
        }
        return all;
    }

    /** The answer picks its branch: the other one is skipped up to its 13; "10 0" forgets the answer. */
    @Test
    public void answerRunsOnlyItsBranch()
    {
        CareerManager.lastChoice = 2;
        run(join(new int[] { 10, 1 }, MARK, new int[] { 13, 10, 2, 13 }));
        assertFalse(ComicScene.active);
        assertEquals(0, CareerManager.skipDepth);
        run(join(new int[] { 10, 0, 10, 2 }, MARK, new int[] { 13 }));
        assertEquals(0, CareerManager.lastChoice);
        assertTrue(ComicScene.active);
    }

    /** Without an answer, 102/103 test the rank points and mark the quest that holds. */
    @Test
    public void rankConditionsMarkTheirQuest()
    {
        CareerManager.rankPoints = 30;
        run(join(new int[] { 10, 102 }, MARK, new int[] { 13, 10, 103, 13 }));
        assertTrue(ComicScene.active);
        assertEquals(1, CareerManager.sideQuestStatus[2]);
        assertEquals(0, CareerManager.sideQuestStatus[3]);
    }

    /** 100 passes only for side quest 0 done (status 2) and then unlocks its bonus. */
    @Test
    public void doneQuestUnlocksBonus()
    {
        CareerManager.sideQuestStatus[0] = 1;
        run(join(new int[] { 10, 100 }, MARK, new int[] { 13 }));
        assertFalse(ComicScene.active);
        CareerManager.sideQuestStatus[0] = 2;
        run(join(new int[] { 10, 100 }, MARK, new int[] { 13 }));
        assertTrue(ComicScene.active);
        assertEquals(1, CareerManager.bonusUnlockedA);
    }
}
