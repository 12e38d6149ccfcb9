// Stands in for the Facebook SDK's GraphResponse (not served): the answer a GraphRequest's callback gets, with
// the error of a request that failed.
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
