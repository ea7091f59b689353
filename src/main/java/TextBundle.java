/*
 * Reads a UTF-8 resource through the MIDlet's class in the constructor, splits it into lines and
 * each line at its first '=', and stores the pairs; getText then looks values up by exact key.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

// Texts by key, read from a UTF-8 resource of key=value lines
public class TextBundle {

    private Hashtable texts = new Hashtable();

    public TextBundle(MIDlet midlet, String path) throws IOException {
        InputStreamReader reader = new InputStreamReader(midlet.getClass().getResourceAsStream(path), "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;

        while ((c = reader.read()) != -1) {
            if (c == '\n') {
                addLine(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        // Stores the last line when the file has no final newline.
        addLine(line.toString());
        reader.close();
    }

    private void addLine(String line) {
        int i = line.indexOf('=');
        // Skips lines without '=' or with an empty key; "a=b=c" maps "a" to "b=c", and a repeated
        // key keeps its last value.
        if (i > 0) {
            texts.put(line.substring(0, i), line.substring(i + 1));
        }
    }

    public String getText(String key) {
        // Returns null for an unknown key.
        return (String) texts.get(key);
    }
}
