/*
 * Models a section of text and values and serializes it through an Android Parcel. A Section holds
 * a function string, optional bounds, a unit, text fields and an ordered list of Element
 * subclasses: Text, Value, Range and Table, where Table holds Rows. Every Parcel constructor reads
 * its fields back in its writeToParcel order, and each Element subclass starts with the base
 * label. toString joins the non-null fields with spaces, walking elements and rows in list order.
 */
package at.fenlebex.ralfmuellerbooklet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them:
 * elements, function, minimum, maximum, unit, textBefore, title, textAfter, resultInfo.
 */
public class Section implements Parcelable {
    public static final Creator<Section> CREATOR = ParcelUtils.creatorFor(Section.class);

    /**
     * Starts non-null because the Parcel constructor fills it in place through readList.
     */
    public List<Element> elements = new ArrayList<>();
    public String function;
    public BigDecimal minimum;
    public BigDecimal maximum;
    public String unit;
    public String textBefore;
    public String title;
    public String textAfter;
    public String resultInfo;

    public Section(Parcel in) {
        // writeList records each element's class name, and readList looks up that class's CREATOR
        // through the given loader. This is why each concrete Element subclass declares a public
        // static CREATOR.
        in.readList(elements, Element.class.getClassLoader());
        function = in.readString();

        // The bounds travel as plain strings, and null means unset.
        String buf = in.readString();
        minimum = buf == null ? null : new BigDecimal(buf);

        buf = in.readString();
        maximum = buf == null ? null : new BigDecimal(buf);

        unit = in.readString();
        textBefore = in.readString();
        title = in.readString();
        textAfter = in.readString();
        resultInfo = in.readString();
    }

    public Section() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Section fields come first, each followed by a space, then each element's text plus a space.
     * An all-null Section with no elements gives ''.
     */
    public String toString() {
        String buf = "";

        if (function != null)
            buf += function + " ";

        if (minimum != null)
            buf += minimum.toPlainString() + " ";

        if (maximum != null)
            buf += maximum.toPlainString() + " ";

        if (unit != null)
            buf += unit + " ";

        if (textBefore != null)
            buf += textBefore + " ";

        if (title != null)
            buf += title + " ";

        if (textAfter != null)
            buf += textAfter + " ";

        if (resultInfo != null)
            buf += resultInfo + " ";

        if (elements != null) {
            for (Element element : elements)
                buf += element.toString() + " ";
        }

        return buf;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(elements);
        parcel.writeString(function);
        parcel.writeString(minimum == null ? null : minimum.toPlainString());
        parcel.writeString(maximum == null ? null : maximum.toPlainString());
        parcel.writeString(unit);
        parcel.writeString(textBefore);
        parcel.writeString(title);
        parcel.writeString(textAfter);
        parcel.writeString(resultInfo);

    }

    /**
     * Abstract base with no CREATOR of its own, so only its subclasses can be recreated from a
     * Parcel. Every subclass reads and writes label through super first, before its own fields.
     */
    public static abstract class Element implements Parcelable {
        public String label;

        public Element(Parcel in) {
            label = in.readString();
        }

        public int describeContents() {
            return 0;
        }

        public String toString() {
            // A null label adds nothing. Otherwise the label is followed by a space, so subclass
            // text comes after it.
            return label != null ? (label + " ") : "";
        }

        public Element() {

        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(label);
        }
    }

    public static class Text extends Element {
        public static final Creator<Text> CREATOR = ParcelUtils.creatorFor(Text.class);
        public String leading, trailing;

        public Text(Parcel in) {
            super(in);
            leading = in.readString();
            trailing = in.readString();
        }

        public Text() {

        }

        /**
         * For example, label 'Dose', leading 'give' and trailing 'slowly' give 'Dose give slowly'.
         */
        public String toString() {
            String buf = super.toString();

            if (leading != null)
                buf += leading + " ";

            if (trailing != null)
                buf += trailing;

            return buf;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeString(leading);
            parcel.writeString(trailing);
        }
    }

