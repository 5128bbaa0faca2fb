import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Build-time pack maker. Usage: java -Djava.awt.headless=true build/Packer.java SRC_DIR OUT_DIR
 *
 * Every SRC_DIR/NAME.list becomes OUT_DIR/NAME: int entryCount, then per entry int length + bytes
 * (big-endian). One entry per manifest line, '#' starts a comment. Entry kinds:
 *   png W H #RRGGBB         blank PNG of one colour
 *   text PATH COUNT         COUNT writeUTF strings from lines "ID=TEXT" ("\n" in TEXT = line break)
 *   bin PATH                bytes from tokens b<n> (byte), s<n> (short), i<n> (int); '#' comment
 *   midi                    a MIDI file with one track and no notes (2 s of silence)
 *   fontimage PX #RRGGBB    glyph strip of the font charset, monospaced bold PX pixels, one colour
 *   fontdata PX             u8 cellWidth, u8 cellHeight, u8 baseline, u8 lineHeight, writeUTF chars
 *   sheet PATH              the PNG of a sprite sheet described in PATH (.spr)
 *   sprite PATH             sprite frames and animations of PATH, no image
 *   spritepng PATH          the same, with the sheet PNG embedded
 * PATHs are relative to SRC_DIR. The loose sound files (empty) are written too.
 *
 * Sheet description (.spr), one command a line, '#' comment:
 *   frame W H OFFX OFFY [OPS]   next frame; OPS draw inside it: fill C, border C, oval C, figure C,
 *                               text C PX "TEXT" (centred, bold sans) ; C is #RRGGBB or #RRGGBBAA
 *   blank N                     N transparent 1x1 frames
 *   anim MODE F:T F:T ...       an animation: mode, then steps of frame:ticks
 *   animeach STEPS TICKS        one animation per frame k, made of STEPS steps of frame k
 * Frames are laid out left to right in rows of at most 256 pixels.
 */
public class Packer
{
    static final String[] SOUNDS = { "snd_click.amr", "snd_check.amr", "snd_clack.amr", "snd_dealt.amr", "snd_fold.amr",
            "snd_gunshot.wav", "snd_pileup.amr", "snd_ring.wav", "snd_shuffle.amr", "snd_tilltick.amr" };
    static final String EXTRA_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:;!?'\"-+*/%()&@#=<>_$"
            + "\u00C1\u00C9\u00CD\u00D3\u00DA\u00D1\u00DC\u00C0\u00C8\u00CC\u00D2\u00D9\u00C2\u00CA\u00CE\u00D4\u00DB"
            + "\u00C7\u00CB\u00CF\u00C4\u00D6\u00DF\u00BF\u00A1";

    static File src;
    static String charset;

