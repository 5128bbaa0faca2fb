import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * A playing card: suit 0..3 (clubs, diamonds, hearts, spades) and rank 0..12 (deuce to ace).
 * It is drawn from the card sheet: frame 0 the face, 1 the back, 2..14 the ranks in black,
 * 15..27 in red, 28..31 the suits, 32 a dimming overlay.
 */
public class Card
{
    public static Sprites sprites;
    private static final String[] RANKS = { "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A" };

    public byte suit;
    public byte rank;
    /** 0 plain, 1 dimmed (not in the best hand), 2 and up framed (4 green, 3 cyan, others yellow). */
    public byte mark;
    /** 1 while the card is the one chosen on the discard choice. */
    public byte highlight;
    public boolean selected;
    /** A board card rather than an own card. */
    public boolean alt;

    public Card()
    {
    }

    public Card(int suit, int rank)
    {
        this.suit = (byte)suit;
        this.rank = (byte)rank;
    }

    /**
     * x step to the next card: the card width, or the visible strip when the next one overlaps.
     */
    public static int spacing(boolean overlapped)
    {
        return overlapped ? 14 : sprites.getFrameWidth(0);
    }

    public static int getHeight()
    {
        return sprites.getFrameHeight(0);
    }

    /**
     * The rank's symbol.
     */
    public static String label(int rank, boolean top, boolean plural)
    {
        return RANKS[rank];
    }

    /**
     * Draws with the top-left at x, y; false when the card sheet has no image.
     */
    public boolean draw(Graphics g, int x, int y, boolean faceUp, boolean overlapped)
    {
        if (sprites.image == null)
            return false;
        int w = sprites.getFrameWidth(0);
        int h = sprites.getFrameHeight(0);
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (!faceUp)
        {
            sprites.drawFrame(g, 1, x, y, anchor);
            return true;
        }
        sprites.drawFrame(g, 0, x, y, anchor);
        int rankFrame = (suit == 1 || suit == 2 ? 15 : 2) + rank;
        sprites.drawFrame(g, rankFrame, x + 2, y + 2, anchor);
        sprites.drawFrame(g, 28 + suit, x + 2, y + 3 + sprites.getFrameHeight(rankFrame), anchor);
        if (!overlapped)
            sprites.drawFrame(g, 28 + suit, x + w - 3, y + h - 3, Graphics.BOTTOM | Graphics.RIGHT);
        if (mark == 1)
            sprites.drawFrame(g, 32, x, y, anchor);
        else if (mark > 1)
        {
            g.setColor(mark == 4 ? 0x00FF00 : mark == 3 ? 0x00FFFF : 0xFFFF00);
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        if (highlight == 1)
        {
            g.setColor(Menu.highlightColor);
            g.drawRect(x, y, w - 1, h - 1);
        }
        return true;
    }

    public void save(DataOutputStream out) throws IOException
    {
        out.writeByte(suit);
        out.writeByte(rank);
    }

    public void load(DataInputStream in) throws IOException
    {
        suit = in.readByte();
        rank = in.readByte();
    }

    public String toString()
    {
        return RANKS[rank] + "CDHS".charAt(suit);
    }
}
