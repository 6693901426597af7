/*
 * Content entry carrying an optional parsable form of its text, appended to the parcel after the
 * Content fields.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class ParsableContent extends Content {
    public static final Creator<ParsableContent> CREATOR = ParcelUtils.creatorFor(ParsableContent.class);

    private String parsableValue;

    private ParsableContent(Parcel in) {
        super(in);
        parsableValue = in.readString();
    }

    /**
     * parsableValue stays null, so getParsableValue falls back to toString().
     */
    public ParsableContent(String text) {
        super(text);
    }

    public ParsableContent(String text, String parsableValue) {
        super(text);
        this.parsableValue = parsableValue;
    }

    public String getParsableValue() {
        // Without a parsable value it returns toString(), so text "abc" yields
        // "content=abc\nparsableValue=null" rather than the bare text.
        return parsableValue == null ? toString() : parsableValue;
    }

    @Override
    public String toString() {
        return super.toString() + "\nparsableValue=" + parsableValue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(parsableValue);
    }

}
