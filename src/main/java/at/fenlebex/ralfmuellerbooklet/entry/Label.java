/*
 * Minimal parcelable holder of one tagged text; subclasses write and read it first, then append
 * their own fields.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.lib.util.StringUtils;

@SuppressWarnings("UnusedDeclaration")
public abstract class Label implements Parcelable {

    String text;

    protected Label(Parcel in) {
        text = in.readString();
    }

    protected Label(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFormattedText() {
        // Returns the text with its tags removed by StringUtils.stripTags, while getText keeps the
        // raw markup.
        return StringUtils.stripTags(text);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "content=" + text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

}
