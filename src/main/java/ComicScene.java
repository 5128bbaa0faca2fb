import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The comic page of the career story: three panels with a colour or a picture each, and sprites
 * on four layers (0 pictures, 1 speech, 2 characters, 3 captions) placed relative to a panel.
 * CareerManager's script interpreter fills it; all members are static.
 */
public class ComicScene
{
    /**
     * panel 1 shows the level art (CareerManager.paintLevelArt) in place of its own content.
     */
    public static boolean active;
    /**
     * pictures of the loaded pack (entries 1..imageCount).
     */
    public static Image[] images;
    /**
     * texts of the loaded pack in the current language; speech and captions name their ids.
     */
    public static TextTable texts;
    /**
     * the panel drawn with the focus frame, -1 for none.
     */
    public static int focusPanel = -1;
    public static int focusX;
    public static int focusY;
    /**
     * vertical scroll of the page, so that the panel in focus stays on screen.
     */
    public static int offset;
    private static int targetOffset;
    /**
     * x, y, width, height of the three panels.
     */
    private static int[][] bounds = new int[3][4];
    /**
     * panel content: with mode 0 the value is a fill colour, with mode 1 an index into images; -1
     * leaves the panel empty.
     */
    private static int[] panelValues = new int[]{-1, -1, -1};
    private static byte[] panelModes = new byte[3];
    /**
     * one int[] per sprite: layer, panel, id, x, y, frame, transform (2 mirrors).
     */
    private static Vector sprites = new Vector(16);
    /**
     * the text box of each sprite, null for pictures and characters.
     */
    private static Vector ribbons = new Vector(16);

    public static void init() {
        clear();
        active = false;
        focusPanel = -1;
        offset = 0;
        targetOffset = 0;
    }

    /**
     * drops the pack's pictures and texts, the sprites and the panel contents; active is kept.
     */
    public static void clear() {
        images = null;
        texts = null;
        clearSprites();
        for (int panel = 0; panel < 3; ++panel) {
            panelValues[panel] = -1;
            panelModes[panel] = 0;
        }
    }

    public static void clearSprites() {
        sprites.removeAllElements();
        ribbons.removeAllElements();
    }

    public static void setPanelBounds(int panel, int x, int y, int width, int height) {
        bounds[panel][0] = x;
        bounds[panel][1] = y;
        bounds[panel][2] = width;
        bounds[panel][3] = height;
    }

    public static int panelX(int panel) {
        return bounds[panel][0];
    }

    public static int panelY(int panel) {
        return bounds[panel][1] - offset;
    }

    /**
     * mode 0 fills the panel with the colour value, mode 1 draws images[value] at its origin; a
     * value of -1 empties it.
     */
    public static void setPanel(int panel, int value, byte mode) {
        panelValues[panel] = value;
        panelModes[panel] = mode;
    }

    /**
     * layer 2 draws character id (a Fighter slot) with its feet at x, y; flag 4 makes id a text
     * id, shown as speech on layer 1 (centred on x, ending at y) and as a caption elsewhere (top
     * left at x, y); other sprites draw images[id] with its top left at x, y.
     */
    public static void addSprite(int layer, int panel, byte id, short x, short y, byte frame, byte flags, byte kind, boolean flipped) {
        Ribbon ribbon = null;
        if ((flags & 4) != 0) {
            String text = new String(texts.get(id));
            if (layer == 1) {
                ribbon = new Ribbon(text, null, 150, -1, GameController.secondaryFont, 0, 0xffffff, 0, 257);
            } else {
                ribbon = new Ribbon(text, null, bounds[panel][2] - (x << 1), -1, GameController.secondaryFont, 0, 0xffff9e, 0, 1024);
            }
        }
        sprites.addElement(new int[]{layer, panel, id, x, y, frame, flipped ? 2 : 0});
        ribbons.addElement(ribbon);
    }

    /**
     * the scroll target keeps the panel in focus (or else the given one) on screen.
     */
    public static void focusOn(int panel) {
        if (focusPanel >= 0) {
            panel = focusPanel;
        }
        int bottom = bounds[panel][1] + bounds[panel][3] + 3;
        targetOffset = bottom > Device.height ? bottom - Device.height : 0;
    }

    /**
     * moves the scroll up to 8 px a frame toward its target.
     */
    public static void update() {
        if (offset < targetOffset) {
            offset = Math.min(offset + 8, targetOffset);
        } else if (offset > targetOffset) {
            offset = Math.max(offset - 8, targetOffset);
        }
    }

    /**
     * leaves the clip set to the panel.
     */
    public static void paintPanel(Graphics graphics, int panel) {
        int x = panelX(panel);
        int y = panelY(panel);
        graphics.setClip(x, y, bounds[panel][2], bounds[panel][3]);
        int value = panelValues[panel];
        if (value >= 0) {
            if (panelModes[panel] == 1) {
                graphics.drawImage(images[value], x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(value);
                graphics.fillRect(x, y, bounds[panel][2], bounds[panel][3]);
            }
        }
    }

    /**
     * the three panels with a white frame, yellow for the panel in focus.
     */
    public static void paintPanels(Graphics graphics) {
        for (int panel = 0; panel < 3; ++panel) {
            if (panel == 1 && active) {
                CareerManager.paintLevelArt(graphics);
            } else {
                paintPanel(graphics, panel);
            }
        }
        graphics.setClip(0, 0, Device.width, Device.height);
        for (int panel = 0; panel < 3; ++panel) {
            graphics.setColor(panel == focusPanel ? 0xffcc00 : 0xffffff);
            graphics.drawRect(panelX(panel) - 1, panelY(panel) - 1, bounds[panel][2] + 1, bounds[panel][3] + 1);
        }
    }

    /**
     * sprites by layer 0 to 3, each clipped to its panel; the full screen clip is restored, since
     * the story's dialog is painted next.
     */
    public static void paintSprites(Graphics graphics) {
        for (int layer = 0; layer < 4; ++layer) {
            for (int i = 0; i < sprites.size(); ++i) {
                int[] sprite = (int[])sprites.elementAt(i);
                if (sprite[0] != layer) {
                    continue;
                }
                int panel = sprite[1];
                int x = panelX(panel) + sprite[3];
                int y = panelY(panel) + sprite[4];
                graphics.setClip(panelX(panel), panelY(panel), bounds[panel][2], bounds[panel][3]);
                Ribbon ribbon = (Ribbon)ribbons.elementAt(i);
                if (ribbon != null) {
                    GameController.secondaryFont.setStyle(0);
                    ribbon.paint(graphics, x, y);
                } else if (layer == 2) {
                    // feet at x, y; bit 7 of the script's frame byte mirrors the figure.
                    Sprites set = Fighter.spriteSets[sprite[2]];
                    short[] frame = set.frames[sprite[5]];
                    Sprites.drawRegion(graphics, set.image, x, y, frame[0], frame[1], frame[2], frame[3], Graphics.BOTTOM | Graphics.HCENTER, sprite[6]);
                } else {
                    graphics.drawImage(images[sprite[2]], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.setClip(0, 0, Device.width, Device.height);
    }
}
