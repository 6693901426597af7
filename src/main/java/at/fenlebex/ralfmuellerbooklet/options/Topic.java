/*
 * Maps app topics across five forms: the TopicId constant, an XML name, a string resource id, the
 * localized label and a one-character code. The static block fills one row per topic across
 * columns added in FieldKind's order, so every method uses a FieldKind ordinal as the column
 * index. Selection methods turn a value of any kind into a row index and delegate to FlagSet, and
 * the readers map stored indices back into the requested kind. The first stored index acts as the
 * primary topic: getFirst returns it and getOthers returns the rest. Labels are resolved once,
 * when the class initializes.
 */
package at.fenlebex.ralfmuellerbooklet.options;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.parcel.ParcelUtils;

public class Topic extends EnumTable.FlagSet {
    public static final Parcelable.Creator<Topic> CREATOR = ParcelUtils.creatorFor(Topic.class);

    private static EnumTable table;

    static {
        table = new EnumTable();
        table.addType(TopicId.class);
        table.addType(String.class);
        table.addType(Integer.class);
        table.addType(String.class);
        // Char literals autobox to Character, matching this column's type.
        table.addType(Character.class);
        table.addValue(TopicId.DRUGS, 0);
        table.addValue("drugs", 1);
        table.addValue(R.string.enum_drugs, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_drugs), 3);
        table.addValue( 'd', 4);

        table.addValue(TopicId.CPR, 0);
        table.addValue("cpr", 1);
        table.addValue(R.string.enum_cpr, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_cpr), 3);
        table.addValue( 'c', 4);

        table.addValue(TopicId.CHILDREN, 0);
        table.addValue("children", 1);
        table.addValue(R.string.enum_children, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_children), 3);
        table.addValue( 'h', 4);

        table.addValue(TopicId.RESPIRATION, 0);
        table.addValue("resp", 1);
        table.addValue(R.string.enum_respiration, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_respiration), 3);
        table.addValue( 'r', 4);

        table.addValue(TopicId.TRAUMA, 0);
        table.addValue("trauma", 1);
        table.addValue(R.string.enum_trauma, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_trauma), 3);
        table.addValue( 't', 4);

        table.addValue(TopicId.TRIAGE, 0);
        table.addValue("triage", 1);
        table.addValue(R.string.enum_triage, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_triage), 3);
        table.addValue( 'g', 4);

        table.addValue(TopicId.ABOUT, 0);
        table.addValue("about", 1);
        table.addValue(R.string.enum_about, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_about), 3);
        table.addValue( 'b', 4);

        table.addValue(TopicId.ALGORITHMS, 0);
        table.addValue("algo", 1);
        table.addValue(R.string.enum_algo, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_algo), 3);
        table.addValue( 'a', 4);

        table.addValue(TopicId.SCORE, 0);
        table.addValue("score", 1);
        table.addValue(R.string.enum_score, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_score), 3);
        table.addValue( 's', 4);

        table.addValue(TopicId.GLOSSARY, 0);
        table.addValue("glos", 1);
        // This row takes its resource id and label from R.string.start_glossary.
        table.addValue(R.string.start_glossary, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.start_glossary), 3);
        table.addValue( 'y', 4);

        table.addValue(TopicId.OTHER, 0);
        table.addValue("other", 1);
        table.addValue(R.string.enum_other, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_other), 3);
        table.addValue( 'x', 4);

    }

    /**
     * For example, translate(DBNAME, 'r', XMLNAME) finds 'r' at row 3 and returns "resp". A String
     * "r" would not match because equals also compares type, so the result would be null.
     */
    public static Object translate(FieldKind fromKind, Object value, FieldKind intoKind) {
        return table.lookup(fromKind.ordinal(), value, intoKind.ordinal());
    }

    public Topic(){
        super();
    }

    public Topic(Parcel src){
        super(src);
    }

    /**
     * Returns the earliest stored topic in insertion order, or null when nothing is selected.
     */
    public Object getFirst(FieldKind intoKind) {
        final int [] ids = toIntArray();
        return ids != null && ids.length != 0 ? table.get(intoKind.ordinal(), ids[0]) : null;
    }

    /**
     * Same joining rule as ReferenceSet.join: selecting CPR then TRAUMA with DBNAME and "" gives
     * "ct".
     */
    public String join(String separator, FieldKind intoKind) {
        final int[] intArr = toIntArray();
        final StringBuilder retBld = new StringBuilder();
        for (int i = 0; i < intArr.length; i++) {
            final int curVal = intArr[i];
            retBld.append(table.get(intoKind.ordinal(), curVal));
            if (i < intArr.length - 1){
                retBld.append(separator);
            }
        }
        return retBld.toString();
    }

    public void addValue(Object value, FieldKind kind) {
        add(table.indexOf(kind.ordinal(), value));
    }

    /**
     * Replaces the whole selection with one topic, so getFirst then returns it and getOthers
     * returns null.
     */
    public void setValue(Object value, FieldKind kind) {
        set(table.indexOf(kind.ordinal(), value));
    }

    /**
     * Returns null, not an empty array, for zero or one entries. For stored rows [2, 4, 0] and
     * XMLNAME, row 2 is skipped and the result is ["trauma", "drugs"].
     */
    public Object [] getOthers(FieldKind intoKind) {
        final int [] indices = toIntArray();
        if (indices == null || indices.length <= 1){
            return null;
        }
        final Object [] ret = new Object[indices.length - 1];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = table.get(intoKind.ordinal(), indices[i+1]);
        }
        return ret;
    }

    public void removeValue(Object value, FieldKind kind) {
        // A value missing from the column maps to -1, which removes nothing unless -1 is stored.
        remove(table.indexOf(kind.ordinal(), value));
    }

    public boolean containsValue(Object value, FieldKind kind){
        return contains(table.indexOf(kind.ordinal(), value));
    }

    /**
     * Constant order must match the addType order; DBNAME is column 4, the character codes.
     */
    public enum FieldKind {
        VALUEENUM,
        XMLNAME,
        HUMANREADABLE_RESID,
        HUMANREADABLE_STR,
        DBNAME
    }

    /**
     * Every constant has a row in declaration order, so a constant's ordinal equals its row index.
     */
    public enum TopicId {
        DRUGS,
        CPR,
        CHILDREN,
        RESPIRATION,
        TRAUMA,
        TRIAGE,
        ABOUT,
        ALGORITHMS,
        SCORE,
        GLOSSARY,
        OTHER,
    }

    /**
     * Each stored row's Character is unboxed; selecting DRUGS then SCORE gives {'d', 's'}.
     */
    public char[] toChars(){
        final int[] ids = toIntArray();
        final char [] ret = new char[ids.length];
        for (int i = 0; i < ids.length; i++) {
            final int curId = ids[i];
            ret[i] = (Character) table.get(
                    FieldKind.DBNAME.ordinal(), curId);
        }
        return ret;
    }

    /**
     * The labels come from the localized strings read at class initialization.
     */
    public String[] getLabels() {
        final int[] ids = toIntArray();
        final String [] ret = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            final int curId = ids[i];
            ret[i] = (String) table.get(
                    FieldKind.HUMANREADABLE_STR.ordinal(), curId);
        }
        return ret;
    }

    @Override
    public String toString() {
        return join(",", FieldKind.VALUEENUM);
    }
}
