/*
 * Chat row for a deleted message. It shows the base message layout with the profile area dimmed.
 */
package pro.obmetix.app.adapters.holders.message;

import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.MessageAbstractHolder;
import pro.obmetix.app.adapters.holders.interfaces.MessageAdapterInteractionListener;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.objects.ServerMessage;

public class DeletedMessageHolder extends MessageAbstractHolder {
	/**
	 * Relative layout with deleted messages.
	 */
	private RelativeLayout layout;

	public DeletedMessageHolder(View v, Resources res, MessageAdapterInteractionListener listener) {
		super(v, res, listener);
		layout = (RelativeLayout) v.findViewById(R.id.chatMessageProfileInfo);
		// Set once at construction, so every message bound here shows the profile block at 40%
		// opacity.
		layout.setAlpha(0.4f);
	}
	
	@Override
	public void config(final ServerMessage message) {
		// The base holder's NoDataException is caught and printed here, so this override declares
		// no checked exception.
		try {
			super.config(message);
		} catch (NoDataException e) {
			e.printStackTrace();
		}
	}

}
