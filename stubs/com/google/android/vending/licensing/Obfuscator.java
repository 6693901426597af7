// Stand-in for the Play licensing library's Obfuscator (the library is not served).
package com.google.android.vending.licensing;

public interface Obfuscator {
}
