/*
 * Receives what SaxHandler extracts from a message document: attachments, plain text, quoted
 * passages, and a final signal once parsing ends.
 */
package pro.obmetix.app.util.xml;

import pro.obmetix.app.objects.Attachment;
import pro.obmetix.app.objects.QuotedText;

public interface SaxHandlerInteractionListener {
    void addAttachment(Attachment attachment);
    void addText(String text);
    void addQuotedText(QuotedText data);
    void onSaxParsingDone();
}
