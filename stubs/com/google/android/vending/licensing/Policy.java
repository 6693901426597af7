// Stand-in for the Play licensing library's Policy (the library is not served).
package com.google.android.vending.licensing;

public interface Policy {

    /**
     * The server says the user has no licence for the app.
     */
    public static final int NOT_LICENSED = 0x0231;
}
