import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * One table of texts read from a pack entry, plus a shared buffer for building page texts.
 */
public class TextTable
{
    public static StringBuffer buffer = new StringBuffer();

    public char[][] texts;

    public static void resetBuffer()
    {
        buffer.setLength(0);
    }

    /**
     * Copies the contents out and empties the buffer.
     */
    public static char[] bufferToChars(StringBuffer sb)
    {
        char[] chars = new char[sb.length()];
        sb.getChars(0, chars.length, chars, 0);
        sb.setLength(0);
        return chars;
    }

    public static char[] intToChars(int i)
    {
        return String.valueOf(i).toCharArray();
    }

    public static char[] fromString(String s)
    {
        return s.toCharArray();
    }

    public static void append(StringBuffer sb, String s)
    {
        sb.append(s);
    }

    public static void appendChars(StringBuffer sb, char[] chars)
    {
        sb.append(chars);
    }

    public static void prepend(String s, StringBuffer sb)
    {
        sb.insert(0, s);
    }

    /**
     * count writeUTF strings from one entry; texts the entry lacks are empty.
     */
    public static TextTable load(Object midlet, String pak, int entry, int count)
    {
        TextTable table = new TextTable();
        table.texts = new char[count][];
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(PakReader.readFile(pak, entry, midlet)));
            for (int i = 0; i < count && in.available() > 0; i++)
                table.texts[i] = in.readUTF().toCharArray();
        }
        catch (Exception e)
        {
        }
        for (int i = 0; i < count; i++)
            if (table.texts[i] == null)
                table.texts[i] = new char[0];
        return table;
    }

    /**
     * The stored array itself, so in-place wrapping sticks.
     */
    public char[] get(int id)
    {
        return texts[id];
    }

    public void set(int id, char[] text)
    {
        texts[id] = text;
    }

    /**
     * Text id with each '%' and digit k replaced by args[k]; any other '%' stays.
     */
    public char[] format(int id, char[][] args)
    {
        char[] src = texts[id];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < src.length; i++)
        {
            int k = i + 1 < src.length ? src[i + 1] - '0' : -1;
            if (src[i] == '%' && k >= 0 && k < args.length)
            {
                sb.append(args[k]);
                i++;
            }
            else
                sb.append(src[i]);
        }
        return bufferToChars(sb);
    }
}
