/*
 * Maps patient groups between four forms: the Group constant, an XML name, a string resource id
 * and the localized string from that resource. The static block fills one row per group across
 * four columns added in the same order as ValueKind's constants, so translate can pass ordinals as
 * column indices. Localized strings are read from the application context once, when the class
 * initializes. Instances are FlagSet selections passed through parcels via CREATOR.
 */
package at.fenlebex.ralfmuellerbooklet.options;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.parcel.ParcelUtils;

public class PatientGroup extends EnumTable.FlagSet {
    public static final Parcelable.Creator<PatientGroup> CREATOR = ParcelUtils.creatorFor(PatientGroup.class);
    static private EnumTable table;

    static {
        table = new EnumTable();
        table.addType(Group.class);
        table.addType(String.class);
        // Resource ids are ints that autobox to Integer, matching this column's type.
        table.addType(Integer.class);
        table.addType(String.class);
        table.addValue(Group.FG, 0);
        table.addValue("fg", 1);
        table.addValue(R.string.enum_fg, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_fg), 3);

        table.addValue(Group.NG, 0);
        table.addValue("ng", 1);
        table.addValue(R.string.enum_ng, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_ng), 3);

        table.addValue(Group.SGL, 0);
        table.addValue("sgl", 1);
        table.addValue(R.string.enum_sgl, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_sgl), 3);

        table.addValue(Group.CHILD, 0);
        table.addValue("child", 1);
        table.addValue(R.string.enum_child, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_child), 3);

        table.addValue(Group.ADULT, 0);
        table.addValue("adult", 1);
        table.addValue(R.string.enum_adult, 2);
        table.addValue(PrefsApplication.getContext().getString(R.string.enum_adult), 3);
    }

    /**
     * KK and SK get no table rows.
     */
    public enum Group {
        FG,
        NG,
        SGL,
        KK,
        SK,
        CHILD,
        ADULT
    }


    protected PatientGroup(Parcel src){
        super(src);
    }

    public PatientGroup(){
        super();
    }

    /**
     * Returns null when value is not in the fromKind column, for example Group.KK, which the table
     * never lists.
     */
    public static Object translate(ValueKind fromKind, Object value, ValueKind intoKind){
        // For example, translate(XMLNAME, "ng", VALUEENUM) finds "ng" at row 1 of column 1 and
        // returns Group.NG from column 0.
        return table.lookup(fromKind.ordinal(), value, intoKind.ordinal());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    /**
     * Constant order must match the addType order in the static block, since ordinals are used as
     * column indices.
     */
    public enum ValueKind{
        VALUEENUM,
        XMLNAME,
        HUMANREADABLE_RESID,
        HUMANREADABLE_STR,

    }
}
