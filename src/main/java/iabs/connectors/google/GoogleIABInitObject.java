/*
 * Carries the activity, initialisation listener and billing app key that GoogleIABConnector.init
 * needs; init rejects any other IABInitObject type.
 */
package iabs.connectors.google;

import android.app.Activity;

import iabs.IABControllerObject;
import iabs.interfaces.IABInitFinishedListener;
import iabs.interfaces.IABInitObject;

public class GoogleIABInitObject extends IABInitObject {

        /**
         * Key passed to the in-app billing helper.
         */
        private String appKey;

        public GoogleIABInitObject(Activity activity,
                        IABInitFinishedListener initialisationListener, String appKey) {
                super(activity, initialisationListener);
                this.appKey = appKey;
        }

        /**
         * Takes all three values from an IABControllerObject instead of separate arguments.
         */
        public GoogleIABInitObject(IABControllerObject obj) {
                super(obj.getActivity(), obj.getInitialisationListener());
                this.appKey = obj.getAppKey();
        }


        public String getAppKey() {
                return appKey;
        }

}
