/*
 * Chat row for a message with a file attachment. config takes the attachment from the message's
 * ChatMessageData and fills in the name and size. For images it shows a preview and a download
 * button, then hands the message to the base holder. The two click listeners set up in the
 * constructor read the link stored by the latest config.
 */
package pro.obmetix.app.adapters.holders.message;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.MessageAbstractHolder;
import pro.obmetix.app.adapters.holders.interfaces.MessageAdapterInteractionListener;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.objects.Attachment;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.messagedata.ChatMessageData;
import pro.obmetix.app.views.CustomTextView;
import pro.obmetix.app.views.ObmeTixImage;

public class AttachmentMessageHolder extends MessageAbstractHolder {
	
	/**
	 * Written by config and read by both click listeners at click time, so a reused holder always
	 * reports the link of the message it currently shows.
	 */
	private String attachmentLink;
	
	private ObmeTixImage chatMessageAttachmentImage;
	
	private CustomTextView chatMessageAttachmentName;
	
	private CustomTextView chatMessageAttachmentSize;
	
	private ImageView chatMessageAttachmentDownload;

	public AttachmentMessageHolder(View v, Resources res, final MessageAdapterInteractionListener listener) {
		super(v, res, listener);
		chatMessageAttachmentImage = (ObmeTixImage) v.findViewById(R.id.chatMessageAttachmentImage);
		chatMessageAttachmentImage.setImageDownloadListener(listener);
		chatMessageAttachmentImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				listener.onAttachmentClicked(attachmentLink);
			}
		});
		chatMessageAttachmentName = (CustomTextView) v.findViewById(R.id.chatMessageAttachmentName);
		chatMessageAttachmentSize = (CustomTextView) v.findViewById(R.id.chatMessageAttachmentSize);
		chatMessageAttachmentDownload = (ImageView) v.findViewById(R.id.chatMessageAttachmentDownload);
		chatMessageAttachmentDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				listener.onAttachmentDownloadClicked(attachmentLink);
			}
		});
	}
	
	@Override
	public void config(ServerMessage message) throws NoDataException {
		// The special data must be a ChatMessageData or null; any other type makes this cast throw
		// ClassCastException.
		ChatMessageData messageData = (ChatMessageData) message.getSpecialData();
		if (messageData != null) {
			Attachment attachment = messageData.getAttachment();
			// The views and the base config are updated only when both the message data and its
			// attachment exist.
			if (attachment != null) {
				attachmentLink = attachment.getFileLink();
				chatMessageAttachmentName.setText(messageData.getMessageText());
				chatMessageAttachmentSize.setText(attachment.getFileLength());
				// Only images get a preview and a download button; other files hide both, leaving
				// just the name and size.
				if (attachment.isImage()) {
					// The preview address is built from the attachment id, not from the file link
					// used for clicks.
					String imageLink = MAHttpClientManager.getFullLink(R.string.no_translate_attachment_preview, attachment.getId());
					chatMessageAttachmentImage.setImageLink(imageLink, true);
					chatMessageAttachmentImage.setVisibility(View.VISIBLE);
					chatMessageAttachmentDownload.setVisibility(View.VISIBLE);
				} else {
					chatMessageAttachmentImage.setVisibility(View.GONE);
					chatMessageAttachmentDownload.setVisibility(View.GONE);
				}
				// The base binding runs last, after the attachment views are filled.
				super.config(message);
			}
		}
	}

}
