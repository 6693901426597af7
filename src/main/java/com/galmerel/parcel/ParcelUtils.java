package com.galmerel.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * Utility methods to help with Parcelables
 */
public class ParcelUtils {

    /**
     * Returns a Creator that builds objects of the given type through their constructor taking a Parcel
     * @param type class of the objects to create
     * @return the creator
     */
    public static <T extends Parcelable> Creator<T> creatorFor(final Class<T> type) {
        // Each call makes a new Creator. T must declare a constructor taking exactly one Parcel,
        // and that constructor may be private.
        return new Creator<T>() {
  
            @Override
            public T[] newArray(int size) {
                return createArray(size);
            }
  
            @Override
            public T createFromParcel(Parcel in) {
                return create(in);
            }

            public T[] createArray(int size) {
                // Array.newInstance builds a real array of the runtime type, so this unchecked
                // cast holds.
                @SuppressWarnings("unchecked") 
                T[] values = (T[]) Array.newInstance(type, size);
                return values;
            }

            public T create(Parcel in) {
                // Get a default constructor for the object type, which takes a Parcel
                // object as an argument instead of actual values
                T obj = null;
                // Any failure is printed, and createFromParcel then returns null. This includes a
                // missing constructor or one that throws.
                try {
                    Constructor<T> constructor = type.getDeclaredConstructor(new Class[] { Parcel.class });
                    // Lets a private or package-private Parcel constructor be used.
                    constructor.setAccessible(true);
                    obj = constructor.newInstance(in);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Return the newly created object
                return obj;
            }
        };
    }

    /**
     * Writes one byte per boolean, 1 or 0. Read it back with readBoolean at the same position in
     * the parcel.
     */
    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeByte((byte) ((value) ? 1 : 0));
    }
    
    public static boolean readBoolean(Parcel parcel) {
        // Any nonzero byte reads as true.
        return parcel.readByte() != 0;
    }
    
    /**
     * Returns a Creator that reads enum constants of the given type by their ordinal
     * @param type enum class of the objects to create
     * @return the creator
     */
    public static <T extends Parcelable> Creator<T> enumCreatorFor(final Class<T> type) {
        return new Creator<T>() {
  
            @Override
            public T[] newArray(int size) {
                return createArray(size);
            }
  
            @Override
            public T createFromParcel(Parcel in) {
                return create(in);
            }

            public T[] createArray(int size) {
                @SuppressWarnings("unchecked") 
                T[] values = (T[]) Array.newInstance(type, size);
                return values;
            }

            public T create(Parcel in) {
                // Look up the enum constant by the ordinal read from the parcel
                T[] enumConstants = type.getEnumConstants();
                // The writer must have stored the ordinal as an int. An ordinal outside the
                // constant range throws ArrayIndexOutOfBoundsException, and getEnumConstants
                // returns null for a non-enum type.
                return enumConstants[in.readInt()];
            }
        };
    }    

}
