/*
 * Topic entry listing document resources with a sort order; its search text adds the plain text of
 * every HTML resource, read from the "docs/" asset folder, before known terms are expanded. The
 * nested Resource holds a path and title and derives its type from the path suffix. Parcel fields
 * follow TopicEntry's as the resource list and then the sort order.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.lib.io.AssetLoader;
import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public final class Sources extends TopicEntry {

    public static final Creator<Sources> CREATOR = ParcelUtils.creatorFor(Sources.class);

    private int sortOrder = 0;
    /**
     * Resources in insertion order; getText walks them by index.
     */
    private List<Resource> sources = new ArrayList<Resource>();

    public Sources() {
    }

    public Sources(Parcel in) {
        super(in);
        in.readList(sources, Resource.class.getClassLoader());
        sortOrder = in.readInt();

    }

    /**
     * Keeps the given list itself, so later addSource calls add to the caller's list.
     */
    public Sources(String name, String role, List<Resource> sources) {
        super(name, role);
        this.sources = sources;
    }

    public List<Resource> getSources() {
        return sources;
    }

    public void addSource(Resource resource) {
        sources.add(resource);
    }

    @Override
    public String getText() {
        StringBuilder sb = buildSearchText();
        for (int resourceCount = sources.size(), i = 0; i < resourceCount; i++) {
            Resource resource = sources.get(i);
            // Image and unknown resources add nothing to the search text.
            if (resource.getType().equals(Resource.ResourceType.HTML)) {
                // Each HTML asset is read and converted on every getText call, with a space after
                // it.
                sb.append(StringUtils.htmlToPlainText(AssetLoader.readAsset("docs/" + resource.path)));
                sb.append(" ");
            }
        }
        return replaceKnownTerms(sb.toString());
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String getRole() {
        return description;
    }

    /**
     * Only stored and returned; nothing here sorts by it.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public String toString() {
        return super.toString() + "\nsources=" + sources.size();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(sources);
        dest.writeInt(sortOrder);
    }

    public static class Resource implements Parcelable {

        public static final Creator<Resource> CREATOR = ParcelUtils.creatorFor(Resource.class);

        String path;
        String title;

        /**
         * Reads path then title, the order writeToParcel uses.
         */
        public Resource(Parcel in) {
            this.path = in.readString();
            this.title = in.readString();
        }

        public Resource(String path, String title) {
            this.path = path;
            this.title = title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getPath() {
            return path;
        }

        public String getTitle() {
            return title;
        }

        /**
         * The test is case-sensitive and looks only at the suffix: "a.html" is HTML, "b.jpeg"
         * IMAGE, "c.HTML" and "d.gif" UNKNOWN; a null path throws.
         */
        public ResourceType getType() {
            return path.endsWith(".htm") || path.endsWith(".html") ? ResourceType.HTML :
                    path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") ? ResourceType.IMAGE :
                            ResourceType.UNKNOWN;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.path);
            dest.writeString(this.title);
        }

        public enum ResourceType {
            HTML, IMAGE, UNKNOWN
        }
    }

}
