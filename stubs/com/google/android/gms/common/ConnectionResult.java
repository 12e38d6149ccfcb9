// Stands in for Google Play services' ConnectionResult (not served): the type of
// OnConnectionFailedListener's argument. No caller reads it.
package com.google.android.gms.common;

public final class ConnectionResult {
}
