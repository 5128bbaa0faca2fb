/*
 * Starts the emulator, picks the second language row, and checks that each later screen's title
 * and items, and speech text 345, match the Spanish pack sources read from disk; assertTexts does
 * the matching for one menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.TreeMap;

import org.junit.Test;

/** J02: the language picked at start (Spanish, row 1) is the language of the next screens. */
public class LanguageTest
{
    static void assertTexts(final TreeMap<Integer, String> texts, final Menu menu)
    {
        assertEquals(texts.get(menu.data[0] & 4095), new String(menu.title));
        for (int i = 0; i < menu.itemCount; ++i)
        {
            final int id = menu.data[i + 1];
            // An item id with bit 4096 set names a sub-menu: its low 12 bits index Menu.sceneData,
            // and that row's first entry, masked the same way, is the text id; 4125 gives
            // sceneData[29][0] & 4095, while a plain id is the text id itself.
            assertEquals(texts.get((id & 4096) != 0 ? Menu.sceneData[id & 4095][0] & 4095 : id), new String(menu.items[i]));
        }
    }

    @Test
    public void spanishScreens() throws Exception
    {
        final TreeMap<Integer, String> ui = LanguageTextsTest.read("text/es/ui.txt");
        Emu.start(240, 320, "GameLinkEnabled", null);
        Emu.waitState(9, 30000);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        Emu.waitState(8, 5000);
        assertTexts(ui, GameController.currentScreen);
        assertEquals(LanguageTextsTest.read("text/es/speech.txt").get(345), new String(CardTable.gameText.get(345)));
        assertNotNull(CareerManager.layerAlt);
        Emu.tap(Emu.FIRE);
        Emu.waitState(7, 5000);
        Emu.tap('5');
        Emu.waitState(4, 10000);
        assertTexts(ui, GameController.currentScreen);
        Emu.moveTo(29);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> GameController.currentScreen.index == 29, 5000);
        assertTexts(ui, GameController.currentScreen);
        // The pause lets the options screen repaint before the screenshot.
        Thread.sleep(1000);
        Emu.screenshot("j02-spanish-options");
    }
}
