/*
 * Models a drug monograph: an ordered list of Content items holding titles and drug names, groups
 * of indications with dosages, contraindications, remarks and a Flags record. Names come from the
 * Content items: the first BoldElement is the primary name, later ones are alternate names, and
 * DisplayContent items form the role. getText flattens all parts into one tag-free search string.
 * Parcelling writes Element's fields, the four lists and then the flags, and the Parcel
 * constructor reads them in the same order.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.options.Topic.FieldKind;
import at.fenlebex.ralfmuellerbooklet.options.Topic.TopicId;

import com.galmerel.lib.Logger;
import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Monograph extends Element {

    public static final Creator<Monograph> CREATOR = ParcelUtils.creatorFor(Monograph.class);
    private List<Content> compoundInfos = new ArrayList<Content>();
    private Flags flags = new Flags();
    private List<IndicationGroup> indicationGroups = new ArrayList<IndicationGroup>();
    private List<CountedLabel> contraindications = new ArrayList<CountedLabel>();
    private List<Remark> remarks = new ArrayList<Remark>();
    /**
     * Filled lazily by getPrimaryName; it stays null while no BoldElement exists, so the lookup
     * and warning repeat on each call.
     */
    private String primaryTitle;
    /**
     * Built on the first getAlternateNames call and kept afterwards, so compound infos added later
     * do not change it.
     */
    private List<String> alternateTitles;
    private static final String SEPARATOR = ", ";

    public Monograph() {
        compoundInfos = new ArrayList<Content>();
        indicationGroups = new ArrayList<IndicationGroup>();
        contraindications = new ArrayList<CountedLabel>();
        remarks = new ArrayList<Remark>();
        
        // Tags each monograph created here with the drugs topic.
        meta.addValue(TopicId.DRUGS, FieldKind.VALUEENUM);
    }
    
    public Monograph(Parcel source) {
        super(source);

        // readList appends into the lists created by the field initializers; the order must mirror
        // writeToParcel.
        source.readList(compoundInfos, Content.class.getClassLoader());
        source.readList(indicationGroups, IndicationGroup.class.getClassLoader());
        source.readList(contraindications, CountedLabel.class.getClassLoader());
        source.readList(remarks, Remark.class.getClassLoader());

        flags = source.readParcelable(Flags.class.getClassLoader());
    }

    /**
     * Properties of a drug, parcelled as three bytes followed by the storage string.
     */
    static public class Flags implements Parcelable {

        public static final int STATE_NONE = 0;
        public static final int STATE_LOW = 1;
        public static final int STATE_HIGH = 2;
        public static final Creator<Flags> CREATOR = ParcelUtils.creatorFor(Flags.class);

        public Flags() {
            // Default constructor.
        }

        /**
         * Booleans come back true only for byte 1; the read order must match writeToParcel.
         */
        public Flags(Parcel source) {
            pregnancyContraindicated = source.readByte() == 1;
            temperatureSensitivity = source.readByte();
            photosensitive = source.readByte() == 1;
            storage = source.readString();
        }

        public boolean pregnancyContraindicated;
        /**
         * Stored and parcelled as one raw byte.
         */
        public byte temperatureSensitivity;
        public boolean photosensitive;
        public String storage;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (pregnancyContraindicated ? 1 : 0));
            dest.writeByte(temperatureSensitivity);
            dest.writeByte((byte) (photosensitive ? 1 : 0));
            dest.writeString(storage);
        }
    }
    
    /**
     * Returns the text of the first item whose runtime class is exactly clazz, so subclasses do
     * not match; with a null clazz it returns the first item's text. The result is null when
     * nothing matches or the list is empty.
     */
    private <T extends Content> String findTitle(Class<T> clazz) {
        for (Content info : compoundInfos) {
            if (clazz == null && !compoundInfos.isEmpty()) {
                return compoundInfos.get(0).text;
            } else {
                if (info.getClass().equals(clazz)) {
                    return info.text;
                }
            }
        }
        return null;
    }
    
    /**
     * Collects the items whose runtime class equals clazz exactly, or all items for null; the
     * unchecked cast relies on that exact class check.
     */
    private <T extends Content> List<T> compoundInfosOf(Class<T> clazz) {
        List<T> matches = new ArrayList<T>();
        
        for (Content info : compoundInfos) {
            if (clazz == null) {
                matches.add((T)info);
            } else {
                if (info.getClass().equals(clazz)) {
                    matches.add((T)info);
                }
            }
        }
        
        return matches;
    }

    public Flags getFlags() {
        // Returns the live Flags object, so changes made through it affect this monograph.
        return flags;
    }

    
    public void addCompoundInfo(Content compoundInfo) {
        compoundInfos.add(compoundInfo);
    }

    public void addContraindication(CountedLabel contraindication) {
        contraindications.add(contraindication);
    }

    public void addRemark(Remark remark) {
        remarks.add(remark);
    }

    public void addIndicationGroup(IndicationGroup indicationGroup) {
        indicationGroups.add(indicationGroup);
    }
    
    public IndicationGroup getIndicationGroup(int index) {
        return indicationGroups.get(index);
    }

    @Override
    public String getText() {
        StringBuilder sb = new StringBuilder();

        List<Content> compoundInfos = compoundInfosOf(null);
        for (int i = 0, isize = compoundInfos.size(); i < isize; i++) {
            sb.append(compoundInfos.get(i).getText());
            sb.append(SEPARATOR);
        }

        for (int i = 0, igsize = indicationGroups.size(); i < igsize; i++) {
            IndicationGroup g = indicationGroups.get(i);
            for (int j = 0, jsize = g.indications.size(); j < jsize; j++) {
                sb.append(g.indications.get(j).getFormattedText());
                sb.append(SEPARATOR);
            }
            for (int j = 0, jsize = g.dosages.size(); j < jsize; j++) {
                sb.append(g.dosages.get(j).getFormattedText());
                sb.append(SEPARATOR);
            }
        }

        for (int i = 0, isize = contraindications.size(); i < isize; i++) {
            sb.append(contraindications.get(i).getFormattedText());
            sb.append(SEPARATOR);
        }

        for (int i = 0, isize = remarks.size(); i < isize; i++) {
            sb.append(remarks.get(i).getFormattedText());
            if (i < isize - 1) {
                sb.append(SEPARATOR);
            }
        }

        // Tags are stripped before replaceKnownTerms and once more afterwards, so tags present in
        // its output are removed too.
        return StringUtils.stripTags(replaceKnownTerms(StringUtils.stripTags(sb.toString())));
    }

    @Override
    public String getRole() {
        String role = "";
        // Joins the display text of every DisplayContent item with ", "; with no drugs the role is
        // "".
        List<DisplayContent> drugs = getDrugs();
        for (int i = 0, isize = drugs.size(); i < isize; i++) {
            role = role + drugs.get(i).getDisplayText();
            if (i < isize - 1) {
                role += SEPARATOR;
            }
        }

        return role;
    }

    public List<Content> getCompoundInfos() {
        // Returns the internal list itself, so items added through it also reach getText and the
        // drug list.
        return compoundInfos;
    }

    @Override
    public String[] getAliases() {
        // Collects every non-blank word of every indication in every group, trimmed and stripped
        // of tags; dosages, contraindications and remarks do not contribute.
        List<String> indications = new ArrayList<String>();
        int groupSize = indicationGroups.size();

        for (int group = 0; group < groupSize; group++) {
            IndicationGroup igroup = indicationGroups.get(group);

            int igSize = igroup.getIndicationCount();
            for (int ig = 0; ig < igSize; ig++) {
                String[] words = igroup.getIndication(ig).splitWords(false);
                for (String w : words) {
                    if (!StringUtils.isBlank(w)) {
                        indications.add(StringUtils.stripTags(w.trim()));
                    }
                }
            }
        }

        return indications.toArray(new String[]{});
    }

    @Override
    public String getPrimaryName() {
        if (primaryTitle == null) {
            // The match is on the exact class, so a subclass of BoldElement is not taken as the
            // title.
            primaryTitle = findTitle(BoldElement.class);
            if (primaryTitle == null) {
                Logger.logWarning("Primary drug title missing.");
            }
        }
        return primaryTitle;
    }

    @Override
    public List<String> getAlternateNames() {
        if (alternateTitles == null) {
            alternateTitles = new ArrayList<String>();

            List<BoldElement> titles = compoundInfosOf(BoldElement.class);
            // The first BoldElement is the primary name, so only the second and later ones become
            // alternate names; with one or none the cached list stays empty.
            if (titles.size() > 1) {
                List<BoldElement> sub = titles.subList(1, titles.size());
                for (int i = 0, size = sub.size(); i < size; i++) {
                    alternateTitles.add(sub.get(i).getText());
                }
            }
        }

        return alternateTitles;
    }

    @Override
    public String toString() {
        return super.toString() + "\n"
                + "compoundInfoList=" + Arrays.toString(compoundInfos.toArray())
                + "\nindicationsAndDosages=" + Arrays.toString(indicationGroups.toArray())
                + "\ncontraindications=" + Arrays.toString(contraindications.toArray())
                + "\nremarks=" + Arrays.toString(remarks.toArray());
    }

    public int getIndicationGroupCount() {
        return indicationGroups.size();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeList(compoundInfos);
        dest.writeList(indicationGroups);
        dest.writeList(contraindications);
        dest.writeList(remarks);

        // Flags go last, after the lists, where the Parcel constructor reads them.
        dest.writeParcelable(this.flags, 0);
    }

    /**
     * @return List of the contraindications.
     */
    public List<CountedLabel> getContraindications() {
        return contraindications;
    }

    /**
     * @return Remarks.
     */
    public List<Remark> getRemarks() {
        return remarks;
    }

    public List<DisplayContent> getDrugs() {
        // Only items whose class is exactly DisplayContent, in list order.
        return compoundInfosOf(DisplayContent.class);
    }
}
