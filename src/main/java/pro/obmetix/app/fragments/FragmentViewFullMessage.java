/*
 * Shows one chat message in full, read from the application-wide message slot when the view is
 * built, so that slot must be set before this fragment's view is created. onCreateView inflates
 * the screen and picks one of three ViewStubs by message kind: attachment chat messages, quote
 * chat messages, and plain text for everything else. Each path inflates its stub and fills the
 * shared author header through suplyCommonInfo. Tapping the header opens the author's profile,
 * passing on the send-message flag received through newInstance.
 */
package pro.obmetix.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;

import org.json.JSONException;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.ProfileActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.objects.Attachment;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.messagedata.ChatMessageData;
import pro.obmetix.app.views.CustomEditText;
import pro.obmetix.app.views.CustomTextView;
import pro.obmetix.app.views.CustomWebView;
import pro.obmetix.app.views.ObmeTixImage;

public class FragmentViewFullMessage extends AbstractFragment {
	
	/**
	 * Taken from MainApplication in onCreateView, so it is null before then; the profile click
	 * listener reads it later.
	 */
	private ServerMessage messageToView;
	/**
	 * Read from the arguments in onCreate and passed unchanged to ProfileActivity.
	 */
	private boolean canSendMessage;
	/**
	 * Must exist before any show method runs, because suplyCommonInfo formats the message time
	 * with it as 24-hour time, then day, month and four-digit year, separated by " | ".
	 */
	private SimpleDateFormat curFormater;
	
	// Creates the fragment, passing the send-message permission as argument
	public static FragmentViewFullMessage newInstance(boolean canSendMessage) {
		FragmentViewFullMessage fragment = new FragmentViewFullMessage();
		Bundle args = new Bundle();
		args.putBoolean("param", canSendMessage);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key matches newInstance; arguments are only set when the fragment is built through
		// that factory.
		canSendMessage = getArguments().getBoolean("param");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_full_message, container, false);
		messageToView = MainApplication.getChatMessageToView();
		curFormater = new SimpleDateFormat("HH:mm | dd.MM.yyyy");
		// updateTexts looks up the title inside mainView, so it must run after inflation.
		updateTexts();

		// The cast to ChatMessageData happens only for ChatMessage; other message types, and chat
		// data types other than attachment or quote, fall through to the plain text layout.
		switch (messageToView.getMessageType()) {
		case ChatMessage:
			ChatMessageData data = (ChatMessageData) messageToView.getSpecialData();
			switch (data.getType()) {
			case ATTACHMENT_MESSAGE:
				showFullAttachmentMessage(mainView);
				break;
			case QUOTE_MESSAGE:
				showFullQuoteMessage(mainView);
				break;
			default:
				showFullTextMessage(mainView);
				break;
			}
			break;

		default:
			showFullTextMessage(mainView);
			break;
		}

