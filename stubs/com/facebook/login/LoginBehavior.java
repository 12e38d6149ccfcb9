// Stands in for the Facebook SDK's LoginBehavior (not served).
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    KATANA_ONLY
}
