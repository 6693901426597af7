/*
 * A Content holding one text, parcelable through a CREATOR from ParcelUtils.creatorFor; the
 * private constructor restores it from a Parcel.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class BoldElement extends Content {
    public static final Creator<BoldElement> CREATOR = ParcelUtils.creatorFor(BoldElement.class);

    private BoldElement(Parcel in) {
        super(in);
    }

    public BoldElement(String text) {
        super(text);
    }

}
