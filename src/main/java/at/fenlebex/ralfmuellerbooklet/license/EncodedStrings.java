/*
 * Nine fixed literals. LicenseKeys uses the same text inline: parts 1, 3, 4, 6 and 9 are the
 * bodies it decodes and XORs, and one character each of parts 2, 3, 5, 7 and 8 becomes a key byte.
 */
package at.fenlebex.ralfmuellerbooklet.license;

public class EncodedStrings {

	public static final String encodedPart1 = "AgYGDQYlDgENKCQ+JyQmCHY4fw0OHgoJDg4ADA4edw4CBgYNDCgEDA4eCg48fwF/eCY5JgA8Nx17";
	public static final String encodedPart2 = "LBqO0OHgoJDg4ADA4edw4CBgVAZ1h2QsISUtMiMe";
	public static final String encodedPart3 = "eEVAZ1h2Q2RICWJLWWEaSGBiaHldemhrdR5jelBSSGFUCBpHR2FUAVR5S2FJQXIefGhlRGRrBHV4VABWd0RWVVN4eghdWARVS3ceS3hHRQhYCVNIB0JwQFBhWGlS";
	public static final String encodedPart4 = "EwMSOSYSIi9mFG4fMzQ6LxkbEAMGGz8RGxwHHDN5GCEHEgxkGhQnGSE7IhI7YBUcDjpjHiM7fSAHHzIvAT8cEhkTPCwUOCAfORMePm4RJ2VlEw==";
	public static final String encodedPart5 = "1YlDgENKCQ+JyQOKjMGCBEqQGGz8RGxwHHDN1h2Q2RICWJLWW";
	public static final String encodedPart6 = "Vg0gUxMAPDYUUy0KJSICET1QKxYyDB1LVw0hExIUICYiLAAAUwtPFR0mHT0nNBMWIzcrJRQQNiAhVSAPCVY+EwAMFz0dLDwSAktVFz0UDgUsISUtMwMeDgY3LBUGVlcvXCo3CTIsExwJLAEUMCkv";
	public static final String encodedPart7 = "FAuY4OrVhgYGDQBMWIzcrJRQQNiA";
	public static final String encodedPart8 = "ABFHddYyDB1LVwzQ6LxkbEkGhQnGSE7IhMSOSYSIi9oJDg4ADA4edw4CBgYhYCVNIB0JwQ";
	public static final String encodedPart9 = "KgMZOwYtEzseWEJdAD1QLF0AA14tPQBQKl8MKAQOKjMGCBEqQlk9ByYMOCAtKDgoKw==";
}
