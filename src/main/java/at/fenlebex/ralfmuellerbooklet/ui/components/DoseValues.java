/*
 * Each DoseValue pairs a BigDecimal with a display label and a flag telling whether that label was
 * given or derived from the number, and DoseValues groups an array of them with a precision int.
 * The four DoseValues constructors accept BigDecimal, String, int or ready-made DoseValue arrays,
 * and all but the last build unnamed entries. A DoseValue crosses parcels by writing label, value
 * and flag, then reading them back in that order.
 */
package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;

/*
 * Dose values offered for selection, together with their display precision.
 */
public class DoseValues {
	/**
	 * The DoseValue[] constructor stores the caller's array itself, so later changes to that array
	 * show up here.
	 */
	public DoseValue[] values;
	public int precision;
	
	/**
	 * Single dose value with an optional label.
	 */

	public static class DoseValue implements Parcelable {
		// parcelable stuff
		public static final Parcelable.Creator<DoseValue> CREATOR = ParcelUtils.creatorFor(DoseValue.class);
		
		private String label;
		private BigDecimal value;
		/**
		 * True only from the constructors that take a label, while the others build the label from
		 * the number.
		 */
		private boolean named;
		
		public DoseValue(String label, BigDecimal value) {
			super();
			this.label = label;
			this.named = true;
			this.value = value;
		}

		public DoseValue(String label, double value) {
			super();
			this.label = label;
			this.named = true;
			// BigDecimal.valueOf keeps the short decimal form, so 0.1 stays 0.1.
			this.value = BigDecimal.valueOf(value); 
		}

		public DoseValue(String label, int value) {
			super();
			this.label = label;
			this.named = true;
			// new BigDecimal(int) has scale 0, so 5 stays 5 with no fractional digits.
			this.value = new BigDecimal(value); 
		}
		
		public DoseValue(int value) {
			super();
			this.label = String.valueOf(value);
			this.named = false;
			this.value = new BigDecimal(value); 
		}

		public DoseValue(double value) {
			super();
			// The label and the value both use the short decimal form (0.1 gives "0.1").
			this.label = String.valueOf(value);
			this.named = false;
			this.value = BigDecimal.valueOf(value); 
		}

		public DoseValue(BigDecimal value) {
			super();
			// toString() may use exponent form; for example new BigDecimal("1E+3") gives the label
			// "1E+3".
			this.label = value.toString();
			this.named = false;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public boolean isNamed() {
			return named;
		}

		public BigDecimal getValue() {
			return value;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(label);
			// plain notation, so the value can be parsed back
			dest.writeString(value.toPlainString());
			dest.writeByte(named ? (byte) 1 : (byte) 0);
		}
		
		/**
		 * Fields are read in the order writeToParcel writes them, so both must change together.
		 */
		public DoseValue(Parcel p) {
			label = p.readString();
			value = new BigDecimal(p.readString());
			// Any nonzero byte counts as true.
			named = p.readByte() == 0 ? false : true;
		}
	}

	public DoseValues(BigDecimal[] rawValues, int precision) {
		values = new DoseValue[rawValues.length];
		int i = 0;
		for (BigDecimal val : rawValues) {
			values[i++] = new DoseValue(val);
		}
		
		this.precision = precision;
	}

	public DoseValues(String[] rawValues, int precision) {
		values = new DoseValue[rawValues.length];
		int i = 0;
		for (String val : rawValues) {
			BigDecimal bigDecimal = null;
			try {
				bigDecimal = new BigDecimal(val);
			} catch (NumberFormatException ignored) {} 
			
			// A string BigDecimal cannot parse, such as "abc", becomes ZERO with label "0", so the
			// array keeps one entry per input.
			if (bigDecimal == null)
				bigDecimal = BigDecimal.ZERO;
			
			values[i++] = new DoseValue(bigDecimal);
		}

		this.precision = precision;
	}

	public DoseValues(DoseValue[] rawValues, int precision) {
		values = rawValues;
		this.precision = precision;
	}

	public DoseValues(int[] doseValues, int precision) {
		this.values = new DoseValue[doseValues.length];
		int i = 0;
		for (int val : doseValues)
			this.values[i++] = new DoseValue(new BigDecimal(val));
		this.precision = precision;
	}
}
