// Stands in for Google Play services' Api (not served): the token that GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

public final class Api {
}
