/*
 * Draws text from one image strip of fixed-width glyph cells. The constructor loads the strip and
 * then reads the cell metrics and glyph string from a second pack entry. Each character is drawn
 * by finding its index in the glyph string and copying that cell's region. setPalette builds
 * recoloured copies of the strip in styles, and setStyle picks which copy drawText reads. Wrapping
 * replaces spaces with '\n' in place, and drawing, measuring and row splitting all treat '\n' as
 * the line break.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Monospace bitmap font: a strip of glyph cells in one image and its metrics in the next entry.
 * Styles are recoloured copies of the strip. Text is char[], broken into lines at '\n'.
 */
public class BitmapFont
{
    /**
     * Four style slots: slot 0 is the strip as loaded, and the others stay null until setPalette
     * fills them.
     */
    public Image[] styles = new Image[4];
    /**
     * The strip drawText copies from; setStyle swaps it among the style slots.
     */
    public Image image;
    /**
     * Character k of this string is drawn from the cell at x = k * cellWidth of the strip.
     */
    public String glyphs;
    public int cellWidth;
    public int cellHeight;
    public int baseline;
    /**
     * Vertical advance between lines. It can be smaller than cellHeight (the packer writes
     * cellHeight - 2), so cells of neighbouring lines overlap.
     */
    public int lineSpacing;

    public BitmapFont(Object midlet, String pak, int imageEntry, int dataEntry)
    {
        // image and styles[0] refer to the same loaded strip, so the default style is the
        // unrecoloured one.
        image = styles[0] = PakReader.loadImage(pak, imageEntry, midlet);
        try
        {
            // Reads four unsigned bytes and then a writeUTF string, the same order Packer.fontData
            // writes them.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(PakReader.readFile(pak, dataEntry, midlet)));
            cellWidth = in.readUnsignedByte();
            cellHeight = in.readUnsignedByte();
            baseline = in.readUnsignedByte();
            lineSpacing = in.readUnsignedByte();
            glyphs = in.readUTF();
        }
        catch (Exception e)
        {
            // On a read failure the metrics stay zero and glyphs stays null.
            e.printStackTrace();
        }
    }

