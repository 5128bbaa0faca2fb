/*
 * Checks that every text source of es, fr, it and de (ui, speech, hints and each career file) has
 * exactly the English non-empty ids and only upper-case texts; read parses one source into a map
 * sorted by id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Test;

/** The texts of the four other languages (issue 6): same non-empty ids as English, upper case. */
public class LanguageTextsTest
{
    static final String[] LANGS = { "es", "fr", "it", "de" };

    /** The non-empty texts of a pack source file (lines ID=TEXT, as build/Packer.java reads them). */
    static TreeMap<Integer, String> read(final String path) throws Exception
    {
        final TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
        for (final String line : Files.readAllLines(new File("src/main/pak/" + path).toPath(), StandardCharsets.UTF_8))
        {
            final int eq = line.indexOf('=');
            // Comment lines, lines without '=', and blank texts are skipped; only the id is
            // trimmed, the text keeps its spaces and has each literal \n turned into a newline, so
            // 12=A\nB maps 12 to A, a newline and B. A later line with the same id replaces the
            // earlier one, and a non-numeric id throws.
            if (!line.startsWith("#") && eq >= 0 && line.substring(eq + 1).trim().length() > 0)
                texts.put(Integer.parseInt(line.substring(0, eq).trim()), line.substring(eq + 1).replace("\\n", "\n"));
        }
        return texts;
    }

    @Test
    public void everyLanguageHasTheEnglishIds() throws Exception
    {
        final String[] names = new File("src/main/pak/career/en").list();
        assertEquals(10, names.length);
        // Each entry is a pattern whose %s becomes the language code: the three fixed texts, then
        // the ten career files.
        final String[] files = new String[3 + names.length];
        files[0] = "text/%s/ui.txt";
        files[1] = "text/%s/speech.txt";
        files[2] = "text/%s/hints.txt";
        for (int i = 0; i < names.length; ++i)
            files[3 + i] = "career/%s/" + names[i];
        for (final String file : files)
        {
            final TreeMap<Integer, String> en = read(String.format(file, "en"));
            assertTrue(file, en.size() > 0);
            for (final String lang : LANGS)
            {
                final String path = String.format(file, lang);
                final TreeMap<Integer, String> texts = read(path);
                for (final Integer id : en.keySet())
                    assertTrue(path + " lacks id " + id, texts.containsKey(id));
                // With every English id already found, equal sizes mean the language has no extra
                // ids.
                assertEquals(path + " has ids English lacks", en.size(), texts.size());
                for (final String text : texts.values())
                    assertEquals(path, text.toUpperCase(), text);
            }
        }
    }
}
