import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads entries of a pack: int count, then per entry an int length and that many bytes.
 */
public class PakReader
{
    /**
     * Stream standing at the length prefix of the entry; it runs on into the following entries.
     */
    public static InputStream openStream(String pak, int entry, Object midlet) throws IOException
    {
        if (!pak.startsWith("/"))
            pak = "/" + pak;
        DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(pak));
        in.readInt();
        for (int i = 0; i < entry; i++)
        {
            in.readFully(new byte[in.readInt()]);
        }
        return in;
    }

    /**
     * Reads one entry (length and bytes); an empty entry gives null.
     */
    public static byte[] readChunk(InputStream in) throws IOException
    {
        DataInputStream din = new DataInputStream(in);
        int len = din.readInt();
        if (len <= 0)
            return null;
        byte[] data = new byte[len];
        din.readFully(data);
        return data;
    }

    /**
     * Entry bytes, or null when missing or empty.
     */
    public static byte[] readFile(String pak, int entry, Object midlet)
    {
        try
        {
            InputStream in = openStream(pak, entry, midlet);
            byte[] data = readChunk(in);
            in.close();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * PNG entry as an Image, or null when it is missing, empty or not an image.
     */
    public static Image loadImage(String pak, int entry, Object midlet)
    {
        return loadImages(pak, entry, 1, midlet)[0];
    }

    /**
     * count consecutive PNG entries; a bad or empty entry, or a read error, leaves nulls.
     */
    public static Image[] loadImages(String pak, int first, int count, Object midlet)
    {
        Image[] images = new Image[count];
        try
        {
            InputStream in = openStream(pak, first, midlet);
            for (int i = 0; i < count; i++)
            {
                byte[] data = readChunk(in);
                if (data != null)
                    images[i] = Image.createImage(data, 0, data.length);
            }
            in.close();
        }
        catch (Exception e)
        {
        }
        return images;
    }

    public static Sprites[] loadSprites(String pak, int first, int count, Object midlet)
    {
        Sprites[] sprites = new Sprites[count];
        try
        {
            InputStream in = openStream(pak, first, midlet);
            for (int i = 0; i < count; i++)
            {
                byte[] data = readChunk(in);
                sprites[i] = new Sprites();
                if (data != null)
                    sprites[i].loadData(data);
            }
            in.close();
        }
        catch (Exception e)
        {
        }
        return sprites;
    }
}