    public static void main(String[] args) throws Exception
    {
        src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        charset = collectChars();
        File[] lists = src.listFiles((d, n) -> n.endsWith(".list"));
        java.util.Arrays.sort(lists);
        for (File list : lists)
        {
            String name = list.getName().substring(0, list.getName().length() - 5);
            List<byte[]> entries = new ArrayList<>();
            int lineNo = 0;
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
            {
                lineNo++;
                List<String> t = tokens(line);
                if (t.isEmpty())
                    continue;
                try
                {
                    entries.add(entry(t));
                }
                catch (Exception e)
                {
                    throw new IOException(list + ":" + lineNo + ": " + e, e);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeInt(entries.size());
            for (byte[] e : entries)
            {
                o.writeInt(e.length);
                o.write(e);
            }
            Files.write(new File(out, name).toPath(), bytes.toByteArray());
        }
        for (String s : SOUNDS)
            Files.write(new File(out, s).toPath(), new byte[0]);
    }

    /** Splits a line into words; "quoted text" is one word; '#' outside quotes ends the line. */
    static List<String> tokens(String line)
    {
        List<String> t = new ArrayList<>();
        int i = 0;
        while (i < line.length())
        {
            char c = line.charAt(i);
            if (c == '#' && (i + 1 >= line.length() || !isHex(line, i + 1)))
                break;
            if (c <= ' ')
                i++;
            else if (c == '"')
            {
                int j = line.indexOf('"', i + 1);
                t.add(line.substring(i + 1, j));
                i = j + 1;
            }
            else
            {
                int j = i;
                while (j < line.length() && line.charAt(j) > ' ')
                    j++;
                t.add(line.substring(i, j));
                i = j;
            }
        }
        return t;
    }

    /** A colour such as #FF00AA follows; a plain '#' starts a comment. */
    static boolean isHex(String line, int i)
    {
        int n = 0;
        while (i + n < line.length() && Character.digit(line.charAt(i + n), 16) >= 0)
            n++;
        return (n == 6 || n == 8) && (i + n == line.length() || line.charAt(i + n) <= ' ');
    }

    static byte[] entry(List<String> t) throws Exception
    {
        String kind = t.get(0);
        switch (kind)
        {
        case "png":
            BufferedImage img = new BufferedImage(num(t, 1), num(t, 2), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(color(t.get(3)));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            return png(img);
        case "text":
            return textTable(t.get(1), num(t, 2));
        case "bin":
            return bin(t.get(1));
        case "midi":
            return midi();
        case "fontimage":
            return png(fontImage(num(t, 1), color(t.get(2)).getRGB()));
        case "fontdata":
            return fontData(num(t, 1));
        case "sheet":
            return png(new Sheet(t.get(1)).image);
        case "sprite":
            return new Sheet(t.get(1)).data(false);
        case "spritepng":
            return new Sheet(t.get(1)).data(true);
        default:
            throw new IOException("unknown entry kind " + kind);
        }
    }

    static int num(List<String> t, int i)
    {
        return Integer.parseInt(t.get(i));
    }

    static Color color(String s)
    {
        long v = Long.parseLong(s.substring(1), 16);
        return s.length() == 9 ? new Color((int) (v >> 8 | (v & 0xFF) << 24), true) : new Color((int) v);
    }

    static byte[] png(BufferedImage img) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** Texts of a file of "ID=TEXT" lines, by id; "\n" becomes a line break. */
    static String[] readTexts(File f, int count) throws IOException
    {
        String[] texts = new String[Math.max(count, 0)];
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
        {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0)
                continue;
            int id = Integer.parseInt(line.substring(0, eq).trim());
            if (count >= 0 && id >= count)
                throw new IOException(f + ": id " + id + " >= " + count);
            String s = line.substring(eq + 1).replace("\\n", "\n");
            if (count >= 0)
                texts[id] = s;
            else
                charsOf(s);
        }
        return texts;
    }

    static byte[] textTable(String path, int count) throws IOException
    {
        String[] texts = readTexts(new File(src, path), count);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (String s : texts)
            o.writeUTF(s == null ? "" : s);
        return b.toByteArray();
    }

    static byte[] bin(String path) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (String line : Files.readAllLines(new File(src, path).toPath(), StandardCharsets.UTF_8))
        {
            int c = line.indexOf('#');
            if (c >= 0)
                line = line.substring(0, c);
            for (String w : line.trim().split("\\s+"))
            {
                if (w.isEmpty())
                    continue;
                int v = Integer.parseInt(w.substring(1));
                switch (w.charAt(0))
                {
                case 'b': o.writeByte(v); break;
                case 's': o.writeShort(v); break;
                case 'i': o.writeInt(v); break;
                default: throw new IOException(path + ": bad token " + w);
                }
            }
        }
        return b.toByteArray();
    }

    /** Type 0 MIDI, 96 ticks a beat, one track holding only its end 384 ticks (2 s) in. */
    static byte[] midi()
    {
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00 };
    }

    // ---- fonts ----

    static TreeSet<Character> chars = new TreeSet<>();

    static void charsOf(String s)
    {
        for (char c : s.toCharArray())
            if (c > ' ')
                chars.add(c);
    }

    /** Every character of the text files under text/ and career/, plus EXTRA_CHARS. */
    static String collectChars() throws IOException
    {
        charsOf(EXTRA_CHARS);
        for (String dir : new String[] { "text", "career" })
        {
            File d = new File(src, dir);
            if (d.isDirectory())
                for (File f : Files.walk(d.toPath()).map(p -> p.toFile()).toArray(File[]::new))
                    if (f.isFile() && f.getName().endsWith(".txt"))
                        readTexts(f, -1);
        }
        StringBuilder sb = new StringBuilder();
        for (char c : chars)
            sb.append(c);
        return sb.toString();
    }

    static Font font(int px)
    {
        return new Font(Font.MONOSPACED, Font.BOLD, px);
    }

