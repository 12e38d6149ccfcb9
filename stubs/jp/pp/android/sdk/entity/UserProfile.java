// Stands in for the jp.pp.android SDK's UserProfile (not served): a profile's stay locations of the types
// asked for. The stand-in SDK knows none.
package jp.pp.android.sdk.entity;

import java.util.ArrayList;
import java.util.List;

public class UserProfile {

    public List<UserLocation> getUserLocation(UserLocation.UserLocationType... types) {
        return new ArrayList<UserLocation>();
    }
}
