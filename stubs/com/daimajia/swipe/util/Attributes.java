// Stands in for the daimajia swipe library's com.daimajia.swipe.util.Attributes (not served): how many rows of a
// RecyclerSwipeAdapter may stand open at once.
package com.daimajia.swipe.util;

public class Attributes {

    public enum Mode {
        Single,
        Multiple
    }
}
