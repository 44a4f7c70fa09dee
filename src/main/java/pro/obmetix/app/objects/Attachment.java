/*
 * A message attachment built from the SAX attributes of an XML element: id, file name, size, and
 * the dimensions of images. The size is turned into readable text when the object is built. The
 * file link is not among the attributes and is set afterwards through setFileLink.
 */
package pro.obmetix.app.objects;

import ctb.utils.com.utils.HumanReadableDataSize;

import org.xml.sax.Attributes;

public class Attachment{
	
	private static final String ATT_NAME_FILE = "file";
	private static final String ATT_NAME_HEIGHT = "imageheight";
	private static final String ATT_NAME_ID = "id";
	private static final String ATT_NAME_IMAGE = "isimage";
	private static final String ATT_NAME_LENGTH = "filelength";
	private static final String ATT_NAME_WIDTH = "imagewidth";
	
	private String id;
	private String fileName;
	private String fileLength;
	private boolean isImage;
	private int imageHeight;
	private int imageWidth;
	
	/**
	 * Null until setFileLink is called.
	 */
	private String fileLink;
	
	public Attachment(Attributes attr){
		id = attr.getValue(ATT_NAME_ID);
		// filelength is required: a missing or non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		long fileSize = Long.parseLong(attr.getValue(ATT_NAME_LENGTH));
		fileLength = HumanReadableDataSize.getReadableSize(fileSize);
		fileName = attr.getValue(ATT_NAME_FILE);
		// parseBoolean is true only for "true" in any case, so a missing attribute means not an
		// image.
		isImage = Boolean.parseBoolean(attr.getValue(ATT_NAME_IMAGE));
		// Dimensions are read only for images, and a missing one counts as 0; non-images keep 0
		// for both.
		if (isImage){
			String strHeight = attr.getValue(ATT_NAME_HEIGHT);
			if (strHeight == null){
				strHeight = "0";
			}
			imageHeight = Integer.parseInt(strHeight);
			
			String strWidth = attr.getValue(ATT_NAME_WIDTH);
			if (strWidth == null){
				strWidth = "0";
			}
			imageWidth = Integer.parseInt(strWidth);
		}
	}
	
	public String getFileLength() {
		return fileLength;
	}
	public String getFileName() {
		return fileName;
	}
	
	public String getId() {
		return id;
	}
	
	public int getImageHeight() {
		return imageHeight;
	}
	public int getImageWidth() {
		return imageWidth;
	}
	
	public boolean isImage(){
		return isImage;
	}
	
	public void setFileLink(String imageLink){
		this.fileLink = imageLink;
	}

	public String getFileLink() {
		return fileLink;
	}
}
