/*
 * A chat message whose HTML text is passed through Android's Html converter only to reach its SAX
 * reader. At that point a SaxHandler takes over and reports back through the listener methods
 * here, which fill the attachment and the quoted-text list. onSaxParsingDone then picks the
 * message type and display text: plain text, the attachment's file name, or sorted and rendered
 * quotes. The edited, deleted and unread flags belong to the parent and change through update.
 */
package pro.obmetix.app.objects.messagedata;

import android.text.Editable;
import android.text.Html;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.XMLReader;

import pro.obmetix.app.objects.Attachment;
import pro.obmetix.app.objects.QuotedText;
import pro.obmetix.app.util.QuotedMessagesComparator;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.util.xml.SaxHandler;
import pro.obmetix.app.util.xml.SaxHandlerInteractionListener;

public class ChatMessageData extends MessageData implements
    SaxHandlerInteractionListener {

  public enum CHAT_MESSAGE_TYPE {
    CHAT_MESSAGE, QUOTE_MESSAGE, ATTACHMENT_MESSAGE
  }

  public final static String       TAG_TEXT        = "htmlText";

  private CHAT_MESSAGE_TYPE        type;

  private String                   sourceText;

  private ArrayList<QuotedText>    quotedTexts;

  private Attachment               attachment;

  public ChatMessageData() {
  }

  /**
   * Keys match ignoring case, and each flag key replaces only its own flag. A JSON null for the
   * text becomes an empty string. The text is parsed as soon as its key is read, so flags that
   * come after it do not change the result.
   */
  public ChatMessageData(JsonReader jsonReader) throws IOException {
    String key;

    jsonReader.beginObject();
    while (jsonReader.peek() != JsonToken.END_OBJECT) {
      key = jsonReader.nextName();
      if (key.equalsIgnoreCase("edited")) {
        update(jsonReader.nextBoolean(), isDeleted(), isUnread());
      } else if (key.equalsIgnoreCase("isDeleted")) {
        update(isEdited(), jsonReader.nextBoolean(), isUnread());
      } else if (key.equalsIgnoreCase("isUnread")) {
        update(isEdited(), isDeleted(), jsonReader.nextBoolean());
      } else if (key.equalsIgnoreCase(TAG_TEXT)) {
        if (jsonReader.peek() == JsonToken.NULL) {
          sourceText = "";
          jsonReader.nextNull();
        } else {
          sourceText = jsonReader.nextString();
        }
        parseTextData(sourceText);
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  @Override
  public void updateMessageText() {
  }

  public void update(boolean edited, boolean deleted, boolean unread,
      String text) {
    update(edited, deleted, unread);
    // The stored text is tag-cleaned here, while the JSON constructor stores it as received. Both
    // paths clean the text again before parsing.
    sourceText = Utils.cleaTags(text);
    parseTextData(sourceText);
  }

  /**
   * The Spanned result is discarded, so the call is made only for its reader. handleTag fires for
   * tags the converter does not handle itself. parse then replaces the reader's content handler,
   * so later SAX events go to SaxHandler instead of the converter.
   */
  private void parseTextData(String dataToParse) {
    Html.fromHtml(Utils.cleaTags(dataToParse), null, new Html.TagHandler() {

      @Override
      public void handleTag(boolean opening, String tag, Editable output,
          XMLReader xmlReader) {
        parse(xmlReader);
      }
    });
  }

  /**
   * Clears the attachment and quotes before the handler starts, so results from earlier text do
   * not carry over. The list is reused rather than replaced, so a reference taken from
   * getQuotedTexts also sees the clear.
   */
  protected void parse(org.xml.sax.XMLReader xmlReader) {
    attachment = null;
    if (quotedTexts == null) {
      quotedTexts = new ArrayList<QuotedText>();
    }
    quotedTexts.clear();
    xmlReader.setContentHandler(new SaxHandler(this));
  }

  public Attachment getAttachment() {
    return attachment;
  }

  public ArrayList<QuotedText> getQuotedTexts() {
    return quotedTexts;
  }

  @Override
  public String getSourceText() {
    String result;
    // Plain and attachment messages return the formatted text, which for an attachment is its file
    // name. Quote messages return the stored source text instead.
    switch (type) {
      case CHAT_MESSAGE:
      case ATTACHMENT_MESSAGE:
        result = getMessageText().toString();
        break;
      default:
        result = sourceText;
    }
    return result;
  }

  public CHAT_MESSAGE_TYPE getType() {
    return type;
  }

  /**
   * With no quotes and no attachment the type is CHAT_MESSAGE, which keeps whatever text addText
   * set. An attachment alone gives ATTACHMENT_MESSAGE. Any quote gives QUOTE_MESSAGE, even when an
   * attachment was also found. Quotes are sorted before WebQuotedText renders them against the
   * source text.
   */
  @Override
  public void onSaxParsingDone() {
    if (quotedTexts.isEmpty()) {
      if (attachment == null) {
        type = CHAT_MESSAGE_TYPE.CHAT_MESSAGE;
      } else {
        type = CHAT_MESSAGE_TYPE.ATTACHMENT_MESSAGE;
        // в данном случае в качетве текста подставляем имя файла
        setMessageText(attachment.getFileName());
      }
    } else {
      type = CHAT_MESSAGE_TYPE.QUOTE_MESSAGE;
      Collections.sort(quotedTexts, new QuotedMessagesComparator());
      String unquoteText = new WebQuotedText(quotedTexts, sourceText)
          .getTextToDraw();
      CharSequence textToSet = stringManager.getQuotedText(unquoteText);
      setMessageText(textToSet);
    }
  }

  @Override
  public void addAttachment(Attachment attachment) {
    this.attachment = attachment;
  }

  @Override
  public void addQuotedText(QuotedText quotedText) {
    quotedTexts.add(quotedText);
  }

  @Override
  public void addText(String text) {
    setMessageText(text);
  }


  public interface CatMessageInteractionListener {

    void addAttachment(Attachment attachment);

    void addQuotedText(QuotedText quotedText);

    void addMessageText(String text);
  }
}
