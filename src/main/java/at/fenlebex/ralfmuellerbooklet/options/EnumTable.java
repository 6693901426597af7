/*
 * Builds a column-wise lookup table and a parcelable selection of its rows. addType appends an
 * empty column tied to a class, addValue appends to a column only when the value's exact class
 * matches, and lookup finds a value's row in one column and returns the entry at that row in
 * another. Rows line up only if every column is filled in the same order and to the same count.
 * FlagSet stores chosen row indices and is written to a parcel as a count followed by an int
 * array, which its Parcel constructor reads back in the same order.
 */
package at.fenlebex.ralfmuellerbooklet.options;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

// Each list in columns holds the values of one type; equal positions across the lists belong together.
public class EnumTable {
    /**
     * Each inner list is one column of same-typed values. addType grows columns and types together,
     * so their indices line up.
     */
    private List<List<Object>> columns;
    /**
     * Parallel to columns: types.get(i) is the exact class addValue demands for column i.
     */
    private List<Class<?>> types;

    public EnumTable() {
        columns = new ArrayList<List<Object>>();
        types = new ArrayList<Class<?>>();
    }

    /**
     * The row count comes from the first column alone; a table with no columns reports 0.
     */
    protected int entryCount() {
        return columns.size() != 0 ? columns.get(0).size() : 0;
    }

    /**
     * List.indexOf matches by equals and returns the first hit or -1, so a duplicate value always
     * resolves to its earliest row.
     */
    protected int indexOf(int column, Object value) {
        return columns.get(column).indexOf(value);
    }

    protected boolean contains(int column, Object value) {
        return columns.get(column).contains(value);
    }

    protected Object get(int column, int row){
        return columns.get(column).get(row);
    }

    /**
     * A miss (-1) becomes null; a hit at row 2 of fromColumn returns row 2 of intoColumn.
     */
    protected Object lookup(int fromColumn, Object value, int intoColumn){
        int row = indexOf(fromColumn, value);
        return row >= 0 ? get(intoColumn, row) : null;
    }

    protected void addType(Class<?> type) {
        columns.add(new ArrayList<Object>());
        types.add(type);
    }

    // values whose class differs from the column's type are silently ignored
    protected void addValue(Object value, int column) {
        // Uses getClass().equals rather than instanceof, so a subclass instance is rejected too; a
        // null value throws NullPointerException here.
        if (value.getClass().equals(types.get(column))){
            columns.get(column).add(value);
        }
    }

    /**
     * Holds positions into a subclass's table, in insertion order. add keeps them distinct.
     */
    public static abstract class FlagSet implements Parcelable {
        private List<Integer> selected;

        public FlagSet(){
            selected = new ArrayList<Integer>();
        }

        /**
         * The leading count only sizes the array; readIntArray then fills it from the data
         * writeToParcel wrote after that count.
         */
        public FlagSet(Parcel src){
            final int[] intArr = new int[src.readInt()];
            src.readIntArray(intArr);
            selected = new ArrayList<Integer>();
            for (int i : intArr) {
                selected.add(i);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            final boolean ret;
            if (o instanceof FlagSet ){
                FlagSet rhs = (FlagSet) o;
                ret = selected.equals(rhs.selected);
            } else {
                ret = false;
            }
            return ret;
        }

        @Override
        public String toString() {
            return selected.toString();
        }

        public void clear(){
            selected.clear();
        }

        public boolean isEmpty() {
            return selected.size() == 0;
        }

        /**
         * The contains check keeps each index at most once; insertion order is kept.
         */
        protected void add(int idx){
            if (!selected.contains(idx)){
                selected.add(idx);
            }
        }

        /**
         * Replaces the whole selection with the single index.
         */
        protected void set(int idx){
            selected.clear();
            selected.add(idx);
        }

        protected void remove(int idx){
            // Boxing selects List.remove(Object), which removes the value idx; a bare int would
            // call remove(int) and drop the element at that position.
            selected.remove(Integer.valueOf(idx));
        }

        protected boolean contains(int idx){
            return selected.contains(idx);
        }

        protected int[] toIntArray(){
            // Unboxes into a new array in insertion order, which the subclasses treat as the
            // display and primary order.
            final Integer[] objArr = selected.toArray(new Integer[]{});
            final int[] intArr = new int[objArr.length];
            for (int i = 0; i < objArr.length; i++) {
                intArr[i] = objArr[i];
            }
            return intArr;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            final int[] intArr = toIntArray();
            // The count must come first because the Parcel constructor reads it before the array.
            parcel.writeInt(intArr.length);
            parcel.writeIntArray(intArr);
        }
    }
}
