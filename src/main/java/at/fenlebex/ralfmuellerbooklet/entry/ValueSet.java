/*
 * Pairs one ContentValues record with a list of extra ContentValues records, parcelled as a single
 * Parcelable followed by a Parcelable array.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

public class ValueSet implements Parcelable {

    public ContentValues values;
    public List<ContentValues> extraValues;
    public static final Creator<ValueSet> CREATOR = ParcelUtils.creatorFor(ValueSet.class);

    public ValueSet() {
        values = new ContentValues();
        extraValues = new ArrayList<ContentValues>();
    }

    public ValueSet(Parcel source) {
        values = source.readParcelable(ContentValues.class.getClassLoader());

        // When the array reads back as null, extraValues stays null instead of being an empty
        // list.
        Parcelable[] parcelable = source.readParcelableArray(ContentValues.class.getClassLoader());
        if (parcelable != null) {
            extraValues = new ArrayList<ContentValues>();
            for (Parcelable v : parcelable) {
                extraValues.add((ContentValues) v);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, 0);
        // Converts the list to an array for writeParcelableArray; the Parcel constructor copies
        // that array back into a new list in the same order.
        dest.writeParcelableArray(extraValues.toArray(new ContentValues[]{}), 0);
    }
}
