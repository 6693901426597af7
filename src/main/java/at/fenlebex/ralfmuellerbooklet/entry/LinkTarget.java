/*
 * Describes an in-app link as a URI string, a label and a highlight flag. The URI's host names the
 * target type and its first path segment carries the type-specific info. parseTarget turns a Uri
 * into a TargetInfo, and getIconResource picks a drawable from that type. Instances travel through
 * a Parcel as target, label and a highlight byte, in that order.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.database.EntityDatabase;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;

import java.util.ArrayList;
import java.util.List;

public final class LinkTarget implements Parcelable {

    private String target;
    private String label;
    private boolean highlight;
    public static final Creator<LinkTarget> CREATOR = new Creator<LinkTarget>() {

        @Override
        public LinkTarget createFromParcel(Parcel source) {
            return new LinkTarget(source);
        }

        @Override
        public LinkTarget[] newArray(int size) {
            return new LinkTarget[size];
        }
    };

    private LinkTarget(Parcel source) {
        target = source.readString();
        label = source.readString();
        // Any byte other than 1 reads as false; writeToParcel writes only 0 or 1.
        highlight = source.readByte() == 1;
    }

    public LinkTarget(String target, String label) {
        this(target, label, false);
    }

    public LinkTarget(String target, String label, boolean highlight) {
        // Rejects any target not starting with AppUtils.uriScheme, and a null target fails here
        // with a NullPointerException; instances read from a Parcel skip this check.
        if (!target.startsWith(AppUtils.uriScheme)) {
            throw new AppException("Invalid target specified.");
        }

        this.target = target;
        this.label = label;
        this.highlight = highlight;
    }

    public static TargetInfo parseTarget(Uri data) {
        List<String> segs = data.getPathSegments();

        List<String> parts;
        if (segs == null) {
            parts = new ArrayList<String>();
        } else {
            parts = new ArrayList<String>(segs);
        }

        if (parts.size() == 0) {
            parts = new ArrayList<String>();
            parts.add(data.getHost());
        } else {
            parts.add(0, data.getHost());
        }

        if (parts.size() <= 0) {
            throw new AppException("Invalid URI path.");
        }

        String type = parts.get(0);
        String info = parts.size() > 1 ? parts.get(1) : "";
        return new TargetInfo(type, info);
    }

    public String getLabel() {
        return label;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public Uri toUri() {
        return Uri.parse(target);
    }

    public TargetInfo getTargetInfo() {
        return LinkTarget.parseTarget(toUri());
    }

    /**
     * Returns 0 when the type is null, a fixed drawable for Indication and Search, and the icon
     * for the category that EntityDatabase reports for an Entity's info; every other type gets the
     * reference icon.
     */
    public int getIconResource() {
        int resourceId = 0;

        TargetInfo info = getTargetInfo();
        if (info.type != null) {
            switch (info.type) {
                case Indication:
                    resourceId = R.drawable.icon_indications;
                    break;
                case Entity:
                    resourceId = AppUtils.iconFor(EntityDatabase.getInstance().getEntityCategory(info.info), false);
                    break;
                case Search:
                    resourceId = R.drawable.icon_search;
                    break;
                default:
                    resourceId = R.drawable.icon_reference;
            }
        }

        return resourceId;
    }

    @Override
    public String toString() {
        return "label=" + label
                + "\ntarget=" + target
                + "\nhighlight=" + highlight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(target);
        dest.writeString(label);
        dest.writeByte((byte)(highlight ? 1 : 0));
    }

    /**
     * Result of parsing a link URI: the target type plus the info string from the first path
     * segment.
     */
    public static class TargetInfo {

        private TargetType type;
        private String info;

        public TargetInfo(TargetType type, String info) {
            this.type = type;
            this.info = info;
        }

        /**
         * Maps the host string to a type by exact, case-sensitive comparison; an unknown string
         * goes to Logger.logErrorAndThrow, and the type is null if that call returns.
         */
        public TargetInfo(String type, String info) {
            if ("entity".equals(type)) {
                this.type = TargetType.Entity;
            } else if ("customcalc".equals(type)) {
                this.type = TargetType.CustomCalc;
            } else if ("ind".equals(type)) {
                this.type = TargetType.Indication;
            } else if ("search".equals(type)) {
                this.type = TargetType.Search;
            } else if ("special".equals(type)) {
                this.type = TargetType.Special;
            } else if ("run".equals(type)) {
                this.type = TargetType.Run;
            } else if ("start".equals(type)) {
                this.type = TargetType.Start;
            }else {
                Logger.logErrorAndThrow("Unsupported URI target info part.");
                this.type = null;
            }

            this.info = info;
        }

        public TargetType getType() {
            return type;
        }

        public String getInfo() {
            return info;
        }
    }

    public static enum TargetType {

        Entity,
        CustomCalc,
        Special,
        Indication,
        Run,
        Start,
        Search
    };
}
