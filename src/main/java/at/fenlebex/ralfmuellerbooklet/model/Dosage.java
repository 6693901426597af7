/*
 * Holds the parts of one dosage statement as optional strings and BigDecimals and moves them
 * through an Android Parcel. writeToParcel and the Parcel constructor handle the same ten fields
 * in the same order. Each BigDecimal travels as its plain string, or as null, so an absent amount
 * comes back as null. toString joins the non-null fields into a single line.
 */
package at.fenlebex.ralfmuellerbooklet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;

public class Dosage implements Parcelable {
    public static final Creator<Dosage> CREATOR = ParcelUtils.creatorFor(Dosage.class);
    public String dosageOverride, textBefore, textAfter, dosage, dilutions, bodyweightScale, resultInfo;
    public BigDecimal minVolume, maxVolume, maxAmount;

    /**
     * Must read in exactly the order writeToParcel writes. A new field has to be added at the same
     * position in both methods.
     */
    public Dosage(Parcel in) {
        dosageOverride = in.readString();
        textBefore = in.readString();
        textAfter = in.readString();
        dosage = in.readString();
        dilutions = in.readString();

        // A null string marks an absent value. Otherwise the plain string parses back to the same
        // value and scale, e.g. 2.50 stays 2.50.
        String buf = in.readString();
        minVolume = buf == null ? null : new BigDecimal(buf);

        buf = in.readString();
        maxVolume = buf == null ? null : new BigDecimal(buf);

        buf = in.readString();
        maxAmount = buf == null ? null : new BigDecimal(buf);

        bodyweightScale = in.readString();
        resultInfo = in.readString();
    }
    public Dosage() {

    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every non-null field up to maxAmount is followed by a space, while bodyweightScale and
     * resultInfo are appended without one. For example, dosage '5 mg' and maxAmount 10 give '5 mg
     * 10 ', and an all-null Dosage gives ''.
     */
    public String toString() {
        String buf = "";

        if (dosageOverride != null) {
            buf += dosageOverride + " ";
        }

        if (textBefore != null) {
            buf += textBefore + " ";
        }

        if (textAfter != null) {
            buf += textAfter + " ";
        }

        if (dosage != null) {
            buf += dosage + " ";
        }

        if (dilutions != null) {
            buf += dilutions + " ";
        }

        if (minVolume != null) {
            buf += minVolume.toPlainString() + " ";
        }

        if (maxVolume != null) {
            buf += maxVolume.toPlainString() + " ";
        }

        if (maxAmount != null) {
            buf += maxAmount.toPlainString() + " ";
        }

        if (bodyweightScale != null) {
            buf += bodyweightScale;
        }

        if (resultInfo != null) {
            buf += resultInfo;
        }

        return buf;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(dosageOverride);
        parcel.writeString(textBefore);
        parcel.writeString(textAfter);
        parcel.writeString(dosage);
        parcel.writeString(dilutions);

        // A value with negative scale, such as 1E+3, is written as 1000 and read back with scale
        // 0. The numeric value is unchanged.
        parcel.writeString(minVolume == null ? null : minVolume.toPlainString());
        parcel.writeString(maxVolume == null ? null : maxVolume.toPlainString());
        parcel.writeString(maxAmount == null ? null : maxAmount.toPlainString());

        parcel.writeString(bodyweightScale);
        parcel.writeString(resultInfo);
    }
}
