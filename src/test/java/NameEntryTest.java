import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Name entry by multi-tap: the same key again steps the letter, another key moves on, LEFT deletes. */
public class NameEntryTest
{
    @Test
    public void multiTapTypesUpperCaseLetters() throws Exception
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
    }
}
