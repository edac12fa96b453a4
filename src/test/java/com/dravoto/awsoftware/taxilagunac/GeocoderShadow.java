package com.dravoto.awsoftware.taxilagunac;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's geocoder: every Geocoder the app makes answers the address the test set. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    static List<Address> answer = Collections.emptyList();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return answer;
    }
}
