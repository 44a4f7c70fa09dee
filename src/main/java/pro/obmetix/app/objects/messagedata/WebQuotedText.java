package pro.obmetix.app.objects.messagedata;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pro.obmetix.app.R;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.QuotedText;
import pro.obmetix.app.util.RegularExpresionsManager;

/**
 * Rewrites quoted text into HTML in two regex passes, first over closing quote tags and then over
 * opening ones, taking author names from the list by match index. Closing tags near the end get an
 * author line and the rest a dashed separator. The first opening tag starts the container div, and
 * from the fourth on each gets an author header. The constructor runs the whole transformation.
 */
public class WebQuotedText {

    private static final int MAXIMUM_FANCY_QUOTS = 3;
    private ArrayList<QuotedText> quots;
    private String sourceText;
    private String textToDraw;

    public WebQuotedText(ArrayList<QuotedText> mQuots, String text) {
        quots = mQuots;
        sourceText = text;
        prepareText();
    }

    private void prepareText() {
        if (sourceText != null) {
            Matcher mat = null;
            int counter = 0;
            Pattern pat = RegularExpresionsManager.getInstance().getCloseQuotPattern();
            StringBuffer sb = new StringBuffer();
            mat = pat.matcher(sourceText);
            // The number of split pieces decides which closing tags count as the last ones; split
            // drops trailing empty pieces, so text ending in a closing tag yields one fewer.
            String[] res = pat.split(sourceText);
            int l = res.length;
            // only the last few quotes get an author line, older ones get a plain separator
            while (mat.find()) {
                String newString;
                // With l = 6, counters 0 and 1 get the dashed separator and 2 to 4 get an author
                // line; at counter 4 (l - 2) the container's closing div is appended.
                if (counter > l - MAXIMUM_FANCY_QUOTS - 2) {
                    String containerEnd = counter == l - 2 ? "</div>" : "";
                    // Authors are looked up by match index, so quots needs an entry for every
                    // match that reaches this branch.
                    newString = String.format("</quote><div class=\"author\">%1$s %2$s</div>%3$s", StringManager.getInstance().getStringByResID(R.string.from), htmlEncode(quots.get(counter).getAuthorName()), containerEnd);
                } else {
                    newString = "</quote>--------------" + "<br />";
                }
                // quoteReplacement stops a $ or backslash in an author name from being read as a
                // group reference.
                mat.appendReplacement(sb, Matcher.quoteReplacement(newString));
                counter++;
            }
            mat.appendTail(sb);
            counter = 0;
            String text = sb.toString();
            pat = RegularExpresionsManager.getInstance().getOpenQuotPattern();
            mat = pat.matcher(text);
            sb = new StringBuffer();
            pat.split(text);
            while (mat.find()) {
                String newString;
                if (counter < MAXIMUM_FANCY_QUOTS) {
                    if (counter == 0) {
                        newString = "<div class=\"quote_container\"><quote ";
                    } else {
                        // The second and third opening tags stay as they are: with no
                        // appendReplacement here, they are copied unchanged by the next
                        // replacement or by appendTail.
                        counter++;
                        continue;
                    }
                } else {
                    newString = String.format("<div class=\"authorMore\">%1$s %2$s</div>--------------" + "<quote ", htmlEncode(quots.get(counter).getAuthorName()),
                            StringManager.getInstance().getStringByResID(R.string.wrote));
                }
                mat.appendReplacement(sb, Matcher.quoteReplacement(newString));
                counter++;
            }
            mat.appendTail(sb);
            textToDraw = sb.toString();

        } else {
            textToDraw = new String();
        }
    }

    public String getTextToDraw() {
        return textToDraw;
    }

    /**
     * Passes null through, which String.format then prints as "null".
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
