/*
 * Contract for input views that show a hint, text and a wrong-input state.
 */
package pro.obmetix.app.views.interfaces;

public interface CustomView {
	public void setHint(CharSequence text);
	public void  setText(CharSequence text);
	public void setWrong(boolean wrong);
}
