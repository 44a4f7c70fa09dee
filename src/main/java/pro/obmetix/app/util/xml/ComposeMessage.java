/*
 * Holds message texts, each paired with the list of quoted passages that belongs to it, in a hash
 * map keyed by the text.
 */
package pro.obmetix.app.util.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pro.obmetix.app.objects.QuotedText;

public class ComposeMessage {
    private HashMap<String, ArrayList<QuotedText>> messageData;

    public ComposeMessage() {
        messageData = new HashMap<String, ArrayList<QuotedText>>();
    }

    /**
     * The message text itself is the key, so adding the same text twice keeps only the last quote
     * list.
     */
    public void addData(String messageText, ArrayList<QuotedText> quotedText) {
        messageData.put(messageText, quotedText);
    }

    public Map.Entry<String, ArrayList<QuotedText>> getEntry(int position) {
        return null;
    }
}
