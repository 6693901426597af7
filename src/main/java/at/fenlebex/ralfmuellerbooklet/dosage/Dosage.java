/*
 * Parses a dosage text (one amount, or a range of two or three numbers of a mass unit, optionally
 * per kg and per time unit) into Quantity fields and formats it back. parseText fills minAmount,
 * maxAmount, upperAmount, dose and the two denominators from a single regular expression match.
 * toString then prints dose with its denominators and picks decimals through roundingScale,
 * scaleFor and countDecimals. The Quantity fields are parcelled in a fixed order; the compiled
 * pattern and tolerance are not, and come back from the field initialiser and the next parseText
 * call.
 */
package at.fenlebex.ralfmuellerbooklet.dosage;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.model.Quantity;

import com.galmerel.lib.Logger;
import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.DecimalFormatter;
import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dosage implements Parcelable
{
    private static final String DOSAGE_REGEX;
    private static final String UNIT_REGEX;
    private static final String RANGE_REGEX;
    private static final String AMOUNT_REGEX;

    /**
     * Group numbers used by parseText: 1, 4 and 7 are the up to three range numbers, 9 the mass
     * unit, 12 and 14 the optional number and kg after the first slash, and 17 and 19 the optional
     * number and time unit after the second slash. Any extra group added to these strings shifts
     * those numbers.
     */
    static
    {
        AMOUNT_REGEX    = "\\(?\\s*" + "(\\d+([.,]\\d+)?)" + "\\s*\\)?";
        // Numbers take a dot or comma decimal and may sit in parentheses; a hyphen or en dash
        // separates up to three of them, as in 3-(6)-10.
        RANGE_REGEX     = "\\(?\\s*" + "(\\d+([.,]\\d+)?)" + "\\s*\\)?(\\s*[-–]\\s*\\(?\\s*(\\d+([.,]\\d+)?)\\s*\\)?)?(\\s*[-–]\\s*\\(?\\s*(\\d+([.,]\\d+)?)\\s*\\)?)?";
        // kg is the only weight denominator accepted, and each denominator may carry its own
        // number, as in mg/2 kg.
        UNIT_REGEX      = "(" +
                             CollectionUtils.join(Quantity.MASS_UNITS, "|") + ")" +
                             "(\\s*/\\s*(\\(?\\s*(\\d+([.,]\\d+)?)\\s*\\)?\\s*)?" +
                             "(kg))?" +
                             "(\\s*/\\s*(\\(?\\s*(\\d+([.,]\\d+)?)\\s*\\)?\\s*)?" +
                             "(" + CollectionUtils.join(Quantity.TIME_UNITS, "|") + "))?";

        DOSAGE_REGEX    = RANGE_REGEX   +
                          "\\s*"        +
                          UNIT_REGEX;
    }

    public static final Parcelable.Creator<Dosage> CREATOR = ParcelUtils.creatorFor(Dosage.class);

    /**
     * roundingScale treats min and max as nearly equal when they differ by less than this.
     */
    private BigDecimal tolerance = new BigDecimal("0.02");
    /**
     * Compiled on the first parseText call of each instance.
     */
    private Pattern pattern;

    private Quantity weightDenominator;
    private Quantity dose;
    private Quantity upperAmount;
    private Quantity unitDenominator;
    private Quantity minAmount;
    private Quantity maxAmount;

    public Dosage() {}

    protected Dosage(Parcel in)
    {
        weightDenominator  = in.readParcelable(Quantity.class.getClassLoader());
        dose               = in.readParcelable(Quantity.class.getClassLoader());
        upperAmount        = in.readParcelable(Quantity.class.getClassLoader());
        unitDenominator    = in.readParcelable(Quantity.class.getClassLoader());
        minAmount          = in.readParcelable(Quantity.class.getClassLoader());
        maxAmount          = in.readParcelable(Quantity.class.getClassLoader());
    }

    /**
     * Returns the largest of scale and the decimal counts of min, upper and max: scaleFor(2) with
     * min 0.125, upper 0.25 and max 0.5 gives 3.
     */
    private int scaleFor(int scale)
    {
        try
        {
            //
            // A missing amount leaves the given scale unchanged
            //
            int      ret   = scale;
            Quantity min   = getMinAmount();
            Quantity upper = getUpperAmount();
            Quantity max   = getMaxAmount();

            if(min != null & min.getValue() != null)
            {
                int sc = countDecimals(min.getValue());

                if(sc > ret)
                {
                    ret = sc;
                }
            }

            if(upper != null & upper.getValue() != null)
            {
                int sc = countDecimals(upper.getValue());

                if(sc > ret)
                {
                    ret = sc;
                }
            }

            if(max != null & max.getValue() != null)
            {
                int sc = countDecimals(max.getValue());

                if(sc > ret)
                {
                    ret = sc;
                }
            }

            scale = ret;
        }
        catch(Exception e) {}

        return scale;
    }

    private int countDecimals(BigDecimal num)
    {
        //
        // Count the decimals, so that ZERO gets 0, and 0.01 gets 2, and 1.023 gets 3, etc.
        //
        String parts[] = num.toPlainString().split("\\.");

        // Trailing zeros count too, so a mean stored at scale 14, such as 7.50000000000000, gives
        // 14.
        return (parts.length == 2) ? parts[1].length() : 0;
    }

    public static Dosage parse(String value)
    {
        Dosage ret = new Dosage();

        ret.parseText(value);

        return ret;
    }

    /**
     * Picks the decimals toString uses for a dose below 1. It is 2 unless both min and max are
     * set; then a range narrower than tolerance uses the widest scale among the amounts, at least
     * 2, and otherwise a dose equal to upperAmount uses the dose's own decimal count. parseText
     * always sets dose and upperAmount to the same value, so for 0.1-0.3 mg the dose
     * 0.20000000000000 gives 14.
     */
    private int roundingScale()
    {
        int   ret  = 2;
        Quantity min  = getMinAmount();
        Quantity max  = getMaxAmount();

        if
        (
            min != null && min.getValue() != null &&
            max != null && max.getValue() != null
        )
        {
            // For 0.5-0.51 the difference is 0.01, below 0.02, so the first branch runs, and the
            // mean stored at scale 14 makes scaleFor return 14.
            BigDecimal diff = min.getValue().subtract(max.getValue()).abs();

            if(diff.compareTo(tolerance) < 0)
            {
                ret = scaleFor(2);
            }
            else if
            (
                    getDose() != null && getDose().getValue() != null &&
                    upperAmount != null && upperAmount.getValue() != null &&
                    getDose().getValue().compareTo(upperAmount.getValue()) == 0
            )
            {
                //
                // Put the number of needed decimals
                //
                ret = countDecimals(getDose().getValue());
            }
        }

        return ret;
    }

    public Quantity getUnitDenominator()
    {
        return unitDenominator;
    }

    /**
     * find accepts the first match anywhere in text, so surrounding words are ignored; fields are
     * only assigned here, never cleared.
     */
    public void parseText(String text)
    {
        boolean success = false;

        if(pattern == null)
        {
            pattern = Pattern.compile(DOSAGE_REGEX,  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        Matcher matcher = pattern.matcher(text);

        if(matcher.find())
        {
            BigDecimal firstNum                 = DecimalFormatter.parseBigDecimal(matcher.group(1));
            BigDecimal secondNum                = DecimalFormatter.parseBigDecimal(matcher.group(4));
            BigDecimal thirdNum                 = DecimalFormatter.parseBigDecimal(matcher.group(7));
            String massUnit                     = matcher.group(9);
            BigDecimal weightNumber             = DecimalFormatter.parseBigDecimal(matcher.group(12));
            String weightUnit                   = matcher.group(14);
            BigDecimal timeNumber               = DecimalFormatter.parseBigDecimal(matcher.group(17));
            String timeUnit                     = matcher.group(19);

            // Single number, e.g. 2 mg: upperAmount and dose both get it, and min and max stay
            // unset.
            if(secondNum == null && thirdNum == null)
            {
                /*
                * 2mg
                 */
                setUpperAmount(firstNum, massUnit);
                setDose(firstNum, massUnit);
            }

            if(thirdNum == null)
            {
                if(secondNum != null)
                {
                    /*
                * 5–10 mg/kg/x, or 2-4mg/h
                * means: 5mg/x and 10mg/x , or 2mg/x and 4mg,x , or
                * 5mg/kg/x and 10mg/kg/x  , or  2mg/h and 4mg/h
                */

                    BigDecimal dose = (firstNum.add(secondNum))
                        .divide
                        (
                            new BigDecimal(2), 14,
                            RoundingMode.HALF_UP
                        );

                    // The mean is kept at 14 decimals, HALF_UP: 5-10 gives 7.50000000000000 as
                    // dose and upperAmount, with 5 as min and 10 as max.
                    setMinAmount(firstNum, massUnit);
                    setUpperAmount(dose, massUnit);
                    setDose(dose, massUnit);
                    setMaxAmount(secondNum, massUnit);
                }
            }
            else
            {
                /*
                * 3-6-10 mg/kg/x
                * means : 3mg/x – (6mg/x) – 10 mg/x,
                * or 3mg/x – (6mg/x) – 10 mg/x
                */

                setMinAmount(firstNum, massUnit);
                setUpperAmount(secondNum, massUnit);
                setDose(secondNum, massUnit);
                setMaxAmount(thirdNum, massUnit);
            }

            // A denominator without its own number counts as 1, so mg/kg becomes 1 kg and mg/2 kg
            // becomes 2 kg; the time unit follows the same rule, so mg/h gives 1 h.
            if(weightUnit != null)
            {
                if(weightNumber == null)
                {
                    weightNumber = new BigDecimal(1);
                }

                setWeightDenominator(weightNumber, weightUnit);
            }

            if(timeUnit != null)
            {
                if(timeNumber == null)
                {
                    timeNumber = new BigDecimal(1);
                }

                setUnitDenominator(timeNumber, timeUnit);
            }

            success = true;
         }

        // On no match nothing is assigned, and the whole text goes to Logger.logErrorAndThrow in
        // the message.
        if(!success)
        {
            Logger.logErrorAndThrow("The dosage string \"" + text + "\" did not match the pattern.");
        }
    }

    public void setUnitDenominator(BigDecimal value, String unit)
    {
        this.unitDenominator = new Quantity(value, unit);
    }

    public void clearUnitDenominator()
    {
        this.unitDenominator = null;
    }

    public void setWeightDenominator(BigDecimal value, String unit)
    {
        this.weightDenominator = new Quantity(value, unit);
    }

    public Quantity getWeightDenominator()
    {
        return weightDenominator;
    }

    public void setDose(BigDecimal value, String unit)
    {
        this.dose = new Quantity(value, unit);
    }

    /**
     * After parseText this holds only for texts with two or three numbers, since a single amount
     * leaves both null.
     */
    public boolean hasMinAndMax()
    {
        return getMinAmount() != null && getMaxAmount() != null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void clearWeightDenominator()
    {
        this.weightDenominator = null;
    }

    public void setMinAmount(BigDecimal amount, String unit)
    {
        this.minAmount = new Quantity(amount, unit);
    }

    /**
     * Needs upperAmount set; dose gets a Quantity of its own built from the same value and unit.
     */
    public void copyUpperToDose()
    {
        this.dose = new Quantity(upperAmount.getValue(), upperAmount.getUnit());
    }

    public void setMaxAmount(BigDecimal amount, String unit)
    {
        this.maxAmount = new Quantity(amount, unit);
    }

    public Quantity getDose()
    {
        return dose;
    }

    public Quantity getUpperAmount() { return upperAmount; }

    public void setUpperAmount(BigDecimal amount, String unit)
    {
        this.upperAmount = new Quantity(amount, unit);
    }

    public Quantity getMinAmount()
    {
        return minAmount;
    }

    public Quantity getMaxAmount()
    {
        return maxAmount;
    }

    public boolean hasUnitDenominator()
    {
        return unitDenominator != null;
    }

    public boolean hasWeightDenominator()
    {
        return weightDenominator != null;
    }

    @Override
    public String toString()
    {
        String ret = "";

        if(dose != null)
        {
            // Doses below 1 use roundingScale's decimal count; 1 and above use the formatter's
            // default.
            String value = dose.getValue().compareTo(BigDecimal.ONE) < 0 ?

                        DecimalFormatter.formatBigDecimal(dose.getValue(), roundingScale()) :
                        DecimalFormatter.formatBigDecimal(dose.getValue());

            ret += value + " " + dose.getUnit();

            if(weightDenominator != null)
            {
                ret += "/";

                // equals also compares scale, so 1.0 is not treated as 1 here; only a 1 of scale
                // 0, such as the default from parseText, prints the unit alone, as in mg/kg, while
                // other values print their number, a space and the unit.
                if(weightDenominator.getValue().equals(new BigDecimal(1)))
                {
                    ret += weightDenominator.getUnit();
                }
                else
                {
                    ret += DecimalFormatter.formatBigDecimal(weightDenominator.getValue()) + " " + weightDenominator.getUnit();
                }
            }

            if(unitDenominator != null)
            {
                ret += "/";

                if(unitDenominator.getValue().equals(new BigDecimal(1)))
                {
                    ret += unitDenominator.getUnit();
                }
                else
                {
                    ret += DecimalFormatter.formatBigDecimal(unitDenominator.getValue()) + " " + unitDenominator.getUnit();
                }
            }
        }

        return ret;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Order must match the Parcel constructor; tolerance and pattern are not written.
        out.writeParcelable(weightDenominator, 0);
        out.writeParcelable(dose, 0);
        out.writeParcelable(upperAmount, 0);
        out.writeParcelable(unitDenominator, 0);
        out.writeParcelable(minAmount, 0);
        out.writeParcelable(maxAmount, 0);
    }
}