    /**
     * Builds style as a copy of the glyph strip with each colour pairs[k][0] turned into
     * pairs[k][1]; RGB is compared and replaced, each pixel keeps its alpha.
     */
    public void setPalette(int style, int[][] pairs)
    {
        // Always recolours from the original strip, never from the current image, so styles never
        // build on one another.
        Image src = styles[0];
        int w = src.getWidth();
        int h = src.getHeight();
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);
        // For each pixel the first matching pair wins because of the break. Pixels with alpha 0
        // are skipped, and the high byte of pairs[k][0] is ignored. Example: with pair {0xFFFFFF,
        // 0xFF0000}, pixel 0x80FFFFFF becomes 0x80FF0000.
        for (int i = 0; i < rgb.length; i++)
            for (int k = 0; k < pairs.length; k++)
                if (rgb[i] >>> 24 != 0 && ((rgb[i] ^ pairs[k][0]) & 0xFFFFFF) == 0)
                {
                    rgb[i] = rgb[i] & 0xFF000000 | pairs[k][1] & 0xFFFFFF;
                    break;
                }
        // processAlpha true keeps each pixel's alpha in the new image.
        styles[style] = Image.createRGBImage(rgb, w, h, true);
    }

    public void setStyle(int style)
    {
        image = styles[style];
    }

    public void drawText(Graphics g, char[] text, int x, int y)
    {
        drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The horizontal part of the anchor applies to each line, the vertical part to the block.
     */
    public void drawText(Graphics g, char[] text, int x, int y, int anchor)
    {
        int lines = countLines(text, 0, text.length);
        // Example: 3 lines, lineSpacing 12, cellHeight 14 give (3 - 1) * 12 + 14 = 38.
        int blockHeight = (lines - 1) * lineSpacing + cellHeight;
        // The vertical anchor shifts the start y once for the whole block. The horizontal anchor
        // is applied per line below.
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= blockHeight;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= blockHeight >> 1;
        int start = 0;
        // Runs to text.length inclusive so a last line without a trailing '\n' is still drawn.
        for (int i = 0; i <= text.length; i++)
        {
            if (i == text.length || text[i] == '\n')
            {
                int lx = x;
                // The width counts every character, including ones absent from glyphs, so an
                // unknown character leaves a blank cell.
                int w = (i - start) * cellWidth;
                if ((anchor & Graphics.RIGHT) != 0)
                    lx -= w;
                else if ((anchor & Graphics.HCENTER) != 0)
                    lx -= w >> 1;
                for (int j = start; j < i; j++, lx += cellWidth)
                {
                    int k = glyphs.indexOf(text[j]);
                    if (k >= 0)
                        g.drawRegion(image, k * cellWidth, 0, cellWidth, cellHeight, 0, lx, y, Graphics.TOP | Graphics.LEFT);
                }
                // Lines advance by lineSpacing, not by cellHeight.
                y += lineSpacing;
                start = i + 1;
            }
        }
    }

    /**
     * Wraps in place: the last space before a line overflows becomes '\n'.
     */
    public void wrapText(char[] text, int maxWidth)
    {
        // Greedy and length-preserving: only a space is turned into '\n'. The line width is (i + 1
        // - lineStart) * cellWidth. Example: cellWidth 6, maxWidth 30, "aaa bbb": at i = 5 the
        // width is 36 > 30, so text[3] becomes '\n'. A word with no earlier space on its line is
        // never broken.
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length; i++)
        {
            if (text[i] == '\n')
            {
                lineStart = i + 1;
                lastSpace = -1;
                continue;
            }
            if (text[i] == ' ')
                lastSpace = i;
            else if ((i + 1 - lineStart) * cellWidth > maxWidth && lastSpace >= 0)
            {
                text[lastSpace] = '\n';
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }
    }

    /**
     * The wrapped text split into rows.
     */
    public char[][] wrapText(String text, int maxWidth)
    {
        // Works on a copy, so the String passed in is left unchanged.
        char[] chars = text.toCharArray();
        wrapText(chars, maxWidth);
        // Wrapping is done first, so the line count sizes the array exactly and the loop fills
        // every row.
        char[][] rows = new char[countLines(chars, 0, chars.length)][];
        int start = 0;
        int row = 0;
        for (int i = 0; i <= chars.length; i++)
            if (i == chars.length || chars[i] == '\n')
            {
                // Rows exclude the '\n'; an empty line becomes a zero-length row.
                rows[row] = new char[i - start];
                System.arraycopy(chars, start, rows[row++], 0, i - start);
                start = i + 1;
            }
        return rows;
    }

    /**
     * Width of the widest line.
     */
    public int charsWidth(char[] text, int off, int len)
    {
        int max = 0;
        int n = 0;
        for (int i = off; i < off + len; i++)
        {
            // The count restarts after each '\n', so the result is the longest line in characters
            // times cellWidth.
            n = text[i] == '\n' ? 0 : n + 1;
            if (n > max)
                max = n;
        }
        return max * cellWidth;
    }

    public int getTextHeight(char[] text, int off, int len)
    {
        // lines * lineSpacing, which differs from drawText's block height of (lines - 1) *
        // lineSpacing + cellHeight.
        return countLines(text, off, len) * lineSpacing;
    }

    /**
     * {width, lines, height, height}.
     */
    public int[] getBounds(char[] text, int off, int len)
    {
        int lines = countLines(text, off, len);
        return new int[] { charsWidth(text, off, len), lines, lines * lineSpacing, lines * lineSpacing };
    }

    private static int countLines(char[] text, int off, int len)
    {
        // Starts at 1, so empty text counts as one line.
        int lines = 1;
        for (int i = off; i < off + len; i++)
            if (text[i] == '\n')
                lines++;
        return lines;
    }

    public int getFontHeight()
    {
        return cellHeight;
    }

    public int getLineSpacing()
    {
        return lineSpacing;
    }

    public int getBaseline()
    {
        return baseline;
    }
}
