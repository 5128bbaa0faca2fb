import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet image with frame rectangles and animations (steps of frame and ticks), read from a
 * sprite entry: frames (x, y, w, h, offX, offY), animations (mode, steps), optional PNG.
 */
public class Sprites
{
    public Image image;
    public int frameHeight;
    /** Per frame: x, y, w, h, offX, offY. */
    public short[][] frames;
    /** Per animation: its steps' frames and ticks, and its mode (a drawRegion transform). */
    public short[][] animFrames;
    public byte[][] animTicks;
    public byte[] modes;

    public void loadImage(Object midlet, String pak, int entry)
    {
        image = PakReader.loadImage(pak, entry, midlet);
    }

    public void loadFrames(Object midlet, String pak, int entry)
    {
        loadData(PakReader.readFile(pak, entry, midlet));
    }

    /**
     * Parses a sprite entry; an embedded PNG replaces the image.
     */
    public void loadData(byte[] data)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int n = in.readUnsignedShort();
            frames = new short[n][6];
            frameHeight = 0;
            for (int i = 0; i < n; i++)
            {
                for (int j = 0; j < 6; j++)
                    frames[i][j] = in.readShort();
                if (frames[i][3] > frameHeight)
                    frameHeight = frames[i][3];
            }
            n = in.readUnsignedShort();
            modes = new byte[n];
            animFrames = new short[n][];
            animTicks = new byte[n][];
            for (int i = 0; i < n; i++)
            {
                modes[i] = in.readByte();
                int steps = in.readUnsignedByte();
                animFrames[i] = new short[steps];
                animTicks[i] = new byte[steps];
                for (int j = 0; j < steps; j++)
                {
                    animFrames[i][j] = in.readShort();
                    animTicks[i][j] = in.readByte();
                }
            }
            int len = in.readInt();
            if (len > 0)
                image = Image.createImage(data, data.length - in.available(), len);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setImage(Image img)
    {
        image = img;
    }

    public void free()
    {
        image = null;
        frames = null;
        animFrames = null;
        animTicks = null;
        modes = null;
    }

    /**
     * Bottom of the step's frame below the draw point: offY + h.
     */
    public int frameOffset(int anim, int step)
    {
        short[] f = frames[animFrames[anim][step]];
        return f[5] + f[3];
    }

    /**
     * Anchor 0 places the frame at its stored offset; other anchors align its rectangle.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int anchor)
    {
        paintFrame(g, frame, x, y, anchor, 0);
    }

    private void paintFrame(Graphics g, int frame, int x, int y, int anchor, int transform)
    {
        short[] f = frames[frame];
        if (anchor == 0)
        {
            x += f[4];
            y += f[5];
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        drawRegion(g, image, x, y, f[0], f[1], f[2], f[3], anchor, transform);
    }

    public int getFrameHeight(int frame)
    {
        return frames[frame][3];
    }

    public int getFrameWidth(int frame)
    {
        return frames[frame][2];
    }

    public int getFrameCount(int anim)
    {
        return animFrames[anim].length;
    }

    public int size()
    {
        return frames.length;
    }

    public int getMode(int anim)
    {
        return modes[anim];
    }

    public void paint(Graphics g, int anim, int step, int x, int y, int anchor, int mode)
    {
        paintFrame(g, animFrames[anim][step], x, y, anchor, mode);
    }

    /**
     * g.drawRegion with the source rectangle clipped to the image.
     */
    public static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int anchor, int transform)
    {
        if (sx < 0)
        {
            w += sx;
            sx = 0;
        }
        if (sy < 0)
        {
            h += sy;
            sy = 0;
        }
        if (sx + w > img.getWidth())
            w = img.getWidth() - sx;
        if (sy + h > img.getHeight())
            h = img.getHeight() - sy;
        if (w > 0 && h > 0)
            g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
    }

    /**
     * A tinted copy: each channel of every visible pixel becomes channel * tint / 256 + scale,
     * capped at 255. keepAlpha keeps each pixel's alpha.
     */
    public static Image recolor(Image img, int rgb, boolean keepAlpha, int scale)
    {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++)
        {
            int p = px[i];
            if (p >>> 24 == 0)
                continue;
            int out = p & 0xFF000000;
            for (int s = 16; s >= 0; s -= 8)
            {
                int c = ((p >> s & 0xFF) * (rgb >> s & 0xFF) >> 8) + scale;
                out |= (c > 255 ? 255 : c) << s;
            }
            px[i] = out;
        }
        return Image.createRGBImage(px, w, h, keepAlpha);
    }
}
