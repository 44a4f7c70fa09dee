/*
 * Chat row that shows a quote message as HTML in a WebView. The view's settings are fixed once in
 * the constructor, and each config loads the message text as an HTML page.
 */
package pro.obmetix.app.adapters.holders.message;

import android.content.res.Resources;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.MessageAbstractHolder;
import pro.obmetix.app.adapters.holders.interfaces.MessageAdapterInteractionListener;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.messagedata.MessageData;

/** Quote message: chat content with its CSS inlined, so it runs no script and reads no local file. */
public class WebQuoteMessageHolder extends MessageAbstractHolder {
	
	private WebView webView;

	public WebQuoteMessageHolder(View v, Resources res, MessageAdapterInteractionListener listener) {
		super(v, res, listener);
		webView = (WebView) v.findViewById(R.id.chatMessageQuoteWebView);
		// Script and file access are switched off, and images still load automatically.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setVerticalScrollBarEnabled(false);
		// The single-column layout fits the content to the view's width.
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
		webView.getSettings().setDefaultTextEncodingName("utf-8");
	}

	@Override
	public void config(final ServerMessage message) throws NoDataException {
		MessageData data = message.getSpecialData();
		// With no special data, nothing is loaded and the base config is skipped.
		if (data != null) {
			// The base URL is null and the encoding is utf-8, so the message text is shown as a
			// standalone HTML document.
			webView.loadDataWithBaseURL(null, data.getMessageText().toString(),
					"text/html", "utf-8", null);
			super.config(message);
		}
	}
	
	 
}
