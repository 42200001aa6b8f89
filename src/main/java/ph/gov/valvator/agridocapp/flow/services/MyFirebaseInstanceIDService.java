/*
 * Receives Firebase instance-ID token refreshes and logs the new token under the
 * AGRIDOCAPP-FIREBASE tag; the token is not stored or sent anywhere here.
 */
package ph.gov.valvator.agridocapp.flow.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("AGRIDOCAPP-FIREBASE", "Refreshed token: " + refreshedToken);
    }
}
