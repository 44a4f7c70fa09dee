/*
 * Turns SAX events from a message document into callbacks on a SaxHandlerInteractionListener.
 * Character data collects in one StringBuilder. A quote element parks the surrounding buffer on a
 * stack and opens a fresh one, and its closing tag hands the finished QuotedText to the listener
 * and resumes the outer buffer. For example, <xmsg>a<quote>b</quote>c</xmsg> reports the quote "b"
 * and then the text "ac". A fileTransfer element builds an Attachment whose link is the element's
 * text, and endDocument signals completion.
 */
package pro.obmetix.app.util.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pro.obmetix.app.objects.Attachment;
import pro.obmetix.app.objects.QuotedText;

public class SaxHandler extends DefaultHandler {
    private static final String FILE_TRANSFER = "fileTransfer";
    private static final String QOUTED_TEXT = "quote";

    private SaxHandlerInteractionListener listener;
    private boolean parseAttachment;
    private boolean parseQuotedText;
    private StringBuilder elementText;
    private Attachment attachment;
    private ArrayList<QuotedText> quotedText;
    /**
     * Stack of buffers interrupted by open quote elements; the last entry is the parent buffer of
     * the innermost open quote.
     */
    private ArrayList<StringBuilder> outerText;
    /**
     * Index of the innermost open quote in quotedText. It stays at quotedText.size() - 1 because
     * both lists grow and shrink only at their ends, and -1 means no quote is open.
     */
    private int quotedCounter;

    public SaxHandler(SaxHandlerInteractionListener listener) {
        super();
        this.listener = listener;
        quotedText = new ArrayList<QuotedText>();
        outerText = new ArrayList<StringBuilder>();
        quotedCounter = -1;
        elementText = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // check here what element was passed - file or quoted text
        if (qName.equalsIgnoreCase(FILE_TRANSFER)) {
            elementText = new StringBuilder();
            attachment = new Attachment(attributes);
            parseAttachment = true;
        }
        if (qName.equalsIgnoreCase(QOUTED_TEXT)) {
            // The text around the quote is kept aside until the quote closes.
            outerText.add(elementText);
            elementText = new StringBuilder();
            quotedText.add(new QuotedText(attributes));
            quotedCounter++;
            parseQuotedText = true;
        }
        if (qName.equalsIgnoreCase("xmsg")) {
            elementText = new StringBuilder();
        }
        if (qName.equalsIgnoreCase("br") && elementText != null) {
            elementText.append("\n");
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so the link is reset from the whole
        // buffer each time rather than from this chunk alone.
        elementText.append(new String(ch, start, length));
        if (parseAttachment) {
            attachment.setFileLink(elementText.toString());
        } else if (parseQuotedText) {

        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equalsIgnoreCase(FILE_TRANSFER)) {
            listener.addAttachment(attachment);
            parseAttachment = false;
        } else if (qName.equalsIgnoreCase(QOUTED_TEXT)) {
            QuotedText qt = quotedText.remove(quotedCounter);
            qt.setMessageText(elementText.toString());
            quotedCounter--;
            parseQuotedText = false;
            listener.addQuotedText(qt);
            // Restores the buffer that was active before the quote opened, so text after the quote
            // continues it.
            elementText = outerText.remove(outerText.size() - 1);
        } else if (qName.equalsIgnoreCase("html") || qName.equalsIgnoreCase("xmsg") && attachment == null) {
            listener.addText(elementText.toString());
        }
    }

    @Override
    public void endDocument() throws SAXException {
        listener.onSaxParsingDone();
    }


}
