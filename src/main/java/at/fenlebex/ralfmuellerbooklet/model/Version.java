package at.fenlebex.ralfmuellerbooklet.model;

/**
 * 
 * Version - a simple version abstraction
 *
 */
public class Version implements Comparable {

	private String value;
	
	/**
	 * Accepts only dot-separated digit groups, such as "2" or "1.10.3".
	 */
	public Version(String value) {
		if (value == null) {
			throw new IllegalArgumentException("Version can not be null");
		}
		if (!value.matches("[0-9]+(\\.[0-9]+)*")) {
			throw new IllegalArgumentException("Invalid version format");
		}
		this.value = value;
	}

	public final String getValue() {
		return value;
	}
	
	/**
	 * compares two given versions and returns 0, if versions are equal, 1 if
	 * this is later than other and -1, if this is earlier than other.
	 * 
	 * @param other null is smaller than every version
	 * @return 0, 1, -1
	 */
	public int compareValue(Version other) {
		// Missing parts count as 0, so "1.0" equals "1". Parts compare numerically, so "1.10" is
		// later than "1.9".
		if (other != null) {
			String[] thisParts = this.getValue().split("\\.");
			String[] thatParts = other.getValue().split("\\.");
			int length = Math.max(thisParts.length, thatParts.length);
			for (int i = 0; i < length; i++) {
				int thisPart = i < thisParts.length ? Integer
						.parseInt(thisParts[i]) : 0;
				int thatPart = i < thatParts.length ? Integer
						.parseInt(thatParts[i]) : 0;
				if (thisPart < thatPart) {
					return -1;
				}
				if (thisPart > thatPart) {
					return 1;
				}
			}
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int compareTo(Object another) {
		return compareValue((Version) another);
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		if (that == null) {
			return false;
		}
		if (getClass() != that.getClass()) {
			return false;
		}
		return compareValue((Version) that) == 0;
	}

	@Override
	public int hashCode() {
		// Folded from the last part, so trailing zero parts add nothing and "1.0" hashes as "1".
		String[] parts = value.split("\\.");
		int hash = 0;
		for (int i = parts.length - 1; i >= 0; i--) {
			hash = 31 * hash + Integer.parseInt(parts[i]);
		}
		return hash;
	}
}
