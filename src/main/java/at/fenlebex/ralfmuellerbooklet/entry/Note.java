/*
 * Parcelable wrapper around a single comment text; Element fills it from the database and saves
 * its text back by xml id.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public class Note implements Parcelable {
    public static final Creator<Note> CREATOR = ParcelUtils.creatorFor(Note.class);

    private String text;

    public Note() {
    }

    protected Note(Parcel in) {
        text = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * False whenever StringUtils.isBlank reports the text blank, so an empty note can be skipped.
     */
    public boolean hasText() {
        return !StringUtils.isBlank(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Returns null when no text was ever set.
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

}
