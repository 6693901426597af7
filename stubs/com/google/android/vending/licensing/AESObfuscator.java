// Stand-in for the Play licensing library's AESObfuscator (the library is not served). The stub
// policy stores nothing, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
