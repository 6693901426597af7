/*
 * Concrete Label with no fields of its own, so a bare tagged text can be created and passed
 * through a Parcel via its CREATOR.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class PlainLabel extends Label {
    public static final Creator<PlainLabel> CREATOR = ParcelUtils.creatorFor(PlainLabel.class);

    private PlainLabel(Parcel in) {
        super(in);
    }

    public PlainLabel(String text) {
        super(text);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

}
