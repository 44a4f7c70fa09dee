/*
 * Base for parsed event payloads: it holds the edited, unread and deleted flags and the display
 * text, which subclasses build from a string resource after parsing. Each subclass implements
 * updateMessageText to fill the text and getSourceText to expose it.
 */
package pro.obmetix.app.objects.messagedata;

import pro.obmetix.app.managers.StringManager;

public abstract class MessageData {
	public final static String TAG_EDITED =  "edited";
	public final static String TAG_IS_UNREAD =  "isUnread";
	public final static String TAG_IS_DELETED =  "isDeleted";
	
    private  boolean isEdited;
    private  boolean isUnread;
    private boolean isDeleted;
    protected StringManager stringManager = StringManager.getInstance();
    protected CharSequence messageText;
    
	public MessageData() {
	}

    public abstract void updateMessageText();
    public abstract String getSourceText();

	public boolean isEdited() {
		return isEdited;
	}

	public boolean isUnread() {
		return isUnread;
	}
	public boolean isDeleted() {
		return isDeleted;
	}

    /**
     * Sets all three flags at once, so a caller changing one must pass the current values of the
     * other two.
     */
    protected void update(boolean isEdited, boolean isDeleted, boolean isUnread) {
        this.isDeleted = isDeleted;
        this.isEdited = isEdited;
        this.isUnread = isUnread;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Applies String.format to the resource's format string, so the count and order of the
     * arguments must match its placeholders.
     */
    protected void setMessageText(int resID, Object...strings) {
        setMessageText(String.format(stringManager.getStringByResID(resID), strings));
    }

    public final void setMessageText(CharSequence messageText) {
        this.messageText = messageText;
    }

    public CharSequence getMessageText() {
        return messageText;
    }
}
