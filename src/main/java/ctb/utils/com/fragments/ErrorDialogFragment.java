package ctb.utils.com.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A fragment to display an error dialog.
 */
public class ErrorDialogFragment extends DialogFragment
{
	
	private Dialog mDialog = null;
    
	/**
     * Default constructor. Sets the dialog field to null
     */
    public ErrorDialogFragment()
    {

    }
    
    /**
     * Set the dialog to display.
     * 
     * @param dialog
     *                An error dialog.
     */
    public void setDialog(Dialog dialog)
    {
        mDialog = dialog;
    }
	
	/*
     * This method must return a Dialog to the DialogFragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Returns whatever setDialog stored, or null if it was never called. The field is not kept
        // in the saved Bundle, so a fragment recreated after rotation or restore shows no dialog.
        if (mDialog == null)
            setShowsDialog(false);
        return mDialog;
    }

}
