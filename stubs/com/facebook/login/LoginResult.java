// Stands in for the Facebook SDK's LoginResult (not served). Nobody signs in here, so none is ever made.
package com.facebook.login;

public class LoginResult {

    private LoginResult() {
    }
}
