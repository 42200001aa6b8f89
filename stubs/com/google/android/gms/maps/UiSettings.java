// Stand-in for Google Maps' UiSettings: there are no map controls to show.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
