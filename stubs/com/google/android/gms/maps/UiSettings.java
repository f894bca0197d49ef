// Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings): the map's on-screen
// controls. Nothing is drawn here (there is no map renderer), so they change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
