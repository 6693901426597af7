/*
 * Base for parcelables whose subclasses write fields with parcelValues in writeToParcel and read
 * them back with unparcelValue after the Parcel constructor. The parcel is read sequentially, so
 * reads must match the order and count of writes.
 */
package com.galmerel.parcel;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class for parcelables that only include values
 */
@SuppressLint("ParcelCreator")
public abstract class ParcelableValues implements Parcelable {

    private Parcel inParcel;
    
    public ParcelableValues(Parcel inParcel) {
        this.inParcel = inParcel;
    }
    
    public ParcelableValues() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public abstract void writeToParcel(Parcel out, int flags);
    
    protected void parcelValues(Parcel out, Object... values) {
        for (int i = 0; i < values.length; i++) {
            out.writeValue(values[i]);
        }
    }
    
    /**
     * Usable only on objects built with the Parcel constructor; otherwise inParcel is null.
     */
    protected Object unparcelValue() {
        return inParcel.readValue(null);
    }
    
    protected Object unparcelValue(ClassLoader loader) {
        return inParcel.readValue(loader);
    }
    
}
