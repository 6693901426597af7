/*
 * A Label holding one text; ParcelUtils.creatorFor supplies its CREATOR, and the private
 * constructor restores it from a Parcel.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class Remark extends Label {
    public static final Creator<Remark> CREATOR = ParcelUtils.creatorFor(Remark.class);

    private Remark(Parcel in) {
        super(in);
    }

    public Remark(String text) {
        super(text);
    }

}
