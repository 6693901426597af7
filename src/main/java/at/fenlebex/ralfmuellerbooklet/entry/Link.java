/*
 * Topic entry linking to a target, with a class name and an optional ValueSet reference; its
 * search text is the inherited search text followed by the target, expanded with known-term
 * synonyms. Parcel fields follow TopicEntry's in the order className, classRef, target.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class Link extends TopicEntry {

    public static final Creator<Link> CREATOR = ParcelUtils.creatorFor(Link.class);

    private ValueSet classRef;
    private String className;
    private String target;

    /**
     * Leaves className, classRef and target null until their setters run.
     */
    public Link() {
    }

    /**
     * Reads className, classRef and then target, the order writeToParcel uses.
     */
    private Link(Parcel in) {
        super(in);
        className = in.readString();
        classRef = in.readParcelable(ValueSet.class.getClassLoader());
        target = in.readString();
    }

    public Link(String name, String role, String className) {
        super(name, role);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassRef(ValueSet classRef) {
        this.classRef = classRef;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public String getText() {
        // buildSearchText comes from TopicEntry; the target is appended with no separator before
        // the synonym expansion runs over the whole string.
        StringBuilder sb = buildSearchText();
        sb.append(target);
        return replaceKnownTerms(sb.toString());
    }

    public ValueSet getClassRef() {
        return classRef;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return super.toString() + "\nclassName=" + className;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(className);
        dest.writeParcelable(classRef, 0);
        dest.writeString(target);
    }

}