		return mainView;
	}

	// Default; plain text message
	private void showFullTextMessage(final View mainView) {
		// Each onCreateView call inflates exactly one of the three stubs, so the other two stay
		// uninflated.
		RelativeLayout layout = (RelativeLayout) ((ViewStub) mainView.findViewById(R.id.textViewStub)).inflate();
		suplyCommonInfo(layout);
		CustomEditText messageCT = (CustomEditText) layout.findViewById(R.id.chatMessageMessageText);
		// The height and line limits are lifted so the whole message text shows.
		messageCT.setMaxHeight(-1);
		messageCT.setMaxLines(Integer.MAX_VALUE);
		messageCT.setText(messageToView.getSpecialData().getMessageText());
	}

	// Quote message; the page is chat content with its CSS inlined, so it runs no script and reads
	// no local file
	private void showFullQuoteMessage(final View mainView) {
		RelativeLayout layout = (RelativeLayout) ((ViewStub) mainView.findViewById(R.id.quoteViewStub)).inflate();
		suplyCommonInfo(layout);
		CustomWebView webView = (CustomWebView) layout.findViewById(R.id.chatMessageQuoteWebView);
		webView.setMaxHeightPixels(-1);
		// WRAP_CONTENT lets the loaded page decide the view's height.
		webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setVerticalScrollBarEnabled(false);
		// SINGLE_COLUMN fits the content to the view's width.
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// The message text is loaded as an HTML string, and with a null base URL relative
		// references in it have no site to resolve against.
		webView.loadDataWithBaseURL(null, messageToView.getSpecialData().getMessageText().toString(), "text/html", "utf-8", null);
	}

	// Attachment message
	private void showFullAttachmentMessage(final View mainView) {
		RelativeLayout layout = (RelativeLayout) ((ViewStub) mainView.findViewById(R.id.attachmentViewStub)).inflate();
		suplyCommonInfo(layout);
		final ChatMessageData messageData = (ChatMessageData) messageToView.getSpecialData();
		final Attachment messageAttachment = messageData.getAttachment();
		final ObmeTixImage chatMessageAttachmentImage = (ObmeTixImage) layout.findViewById(R.id.chatMessageAttachmentImage);
		// The fragment gets the download callbacks for the preview image, as it does for the
		// avatar.
		chatMessageAttachmentImage.setImageDownloadListener(this);
		chatMessageAttachmentImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the preview and tapping the download icon pass the same file link, but
				// to different handlers.
				onAttachmentClicked(messageAttachment.getFileLink());
			}
		});
		final CustomTextView chatMessageAttachmentName = (CustomTextView) layout.findViewById(R.id.chatMessageAttachmentName);
		chatMessageAttachmentName.setText(messageData.getMessageText());
		final CustomTextView chatMessageAttachmentSize = (CustomTextView) layout.findViewById(R.id.chatMessageAttachmentSize);
		chatMessageAttachmentSize.setText(messageAttachment.getFileLength());
		final ImageView chatMessageAttachmentDownload = (ImageView) layout.findViewById(R.id.chatMessageAttachmentDownload);
		chatMessageAttachmentDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onAttachmentDownloadClicked(messageData.getAttachment().getFileLink());
				
			}
		});

		// Only image attachments get a preview and a download icon; other files show just their
		// name and size. The preview URL is built from a string resource and the attachment id,
		// not from the file link.
		if (messageData.getAttachment().isImage()) {
			chatMessageAttachmentImage.setImageLink(MAHttpClientManager.getFullLink(R.string.no_translate_attachment_preview, messageAttachment.getId()), true);
			chatMessageAttachmentImage.setVisibility(View.VISIBLE);
			chatMessageAttachmentDownload.setVisibility(View.VISIBLE);
		} else {
			chatMessageAttachmentImage.setVisibility(View.GONE);
			chatMessageAttachmentDownload.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works on whichever stub layout was inflated, so all three layouts must contain these header
	 * ids.
	 */
	private void suplyCommonInfo(final View v) {
		RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.chatMessageProfileInfo);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent in = new Intent(activity, ProfileActivity.class);
					// The user travels to ProfileActivity as a JSON string; if serialization
					// throws, the trace is printed and no profile opens.
					in.putExtra(ProfileActivity.USER_PARAM_DATA, messageToView.getUser().toJSON().toString());
					in.putExtra(ProfileActivity.USER_CAN_SEND_MESSAGE, canSendMessage);
					startActivity(in);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		final ObmeTixImage messageAvatar = (ObmeTixImage)v.findViewById(R.id.messageListItemAvatar);
		messageAvatar.setImageDownloadListener(this);
		// This reads the same application slot that onCreateView stored in messageToView.
		final RoomUser user = MainApplication.getChatMessageToView().getUser();
		messageAvatar.setUser(user);

		final CustomTextView messageFullName = (CustomTextView)v.findViewById(R.id.chatMessageFullName);
		messageFullName.setText(user.getUserName());

		final CustomTextView messageJob = (CustomTextView)v.findViewById(R.id.chatMessageAditionalInfo);
		messageJob.setText(user.getCompany());

		final CustomTextView positiveMark = (CustomTextView)v.findViewById(R.id.chatMessagePositive);
		// The counts are turned into strings so setText treats them as text and not as resource
		// ids.
		positiveMark.setText(String.valueOf(user.getRatings().getPositiveRating()));

		final CustomTextView negativeMark = (CustomTextView)v.findViewById(R.id.chatMessageNegative);
		negativeMark.setText(String.valueOf(user.getRatings().getNegativeRating()));

		final CustomTextView thanksMark = (CustomTextView)v.findViewById(R.id.chatMessageThanks);
		thanksMark.setText(String.valueOf(user.getRatings().getThanksRating()));

		final CustomTextView trustMark = (CustomTextView)v.findViewById(R.id.chatMessageTrust);
		trustMark.setText(String.valueOf(user.getRatings().getTrustRating()));

		final CustomTextView messageTime = (CustomTextView)v.findViewById(R.id.chatMessageMessageTime);
		messageTime.setText(curFormater.format(MainApplication.getChatMessageToView().getCreatedDate()));
	}
	
	@Override
	public void updateTexts() {
		// The title comes from the string manager with no format arguments.
		stringManager.setTextToView((CustomTextView)mainView.findViewById(R.id.fullMessageTitle), R.string.message, new Object[]{});
	}

}
