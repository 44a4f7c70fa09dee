/*
 * Shows a two-screen password restore flow. onCreate adds the information fragment, the fragment's
 * positive callback replaces it with the confirmation fragment, and its negative callback acts as
 * back.
 */
package pro.obmetix.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import pro.obmetix.app.fragments.FragmentRestoreCongrats;
import pro.obmetix.app.fragments.FragmentRestorePasswordStep1;
import pro.obmetix.app.interfaces.AbstractActivity;

public class RestorePasswordActivity extends AbstractActivity implements FragmentRestorePasswordStep1.FragmentInteractionListener {

    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_password);
        fragmentManager = getSupportFragmentManager();
        changeScreen(RESTORE_SCREENS.RESTORE_INFORMATION);
    }


    private void changeScreen(RESTORE_SCREENS screen) {
        switch (screen){
            case RESTORE_INFORMATION:
                // The first screen is added rather than replaced. The confirmation replace below
                // has no back stack entry, so back from it leaves the activity instead of
                // returning here.
                fragmentManager.beginTransaction().add(R.id.fragmentContainer, new FragmentRestorePasswordStep1(), "info").commit();
                break;
            default:
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, new FragmentRestoreCongrats()).commit();
                break;
        }
    }

    @Override
    public void onPositiveClicked() {
        // Skips the transaction when the activity is already closing, so no fragment is committed
        // to a finishing activity.
        if (!isFinishing()) {
            changeScreen(RESTORE_SCREENS.RESTORE_CONFIRMATION);
        }
    }

    @Override
    public void onNegativeClicekd() {
        onBackPressed();
    }

    private enum RESTORE_SCREENS{
        RESTORE_INFORMATION,
        RESTORE_CONFIRMATION
    }

}
