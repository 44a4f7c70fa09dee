/*
 * Base of the left drawer's child entries. It holds only their display text, which
 * PrivateDialogsComparator sorts by.
 */
package pro.obmetix.app.objects.adapters.leftdrawer;

/**
 * An entry of the left drawer under one of its groups, shown by its text.
 */
public abstract class LeftDrawerChildren {

	private String text;

	public LeftDrawerChildren(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
