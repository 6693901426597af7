/*
 * Content entry with an optional replacement value that is shown in place of the text when
 * present, and that is appended to the parcel after the Content fields.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class DisplayContent extends Content {
    public static final Creator<DisplayContent> CREATOR = ParcelUtils.creatorFor(DisplayContent.class);

    private String value;

    public DisplayContent(Parcel in) {
        super(in);
        value = in.readString();
    }

    public DisplayContent(String text, String value) {
        super(text);
        this.value = value;
    }

    public String getDisplayText() {
        // Falls back to text whenever StringUtils.isBlank reports value blank, so value "Yes" with
        // text "y" shows "Yes".
        return !StringUtils.isBlank(value) ? value : text;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(value);
    }

}
