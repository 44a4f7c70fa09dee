/*
 * Callbacks from message rows back to their owner: user taps, full-message requests, web-part
 * load, and attachment open or download. Because it extends the image download listener, the same
 * object can also be handed straight to ObmeTixImage.setImageDownloadListener, as the attachment
 * holder does.
 */
package pro.obmetix.app.adapters.holders.interfaces;

import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.views.ObmeTixImage;

public interface MessageAdapterInteractionListener extends ObmeTixImage.ImageDownloadListener {
	
	/**
	 * User from message clicked.
	 * @param userId
	 */
	public void onUserClicked(int userId);
	
	/**
	 * Show full message clicked. Command to download full message to text view.
	 * @param message
	 */
	public void onShowFullMessageClicked(ServerMessage message);
	
	/**
	 * Web part from message loaded into web view.
	 */
	public void onWebPartLoaded();
	
	/**
	 * Attachment clicked to show image or display attachment.
	 * @param fileLink Attachment file link.
	 */
	public void onAttachmentClicked(String fileLink);
	
	/**
	 * Attachment clicked to download file.
	 * @param fileLink Attachment file link.
	 */
	public void onAttachmentDownloadClicked(String fileLink);

}
