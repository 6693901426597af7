/*
 * A Content holding one text, parcelable through a CREATOR from ParcelUtils.creatorFor; the
 * private constructor restores it from a Parcel.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class MoreCompound extends Content {
    public static final Creator<MoreCompound> CREATOR = ParcelUtils.creatorFor(MoreCompound.class);

    private MoreCompound(Parcel in) {
        super(in);
    }

    public MoreCompound(String text) {
        super(text);
    }

}
