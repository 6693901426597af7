/*
 * Checked exception that callers must catch or declare, created with or without a description
 * message.
 */
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
    private static final long serialVersionUID = 1L;


    public Base64DecoderException() {
    }

    public Base64DecoderException(String description) {
        super(description);
    }
}
