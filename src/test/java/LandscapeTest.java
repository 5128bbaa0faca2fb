/*
 * Runs the emulator on a 320x240 screen, confirms the language with FIRE, waits for
 * Device.portraitForced, then checks the screen for a black corner and white text in a middle
 * band.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** J06: on a screen wider than high the game shows its warning once a language is chosen. */
public class LandscapeTest
{
    @Test
    public void landscapeScreenShowsWarning() throws Exception
    {
        Emu.start(320, 240);
        Emu.waitState(9, 30000);
        Emu.tap(Emu.FIRE);
        Emu.waitState(8, 5000);
        Emu.waitUntil(() -> Device.portraitForced, 5000);
        Thread.sleep(300);
        final BufferedImage screen = Emu.screen();
        Emu.screenshot("j06-landscape");
        // Masking drops the alpha byte, so only the RGB value is compared.
        assertEquals(0, screen.getRGB(5, 5) & 0xFFFFFF);
        // Any pure white pixel in rows 100 to 139 across the full width counts; more than 20
        // passes.
        int white = 0;
        for (int x = 0; x < 320; ++x)
            for (int y = 100; y < 140; ++y)
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF)
                    ++white;
        assertTrue("warning text drawn", white > 20);
    }
}
