import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reads from byte arrays and streams.
 */
public class StreamUtil
{
    public static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    public static short readShort(byte[] data, int offset)
    {
        return (short)((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    /**
     * Skips the length prefix of the entry the stream stands at.
     */
    public static void skipHeader(InputStream in) throws IOException
    {
        for (int i = 0; i < 4; i++)
            in.read();
    }
}
