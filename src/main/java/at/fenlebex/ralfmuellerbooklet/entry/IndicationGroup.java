/*
 * Groups indication labels with their dosage labels so that Monograph can hold several such pairs.
 * Both lists are protected, and Monograph.getText reads them directly. Parcelling writes
 * indications then dosages, and the Parcel constructor reads them back in that order into the
 * already-created lists.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class IndicationGroup implements Parcelable {

    /**
     * Labels are kept in insertion order; the get methods use list positions and throw
     * IndexOutOfBoundsException for indexes out of range.
     */
    protected List<CountedLabel> indications = new ArrayList<CountedLabel>();
    protected List<PlainLabel> dosages = new ArrayList<PlainLabel>();
    public static final Creator<IndicationGroup> CREATOR = ParcelUtils.creatorFor(IndicationGroup.class);

    public IndicationGroup() {
    }

    protected IndicationGroup(Parcel source) {
        // readList appends, so the field initializers must have created the lists before these
        // reads.
        source.readList(indications, CountedLabel.class.getClassLoader());
        source.readList(dosages, PlainLabel.class.getClassLoader());
    }

    public int getIndicationCount() {
        return indications.size();
    }

    public CountedLabel getIndication(int index) {
        return indications.get(index);
    }

    public void addIndication(CountedLabel cl) {
        indications.add(cl);
    }

    public void addDosage(PlainLabel label) {
        dosages.add(label);
    }

    public int getDosageCount() {
        return dosages.size();
    }

    public PlainLabel getDosage(int index) {
        return dosages.get(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "indications=" + Arrays.toString(indications.toArray())
                + "\ndosages=" + Arrays.toString(dosages.toArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(indications);
        dest.writeList(dosages);
    }
}
