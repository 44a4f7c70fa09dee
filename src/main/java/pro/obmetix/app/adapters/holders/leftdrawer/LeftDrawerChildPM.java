/*
 * Left drawer child row for one private-message dialog. It shows the avatar, name, company and
 * unread count of a LeftDrawerPMDialog, and avatar download events go to the listener passed in at
 * construction.
 */
package pro.obmetix.app.adapters.holders.leftdrawer;

import android.view.View;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.ExpandableChildAbstractHolder;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerChildren;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerPMDialog;
import pro.obmetix.app.views.CustomTextView;
import pro.obmetix.app.views.ObmeTixImage;

public class LeftDrawerChildPM extends ExpandableChildAbstractHolder {
	
	/** Avatar of person who send last message to this dialog.*/
	private ObmeTixImage avatarImage;
	
	/** Text view containing text.*/
	private CustomTextView authorName;
	
	/** Text view with unread messages.*/
	private CustomTextView unreadCounter;
	
	/** Text view with name of the company*/
	private CustomTextView authorCompany;

	public LeftDrawerChildPM(View view, ObmeTixImage.ImageDownloadListener listener) {
		super(view);
		avatarImage = (ObmeTixImage) view.findViewById(R.id.leftDrawerPMAutorAvatar);
		// The listener is registered once, for every avatar this holder later loads.
		avatarImage.setImageDownloadListener(listener);
		authorName = (CustomTextView) view.findViewById(R.id.leftDrawerPMAuthor);
		unreadCounter = (CustomTextView) view.findViewById(R.id.leftDrawerPMUnread);
		authorCompany = (CustomTextView) view.findViewById(R.id.leftDrawerPMJob);

	}

	@Override
	public void configure(LeftDrawerChildren childrenData) {
		try {
			LeftDrawerPMDialog data = (LeftDrawerPMDialog) childrenData;
			// The avatar is updated only when the dialog has a user; otherwise setUser is not
			// called.
			if (data.getUser() != null) {
				avatarImage.setUser(data.getUser());
			}
			authorName.setText(data.getText());
			// With no user, the company text is set to null rather than left unchanged.
			authorCompany.setText(data.getUser() != null ? data.getUser().getCompany() : null);
			// The counter is visible only for a positive count. For example, 5 shows "5", and 0
			// hides the view.
			if (data.getUnreadCount() > 0) {
				unreadCounter.setText(String.valueOf(data.getUnreadCount()));
				unreadCounter.setVisibility(View.VISIBLE);
			} else {
				unreadCounter.setVisibility(View.GONE);
			}
		} catch (ClassCastException ex) {
		}		
	}

}
