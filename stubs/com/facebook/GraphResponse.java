// Stands in for the Facebook SDK's GraphResponse (not served): the answer a GraphRequest's callback gets. No
// caller reads it.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
