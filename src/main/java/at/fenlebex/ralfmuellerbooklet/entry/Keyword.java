/*
 * Wraps one keyword string that TopicEntry collects and appends to its search text. Its parcel
 * form is just that string, read back by the private constructor through the hand-written CREATOR.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;
import android.os.Parcelable;

public final class Keyword implements Parcelable {

    public static final Creator<Keyword> CREATOR = new Creator<Keyword>() {

        @Override
        public Keyword createFromParcel(Parcel source) {
            return new Keyword(source);
        }

        @Override
        public Keyword[] newArray(int size) {
            return new Keyword[size];
        }
    };
    /**
     * Package-private so TopicEntry.buildSearchText can read it directly; toString returns it as
     * is, null included.
     */
    String text;

    private Keyword(Parcel source) {
        text = source.readString();
    }

    public Keyword(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }
}
