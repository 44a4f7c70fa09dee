/*
 * Chat row for a plain text message. The text goes into a long-clickable edit-text view, and an
 * action icon marks data that is not ChatMessageData.
 */
package pro.obmetix.app.adapters.holders.message;

import android.content.res.Resources;
import android.view.View;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.MessageAbstractHolder;
import pro.obmetix.app.adapters.holders.interfaces.MessageAdapterInteractionListener;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.messagedata.ChatMessageData;
import pro.obmetix.app.objects.messagedata.MessageData;
import pro.obmetix.app.views.CustomEditText;

public class TextMessageHolder extends MessageAbstractHolder {

	CustomEditText messageMessage;

	public TextMessageHolder(View v, Resources res, MessageAdapterInteractionListener listener) {
		super(v, res, listener);
		messageMessage = (CustomEditText) v.findViewById(R.id.chatMessageMessageText);
		// Long click is enabled on the message text view.
		messageMessage.setLongClickable(true);
	}

	@Override
	public void config(final ServerMessage message) throws NoDataException {
		MessageData abstractData = message.getSpecialData();
		// With no special data, the text and icon are cleared and the base config is skipped.
		if (abstractData == null) {
			messageMessage.setText("");
			messageMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			// ChatMessageData gets no icon; any other MessageData subtype gets action_icn on the
			// left.
			if (abstractData instanceof ChatMessageData) {
				messageMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
			} else {
				messageMessage.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.action_icn, 0, 0, 0);
			}
			messageMessage.setText(abstractData.getMessageText());
			// The base binding runs only after the text and icon are set.
			super.config(message);
		}
	}

}
