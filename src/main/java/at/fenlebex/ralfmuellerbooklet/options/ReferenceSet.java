/*
 * Keeps a selection of ReferenceType values as row indices into a one-column table that lists the
 * constants in declaration order. addValue and containsValue turn a value into its row before
 * delegating to FlagSet, while getTypes, join and toString map stored rows back to constants or
 * text. The selection travels through parcels as its index list via the inherited FlagSet
 * parceling.
 */
package at.fenlebex.ralfmuellerbooklet.options;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;

public class ReferenceSet extends EnumTable.FlagSet {
    public static final Parcelable.Creator<ReferenceSet> CREATOR = ParcelUtils.creatorFor(ReferenceSet.class);

    private static EnumTable table;

    static {
        table = new EnumTable();
        table.addType(ReferenceType.class);

        table.addValue(ReferenceType.Entities, 0);

        table.addValue(ReferenceType.Indications, 0);

        table.addValue(ReferenceType.DrugTypes, 0);
    }

    /**
     * With a single column, this returns the value itself when it is listed and null otherwise.
     */
    public static Object translate(ValueOnlyKind fromKind, Object value, ValueOnlyKind intoKind) {
        return table.lookup(fromKind.ordinal(), value, intoKind.ordinal());
    }


    public ReferenceSet(){
        super();
    }

    protected ReferenceSet(Parcel src){
        super(src);
    }

    public enum ValueOnlyKind {
        VALUEENUM
    }

    /**
     * Entries follow insertion order and the separator goes only between them; an empty set gives
     * "". Selecting Entities then DrugTypes with "," yields "Entities,DrugTypes".
     */
    public String join(String separator, ValueOnlyKind intoKind) {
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

    public void addValue(Object value, ValueOnlyKind kind) {
        // A value missing from the column gives indexOf -1, and that -1 is passed to add
        // unchanged.
        add(table.indexOf(kind.ordinal(), value));
    }

    public boolean containsValue(Object value, ValueOnlyKind kind){
        return contains(table.indexOf(kind.ordinal(), value));
    }

    public enum ReferenceType {
        Entities,
        Indications,
        DrugTypes,
    }


    public ReferenceType[] getTypes() {
        final int [] ids = toIntArray();
        final ReferenceType [] ret = new ReferenceType[ids.length];
        int i = 0;
        for (int curId : ids) {
            // Column 0 only accepts ReferenceType instances, so the cast holds for any stored row
            // index.
            ret[i++] = (ReferenceType) table.get(0, curId);
        }
        return ret;
    }

    @Override
    public String toString() {
        return join(",", ValueOnlyKind.VALUEENUM);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }
}
