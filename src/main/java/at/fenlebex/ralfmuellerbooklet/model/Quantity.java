/*
 * Pairs a BigDecimal amount with a unit string and converts the amount to another unit of the same
 * kind. unitTypeOf classes a unit name as mass, time or volume by searching the three unit arrays.
 * convertTo requires both units to have the same type, multiplies by the source unit's factor and
 * divides by the target unit's factor, giving 14 decimal places rounded half-up. The factor
 * methods measure each unit against a base unit of its kind (g, h, l) and throw AppException for
 * unknown names. Parcelling writes the amount as a plain string, followed by the unit.
 */
package at.fenlebex.ralfmuellerbooklet.model;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.AppException;
import com.galmerel.lib.util.DecimalFormatter;
import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Represents a quantity. A quantity consists of an amount and
 * a unit. Only conversions between units of the same type
 * are supported.
 *
 */
public class Quantity implements Parcelable {
	
	/**
	 * The factor methods test units by array position, so reordering an array changes which factor
	 * each unit gets.
	 */
	public static final String[] MASS_UNITS = {
		"kg", "g", "mg", "\u00b5g", "ng"
	}, TIME_UNITS = {
		"y", "d", "h", "min", "m", "sec"
	}, VOLUME_UNITS = {
		"ml", "l"
	};

	public enum UnitType {
		INVALID, MASS, TIME, VOLUME
	}
	
	public static final Creator<Quantity> CREATOR = ParcelUtils.creatorFor(Quantity.class);
	private BigDecimal value;
	private String unit;
	
	/**
	 * Reads the amount and then the unit, in the order writeToParcel writes them.
	 */
	protected Quantity(Parcel in) {
        value = new BigDecimal(in.readString());
        unit = in.readString();
    }
	
	public Quantity(BigDecimal value, String unit){
		this.value = value;
		this.unit = unit;
	}

	/**
	 * The arrays are searched mass, then time, then volume; for example "m" appears only in
	 * TIME_UNITS, so it is a time unit. A null or unknown name gives INVALID.
	 */
	public static Quantity.UnitType unitTypeOf(String unitName){
		for(int i=0 ; i<MASS_UNITS.length ; ++i){
			if(MASS_UNITS[i].equals(unitName)){
				return Quantity.UnitType.MASS;
			}
		}
		for(int i=0 ; i<TIME_UNITS.length ; ++i){
			if(TIME_UNITS[i].equals(unitName)){
				return Quantity.UnitType.TIME;
			}
		}
		for(int i=0 ; i<VOLUME_UNITS.length ; ++i){
			if(VOLUME_UNITS[i].equals(unitName)){
				return Quantity.UnitType.VOLUME;
			}
		}
		return Quantity.UnitType.INVALID;
	}
	
	/**
	 * Grams per unit. For example, 2 kg to mg is 2 × 1000 / 0.001 = 2000000.
	 */
	private static BigDecimal massFactor(String unitName){
		BigDecimal result = null;
		if(MASS_UNITS[0].equals(unitName))
			result = new BigDecimal(1000);
		else if(MASS_UNITS[1].equals(unitName))
			result = BigDecimal.ONE;
		else if(MASS_UNITS[2].equals(unitName))
			result = new BigDecimal("0.001");
		else if(MASS_UNITS[3].equals(unitName))
			result = new BigDecimal("0.000001");
		else if(MASS_UNITS[4].equals(unitName))
			result = new BigDecimal("0.000000001");
		else {
			throw new AppException("Unknown mass unit name");
		}
		return result;
	}
	
	/**
	 * Hours per unit, as listed. For example, 2 d to h is 2 × 24 / 1 = 48.
	 */
	private static BigDecimal timeFactor(String unitName) {
		BigDecimal result = null;
		if(TIME_UNITS[0].equals(unitName))
			result = new BigDecimal(8640);
		else if(TIME_UNITS[1].equals(unitName))
			result = new BigDecimal(24);
		else if(TIME_UNITS[2].equals(unitName))
			result = BigDecimal.ONE;
		else if(TIME_UNITS[3].equals(unitName))
			result = new BigDecimal("0.01666667");
		else if(TIME_UNITS[4].equals(unitName))
			result = new BigDecimal(720);
		else if(TIME_UNITS[5].equals(unitName))
			result = new BigDecimal("0.00027778");
		else {
			throw new AppException("Unknown time unit name.");
		}
		return result;
	}

	/**
	 * Litres per unit. For example, 500 ml to l is 500 × 0.001 / 1 = 0.5.
	 */
	private static BigDecimal volumeFactor(String unitName) {
		BigDecimal result = null;
		if(VOLUME_UNITS[0].equals(unitName))
			result = new BigDecimal("0.001");
		else if(VOLUME_UNITS[1].equals(unitName))
			result = BigDecimal.ONE;
		else {
			throw new AppException("Unknown volume unit name");
		}
		return result;
	}
	
	public BigDecimal getValue(){
		return value;
	}
	
	public BigDecimal convertTo(String unitName){
		BigDecimal result = null;
		
		// An INVALID target passes the equality check only when the source is INVALID too, and
		// then reaches the AppException in the last branch.
		UnitType targetType = unitTypeOf(unitName);
		if (unitTypeOf(unit).equals(targetType)) {
			if(targetType.equals(UnitType.MASS)){
				// The fixed scale lets divide return a rounded result where the exact quotient
				// would not terminate, for example when dividing by the minute factor 0.01666667.
				result = this.value.multiply(massFactor(unit)).divide(massFactor(unitName), 14, RoundingMode.HALF_UP);
			}else if(targetType.equals(UnitType.TIME)){
				result = this.value.multiply(timeFactor(unit)).divide(timeFactor(unitName), 14, RoundingMode.HALF_UP);
			}else if(targetType.equals(UnitType.VOLUME)){
				result = this.value.multiply(volumeFactor(unit)).divide(volumeFactor(unitName), 14, RoundingMode.HALF_UP);
			}else{
				throw new AppException("Invalid unit types.");
			}
		}else{
			throw new AppException("The unit types of both from and to must equal.");
		}
		return result;
	}

	public String getUnit() {
		return unit;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Formatting of the number is left to DecimalFormatter, and a null unit leaves the number
		// alone.
		String valueStr = DecimalFormatter.formatBigDecimal(value);
		if(unit != null){
			valueStr += " " + unit;
		}
		return valueStr;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// toPlainString writes no exponent, so the BigDecimal(String) call in the Parcel
		// constructor can parse it back.
		dest.writeString(value.toPlainString());
		dest.writeString(unit);
	}
}
