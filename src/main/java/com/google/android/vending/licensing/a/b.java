package com.google.android.vending.licensing.a;

public class b extends Exception {
    /**
     * Fixed value keeps the serialized form stable across rebuilds of this class.
     */
    private static final long serialVersionUID = 1L;


    public b() {
    }

    public b(String description) {
        super(description);
    }
}