    /** {cellWidth, cellHeight, top}: the cell fits the drawn ink of every glyph; top = ink top above the baseline. */
    static int[] metrics(int px)
    {
        BufferedImage img = new BufferedImage(px * 3, px * 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font(px));
        int top = 0, bottom = 0, base = px * 2;
        for (char c : charset.toCharArray())
        {
            if (!g.getFont().canDisplay(c))
                System.err.println("Packer: no glyph for U+" + Integer.toHexString(c));
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setComposite(java.awt.AlphaComposite.SrcOver);
            g.drawString(String.valueOf(c), px, base);
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++)
                    if (img.getRGB(x, y) != 0)
                    {
                        top = Math.max(top, base - y);
                        bottom = Math.max(bottom, y + 1 - base);
                    }
        }
        return new int[] { g.getFontMetrics().charWidth('M'), top + bottom, top };
    }

    static BufferedImage fontImage(int px, int rgb)
    {
        int[] m = metrics(px);
        BufferedImage img = new BufferedImage(charset.length() * m[0], m[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font(px));
        g.setColor(new Color(rgb));
        for (int k = 0; k < charset.length(); k++)
        {
            g.setClip(k * m[0], 0, m[0], m[1]);
            g.drawString(String.valueOf(charset.charAt(k)), k * m[0], m[2]);
        }
        return img;
    }

    static byte[] fontData(int px) throws IOException
    {
        int[] m = metrics(px);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(m[0]);
        o.writeByte(m[1]);
        o.writeByte(m[1] + 1);
        // Line height below the cell (which also holds accents and descenders): the fixed pages
        // (about, rules) fit 240x320 only with lines of about 12 px.
        o.writeByte(m[1] - 2);
        o.writeUTF(charset);
        return b.toByteArray();
    }

    // ---- sprite sheets ----

    static class Sheet
    {
        List<int[]> frames = new ArrayList<>(); // x, y, w, h, offX, offY
        List<List<String>> ops = new ArrayList<>();
        List<int[]> anims = new ArrayList<>(); // mode, then frame/ticks pairs
        BufferedImage image;

        Sheet(String path) throws IOException
        {
            int x = 0, y = 0, rowH = 0;
            for (String line : Files.readAllLines(new File(src, path).toPath(), StandardCharsets.UTF_8))
            {
                List<String> t = tokens(line);
                if (t.isEmpty())
                    continue;
                if (t.get(0).equals("frame") || t.get(0).equals("blank"))
                {
                    boolean blank = t.get(0).equals("blank");
                    int n = blank ? num(t, 1) : 1;
                    for (int i = 0; i < n; i++)
                    {
                        int w = blank ? 1 : num(t, 1), h = blank ? 1 : num(t, 2);
                        if (x + w > 256)
                        {
                            x = 0;
                            y += rowH;
                            rowH = 0;
                        }
                        frames.add(new int[] { x, y, w, h, blank ? 0 : num(t, 3), blank ? 0 : num(t, 4) });
                        ops.add(blank ? new ArrayList<>() : t.subList(5, t.size()));
                        x += w;
                        rowH = Math.max(rowH, h);
                    }
                }
                else if (t.get(0).equals("anim"))
                {
                    int[] a = new int[1 + 2 * (t.size() - 2)];
                    a[0] = num(t, 1);
                    for (int i = 2; i < t.size(); i++)
                    {
                        String[] ft = t.get(i).split(":");
                        a[2 * i - 3] = Integer.parseInt(ft[0]);
                        a[2 * i - 2] = Integer.parseInt(ft[1]);
                    }
                    anims.add(a);
                }
                else if (t.get(0).equals("animeach"))
                {
                    for (int f = 0; f < frames.size(); f++)
                    {
                        int[] a = new int[1 + 2 * num(t, 1)];
                        for (int i = 0; i < num(t, 1); i++)
                        {
                            a[1 + 2 * i] = f;
                            a[2 + 2 * i] = num(t, 2);
                        }
                        anims.add(a);
                    }
                }
                else
                    throw new IOException(path + ": unknown command " + t.get(0));
            }
            int w = 1;
            for (int[] f : frames)
                w = Math.max(w, f[0] + f[2]);
            image = new BufferedImage(w, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            for (int i = 0; i < frames.size(); i++)
            {
                int[] f = frames.get(i);
                g.setClip(f[0], f[1], f[2], f[3]);
                draw(g, f, ops.get(i));
            }
        }

        static void draw(Graphics2D g, int[] f, List<String> op)
        {
            int x = f[0], y = f[1], w = f[2], h = f[3];
            for (int i = 0; i < op.size(); i++)
            {
                String o = op.get(i);
                g.setColor(color(op.get(++i)));
                if (o.equals("fill"))
                    g.fillRect(x, y, w, h);
                else if (o.equals("border"))
                    g.drawRect(x, y, w - 1, h - 1);
                else if (o.equals("oval"))
                    g.fillOval(x, y, w - 1, h - 1);
                else if (o.equals("figure"))
                {
                    // head, then shoulders and body
                    int hd = w * 2 / 5;
                    g.fillOval(x + (w - hd) / 2, y, hd, hd);
                    g.fillRoundRect(x + w / 8, y + hd + 1, w - w / 4, h - hd - 1, w / 3, w / 3);
                }
                else if (o.equals("text"))
                {
                    int px = Integer.parseInt(op.get(++i));
                    String s = op.get(++i);
                    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, px));
                    java.awt.Rectangle r = g.getFont().createGlyphVector(g.getFontRenderContext(), s).getPixelBounds(null, 0, 0);
                    // a text wider than the frame is squeezed to fit
                    double sx = r.width > w - 1 ? (w - 1) / (double) r.width : 1;
                    java.awt.geom.AffineTransform keep = g.getTransform();
                    g.translate(x + (w - r.width * sx) / 2 - r.x * sx, y + (h - r.height) / 2 - r.y);
                    g.scale(sx, 1);
                    g.drawString(s, 0, 0);
                    g.setTransform(keep);
                }
                else
                    throw new IllegalArgumentException("unknown op " + o);
            }
        }

        byte[] data(boolean withImage) throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeShort(frames.size());
            for (int[] f : frames)
                for (int v : f)
                    o.writeShort(v);
            o.writeShort(anims.size());
            for (int[] a : anims)
            {
                o.writeByte(a[0]);
                o.writeByte(a.length / 2);
                for (int i = 1; i < a.length; i += 2)
                {
                    o.writeShort(a[i]);
                    o.writeByte(a[i + 1]);
                }
            }
            byte[] p = withImage ? png(image) : new byte[0];
            o.writeInt(p.length);
            o.write(p);
            return b.toByteArray();
        }
    }
}
