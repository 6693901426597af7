package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class CountedLabel extends Label {
    public static final Creator<CountedLabel> CREATOR = ParcelUtils.creatorFor(CountedLabel.class);

    private boolean flagged;
    private int count;

    private CountedLabel(Parcel in) {
        super(in);
        // Reads the flag as true only for 1, matching the 1/0 byte written below.
        flagged = in.readByte() == 1;
        count = in.readInt();
    }

    public CountedLabel(String text) {
        super(text);
        flagged = false;
        // -1 marks that no count was given.
        count = -1;
    }

    public CountedLabel(String text, int aCount) {
        super(text);
        flagged = false;
        count = aCount;
    }

    public CountedLabel(String text, boolean flagged) {
        super(text);
        this.flagged = flagged;
        this.count = -1;
    }

    public CountedLabel(String text, boolean flagged, int aCount) {
        super(text);
        this.flagged = flagged;
        this.count = aCount;
    }

    /**
     * The parameter shadows the field. Only the argument is passed to extractTagContents for "i"
     * tags.
     */
    public String[] splitWords(boolean flagged) {
        return StringUtils.extractTagContents(text, "i", flagged);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int getCount() {
        return count;
    }

    /**
     * The text with its "i" tags removed.
     */
    public String getWords() {
        return StringUtils.removeTags(text, "i");
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeInt(count);
    }

}
