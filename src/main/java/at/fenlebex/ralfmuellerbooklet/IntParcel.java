/*
 * Wraps a single int for an Android Parcel. The Parcel constructor reads exactly the one int that
 * writeToParcel writes, so the two must change together.
 */
package at.fenlebex.ralfmuellerbooklet;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;
import com.galmerel.parcel.ParcelableValues;

public class IntParcel extends ParcelableValues {
	public static final Parcelable.Creator<IntParcel> CREATOR = ParcelUtils.creatorFor(IntParcel.class);
	public int value;

	public IntParcel(int value) {
		this.value = value;
	}
	public IntParcel(android.os.Parcel in) {
		this.value = in.readInt();
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(value);
	}
}
