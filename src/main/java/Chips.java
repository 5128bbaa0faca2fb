import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A chip stack: a player's stack (style 1 human, 2 AI) or the pot. chipsText always holds chips
 * formatted for drawing.
 */
public class Chips
{
    /** Starting stack of a quick game (option 18). */
    public static int baseValue = 10000;

    public int chips;
    public char[] chipsText;
    public int style;

    public Chips(int style)
    {
        this.style = style;
        setAmount(0);
    }

    /**
     * Removes at most n chips and returns how many were taken.
     */
    public int takeChips(int n)
    {
        if (n > chips)
            n = chips;
        setAmount(chips - n);
        return n;
    }

    public void setAmount(int n)
    {
        chips = n;
        chipsText = CardTable.formatNumber(n);
    }

    /**
     * One chip per digit of the amount, stacked upwards from y.
     */
    public void draw(Graphics g, int x, int y)
    {
        int count = 0;
        for (int n = chips; n > 0; n /= 10)
            count++;
        for (int i = 0; i < count; i++)
        {
            g.setColor(style == 1 ? 0x2060C0 : (i & 1) == 0 ? 0xC02020 : 0xE0E0E0);
            g.fillArc(x, y - 3 * i, 12, 6, 0, 360);
            g.setColor(0);
            g.drawArc(x, y - 3 * i, 12, 6, 0, 360);
        }
    }

    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(chips);
    }

    public void read(DataInputStream in) throws IOException
    {
        setAmount(in.readInt());
    }
}
