// Stand-in for the Play licensing library's LicenseCheckerCallback (the library is not served).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    public void allow(int reason);

    public void dontAllow(int reason);

    public void applicationError(int errorCode);
}
