package at.fenlebex.ralfmuellerbooklet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;

/**
 * The Parcel constructor mirrors writeToParcel's order: name, form, route, frequency, duration,
 * minDose, maxDose, dose, note, warning. Adding a field means changing both at the same position.
 */
public class Dosage implements Parcelable {
    public static final Creator<Dosage> CREATOR = ParcelUtils.creatorFor(Dosage.class);
    public String name, form, route, frequency, duration, note, warning;
    public BigDecimal minDose, maxDose, dose;

    public Dosage(Parcel in) {
        name = in.readString();
        form = in.readString();
        route = in.readString();
        frequency = in.readString();
        duration = in.readString();

        // Each dose is sent as a plain string, with null for an absent dose. This keeps optional
        // doses null after the round trip instead of failing in the BigDecimal constructor.
        String buf = in.readString();
        minDose = buf == null ? null : new BigDecimal(buf);

        buf = in.readString();
        maxDose = buf == null ? null : new BigDecimal(buf);

        buf = in.readString();
        dose = buf == null ? null : new BigDecimal(buf);

        note = in.readString();
        warning = in.readString();
    }
    public Dosage() {

    }


    @Override
    public int describeContents() {
        return 0;
    }

    public String toString() {
        String buf = "";

        if (name != null) {
            buf += name + " ";
        }

        if (form != null) {
            buf += form + " ";
        }

        if (route != null) {
            buf += route + " ";
        }

        if (frequency != null) {
            buf += frequency + " ";
        }

        if (duration != null) {
            buf += duration + " ";
        }

        if (minDose != null) {
            buf += minDose.toPlainString() + " ";
        }

        if (maxDose != null) {
            buf += maxDose.toPlainString() + " ";
        }

        if (dose != null) {
            buf += dose.toPlainString() + " ";
        }

        if (note != null) {
            buf += note;
        }

        if (warning != null) {
            buf += warning;
        }

        return buf;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(form);
        parcel.writeString(route);
        parcel.writeString(frequency);
        parcel.writeString(duration);

        parcel.writeString(minDose == null ? null : minDose.toPlainString());
        parcel.writeString(maxDose == null ? null : maxDose.toPlainString());
        parcel.writeString(dose == null ? null : dose.toPlainString());

        parcel.writeString(note);
        parcel.writeString(warning);
    }
}
