/*
 * Wraps a single boolean so it can travel in an Android Parcel, stored as one int: 1 for true, 0
 * for false.
 */
package at.fenlebex.ralfmuellerbooklet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;
import com.galmerel.parcel.ParcelableValues;

public class BooleanParcel extends ParcelableValues {
	public static final Parcelable.Creator<BooleanParcel> CREATOR = ParcelUtils.creatorFor(BooleanParcel.class);
	public boolean value;

	public BooleanParcel(android.os.Parcel in) {
		// Any nonzero int reads as true. This must read exactly the one int that writeToParcel
		// writes.
		this.value = in.readInt() == 0 ? false : true;
	}

	public BooleanParcel(boolean value) {
		this.value = value;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(value ? 1 : 0);
	}
}
