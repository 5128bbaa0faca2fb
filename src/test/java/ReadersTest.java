/*
 * Builds a small four-entry pack next to the test classes and checks the readers against it:
 * PakReader's entry lookup and chunk reads, TextTable loading and formatting, BitmapFont wrapping
 * and measuring, Sprites and Anim playback from bytes built in memory, and Fixed arithmetic.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pack, text-table, font-metric and fixed-point rules, without the emulator (the font's image
 * entry is empty, so no lcdui image is made).
 */
public class ReadersTest
{
    static final String PAK = "readers-test.pak";

    /** Entries: 0 two texts, 1 empty, 2 font data, 3 three bytes. */
    @BeforeClass
    public static void writePack() throws Exception
    {
        File dir = new File(ReadersTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, PAK)));
        // Layout: an entry count, then each entry as its byte length and its bytes. Entry 0 is 15
        // bytes because writeUTF adds a two-byte length: 2+10 for the first text and 2+1 for X.
        out.writeInt(4);
        out.writeInt(2 + 10 + 2 + 1);
        out.writeUTF("A %0 B 30%");
        out.writeUTF("X");
        out.writeInt(0);
        out.writeInt(4 + 2 + 3);
        out.write(new byte[] { 6, 8, 9, 10 });
        out.writeUTF("ABC");
        out.writeInt(3);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
    }

    @Test
    public void entriesAreFoundAndChunksRunOnAcrossEntries() throws Exception
    {
        InputStream in = PakReader.openStream(PAK, 1, this);
        // Opened at entry 1, the empty entry reads as null, and later reads carry on into entry 2
        // (9 bytes) and then entry 3.
        assertNull(PakReader.readChunk(in));
        assertEquals(9, PakReader.readChunk(in).length);
        assertArrayEquals(new byte[] { 1, 2, 3 }, PakReader.readChunk(in));
        in.close();
        assertArrayEquals(new byte[] { 1, 2, 3 }, PakReader.readFile(PAK, 3, this));
        // A missing pack and an image from the empty entry both give null.
        assertNull(PakReader.readFile("MISSING.PAK", 0, this));
        assertNull(PakReader.loadImage(PAK, 1, this));
    }

    @Test
    public void textTableFillsMissingTextsAndFormatsWithoutTheSharedBuffer()
    {
        // Three texts are asked for but entry 0 holds two, so id 2 comes back as an empty array.
        TextTable t = TextTable.load(this, PAK, 0, 3);
        assertEquals("X", new String(t.get(1)));
        assertEquals(0, t.get(2).length);
        TextTable.resetBuffer();
        TextTable.buffer.append("KEEP");
        // Only %0 is replaced; the % of 30% has no digit after it and stays, and the shared buffer
        // still holds KEEP, so format builds its result elsewhere.
        assertEquals("A HI B 30%", new String(t.format(0, new char[][] { "HI".toCharArray() })));
        assertEquals("KEEP", TextTable.buffer.toString());
        // bufferToChars returns the buffer's text and leaves the buffer empty.
        assertEquals("KEEP", new String(TextTable.bufferToChars(TextTable.buffer)));
        assertEquals(0, TextTable.buffer.length());
        assertEquals(0, TextTable.load(this, "MISSING.PAK", 0, 3).get(2).length);
    }

    @Test
    public void fontWrapsInPlaceAndMeasuresLines()
    {
        BitmapFont f = new BitmapFont(this, PAK, 1, 2);
        char[] text = "AAA BBB CC".toCharArray();
        // Wrapping at width 42 works in place, turning the space before CC into a newline; the
        // String overload instead returns one array per row.
        f.wrapText(text, 42);
        assertEquals("AAA BBB\nCC", new String(text));
        assertArrayEquals(new int[] { 42, 2, 20, 20 }, f.getBounds(text, 0, text.length));
        assertEquals(20, f.getTextHeight(text, 0, text.length));
        char[][] rows = f.wrapText("AB CD EF", 30);
        assertEquals(2, rows.length);
        assertEquals("AB CD", new String(rows[0]));
        assertEquals("EF", new String(rows[1]));
    }

    @Test
    public void animationPlaysOnceOrLoopsForTicks() throws Exception
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        for (int i = 0; i < 2; i++)
            for (int v = 0; v < 6; v++)
                out.writeShort(v == 3 ? 40 + i : v == 5 ? 50 : 0);
        out.writeShort(2);
        out.write(new byte[] { 0, 2, 0, 0, 1, 0, 1, 1 });
        out.write(new byte[] { 0, 1, 0, 1, 3 });
        out.writeInt(0);
        Sprites s = new Sprites();
        s.loadData(bytes.toByteArray());
        assertEquals(91, s.frameOffset(1, 0));
        assertEquals(41, s.frameHeight);
        Anim a = new Anim(s);
        // play(1) is still running after two updates and stops on the third at sprite frame 1;
        // playIdle(3) then loops until its third update, ending with tick 3.
        a.play(1);
        for (int i = 0; i < 2; i++)
            a.update();
        assertTrue(a.isPlaying());
        a.update();
        assertFalse(a.isPlaying());
        assertEquals(1, a.getSpriteFrame());
        a.playIdle(3);
        a.update();
        a.update();
        assertEquals(0, a.getFrame());
        assertTrue(a.isPlaying());
        a.update();
        assertFalse(a.isPlaying());
        assertEquals(3, a.getTick());
    }

    @Test
    public void fixedPointArithmetic()
    {
        // 7 x 1.5 = 10.5 and 0.113 x 240 = 27.12 come back as 10 and 27, so toInt drops the
        // fraction of these positive values.
        assertEquals(10, Fixed.mul(Fixed.fromInt(7), Fixed.parse("1.5")).toInt());
        assertEquals(60, Fixed.mul(Fixed.parse("0.25"), Fixed.fromInt(240)).toInt());
        assertEquals(15, Fixed.div(Fixed.fromInt(240), Fixed.fromInt(16)).toInt());
        assertEquals(0, Fixed.mul(Fixed.ZERO, Fixed.fromInt(320)).toInt());
        assertEquals(27, Fixed.mul(Fixed.parse("0.113"), Fixed.fromInt(240)).toInt());
    }
}
