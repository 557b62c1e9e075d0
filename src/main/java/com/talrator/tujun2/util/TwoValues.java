package com.talrator.tujun2.util;

/**
 * An immutable pair, used for the name/value parameters of the server API.
 */
public class TwoValues<A, B> {

    public final A first;
    public final B second;

    public TwoValues(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
