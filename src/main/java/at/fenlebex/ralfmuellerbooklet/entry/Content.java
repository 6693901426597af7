/*
 * Base for parcelable text entries holding a text plus visible and active flags, written to a
 * Parcel in that order so subclasses can append their own fields after calling super.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("UnusedDeclaration")
public abstract class Content implements Parcelable {
    String text;
    boolean visible;
    boolean active;

    /**
     * Reads the fields back in the exact order writeToParcel writes them; subclasses read their
     * extras only after this.
     */
    protected Content(Parcel in) {
        text = in.readString();
        visible = in.readByte() != 0;
        active = in.readByte() != 0;
    }

    /**
     * Visible and active stay false until their setters run.
     */
    protected Content(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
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
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
    }

}