    public static class Value extends Element {
        public static final Creator<Value> CREATOR = ParcelUtils.creatorFor(Value.class);
        public BigDecimal amount;
        public String unit;

        /**
         * amount is parsed unconditionally here and written with toPlainString, so a Value must
         * have amount set to go through a Parcel.
         */
        public Value(Parcel in) {
            super(in);
            amount = new BigDecimal(in.readString());
            unit = in.readString();
        }

        public Value() {

        }

        /**
         * For example, label 'Rate', amount 0.5 and unit 'ml/h' give 'Rate 0.5 ml/h'.
         */
        public String toString() {
            String buf = super.toString();

            if (amount != null)
                buf += amount.toPlainString() + " ";

            if (unit != null)
                buf += unit;

            return buf;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeString(amount.toPlainString());
            parcel.writeString(unit);
        }
    }

    public static class Range extends Element {
        public static final Creator<Range> CREATOR = ParcelUtils.creatorFor(Range.class);
        public BigDecimal minimum, maximum;
        public String unit;

        /**
         * Both bounds are required for parceling: each is written with toPlainString and parsed
         * back with new BigDecimal.
         */
        public Range(Parcel in) {
            super(in);
            minimum = new BigDecimal(in.readString());
            maximum = new BigDecimal(in.readString());
            unit = in.readString();
        }

        public Range() {

        }

        /**
         * For example, minimum 1, maximum 2, unit 'mg' and no label give '1 2 mg'.
         */
        public String toString() {
            String buf = super.toString();

            if (minimum != null)
                buf += minimum.toPlainString() + " ";

            if (maximum != null)
                buf += maximum.toPlainString() + " ";

            if (unit != null)
                buf += unit;

            return buf;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeString(minimum.toPlainString());
            parcel.writeString(maximum.toPlainString());
            parcel.writeString(unit);
        }
    }

    /**
     * columns and rowCount are stored as given, not derived from rows.size(). They are parceled
     * ahead of the row list.
     */
    public static class Table extends Element {
        public static final Creator<Table> CREATOR = ParcelUtils.creatorFor(Table.class);
        public List<Row> rows = new ArrayList<>();
        public int columns;
        public int rowCount;

        public Table(Parcel in) {
            super(in);
            columns = in.readInt();
            rowCount = in.readInt();
            in.readList(rows, Row.class.getClassLoader());
        }

        public Table() {
        }

        /**
         * columns and rowCount always appear, even when zero, e.g. '2 3 ' before the rows.
         */
        public String toString() {
            String buf = super.toString();

            buf += String.valueOf(columns) + " ";
            buf += String.valueOf(rowCount) + " ";

            if (rows != null) {
                for (Row row : rows)
                    buf += row.toString() + " ";
            }

            return buf;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(columns);
            parcel.writeInt(rowCount);
            parcel.writeList(rows);

        }

        /**
         * Rows travel inside the Table's list through writeList, so Row needs its own CREATOR. Its
         * amount must be non-null both when written and when read.
         */
        public static class Row implements Parcelable {
            public static final Creator<Row> CREATOR = ParcelUtils.creatorFor(Row.class);
            public String label;
            public BigDecimal amount;

            public Row(Parcel in) {
                label = in.readString();
                amount = new BigDecimal(in.readString());
            }

            public Row() {
            }

            public int describeContents() {
                return 0;
            }

            /**
             * Amount comes before label here, the reverse of the parcel order.
             */
            public String toString() {
                String buf = "";

                if (amount != null)
                    buf += amount.toPlainString() + " ";

                if (label != null)
                    buf += label;

                return buf;
            }

            public void writeToParcel(Parcel out, int flags) {
                out.writeString(label);
                out.writeString(amount.toPlainString());
            }

        }
    }

}
