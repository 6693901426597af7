/*
 * Label with a hidden flag and an optional page number, both appended to the parcel after the
 * inherited text; its text may contain "i" tags, which splitWords extracts and getWords removes.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class CountedLabel extends Label {
    public static final Creator<CountedLabel> CREATOR = ParcelUtils.creatorFor(CountedLabel.class);

    private boolean hidden;
    private int page;

    /**
     * Must mirror writeToParcel: text via super, then the hidden byte, then the page int.
     */
    private CountedLabel(Parcel in) {
        super(in);
        // Any byte other than 1 reads as not hidden; writeToParcel only ever writes 1 or 0.
        hidden = in.readByte() == 1;
        page = in.readInt();
    }

    public CountedLabel(String text) {
        super(text);
        hidden = false;
        // -1 marks that no page was given.
        page = -1;
    }

    public CountedLabel(String text, int page) {
        super(text);
        hidden = false;
        this.page = page;
    }

    public CountedLabel(String text, boolean hidden) {
        super(text);
        this.hidden = hidden;
        this.page = -1;
    }

    /**
     * A page of -1 keeps the same meaning here as in the single-argument constructor.
     */
    public CountedLabel(String text, boolean hidden, int page) {
        super(text);
        this.hidden = hidden;
        this.page = page;
    }

    /**
     * The contents of the text's "i" tags, lower-cased when toLowerCase is true.
     */
    public String[] splitWords(boolean toLowerCase) {
        return StringUtils.extractTagContents(text, "i", toLowerCase);
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getPage() {
        return page;
    }

    public String getWords() {
        return StringUtils.removeTags(text, "i");
    }

    @Override
    public String toString() {
        // Delegates to the inherited form, so hidden and page don't appear in the output.
        return super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeInt(page);
    }

}
