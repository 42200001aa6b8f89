// Stand-in for Play services' LocationSettingsResult: always a success.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
