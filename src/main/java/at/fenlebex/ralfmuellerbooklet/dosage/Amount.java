/*
 * Holds a pair of quantities, each built from a number and a unit, and carries them through an
 * Android Parcel; toString shows only the first one as a formatted number and unit, or an empty
 * string while it is unset.
 */
package at.fenlebex.ralfmuellerbooklet.dosage;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.model.Quantity;

import com.galmerel.lib.util.DecimalFormatter;
import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;

public class Amount implements Parcelable
{
    public static final Parcelable.Creator<Amount> CREATOR = ParcelUtils.creatorFor(Amount.class);

    private Quantity first;
    private Quantity second;

    public Amount(){}

    protected Amount(Parcel in)
    {
        first  = in.readParcelable(Quantity.class.getClassLoader());
        second = in.readParcelable(Quantity.class.getClassLoader());
    }

    public Quantity getFirst()
    {
        return first;
    }

    public void setFirst(BigDecimal amount, String unit)
    {
        this.first = new Quantity(amount, unit);
    }

    public Quantity getSecond()
    {
        return second;
    }

    public void setSecond(BigDecimal amount, String unit)
    {
        this.second = new Quantity(amount, unit);
    }

    /**
     * Needs second to be set, otherwise getValue fails; first gets a new Quantity of its own built
     * from the same value and unit.
     */
    public void copySecondToFirst()
    {
        first = new Quantity
            (
                second.getValue(),
                second.getUnit()
            );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        if(first != null)
        {
            return DecimalFormatter.formatBigDecimal(first.getValue()) + " " + first.getUnit();
        }

        return "";
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order, first then second, must match the read order in the Parcel constructor.
        out.writeParcelable(first, 0);
        out.writeParcelable(second, 0);
    }
}
