/*
 * Base for parsed entries, each known by an xml index and id, with a Topic of typed values,
 * references and a category string. Static helpers judge a category against the current app flavor
 * as free, available or pro, and rewrite text so known terms carry their synonyms. Comments and
 * favorite marks live in EntityDatabase under the xml id rather than on the instance, so setXmlId
 * must run before those calls. Subclasses supply names, text and role, which getNames combines for
 * slugs and file names.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.Flavor;
import at.fenlebex.ralfmuellerbooklet.database.EntityDatabase;
import at.fenlebex.ralfmuellerbooklet.options.Topic;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary;
import com.galmerel.lib.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

@SuppressWarnings("UnusedDeclaration")
public abstract class Element implements Parcelable {

    /**
     * Compiled lazily on first use by stripStars and reused afterwards.
     */
    private static Pattern wildcardPattern;

    /**
     * Scratch set refilled on every replaceKnownTerms call and emptied by its loop, so it keeps
     * nothing between calls.
     */
    private static LinkedHashSet<String> knownTerms;

    protected int xmlIndex = -1;
    protected String xmlId = null;

    protected List<LinkTarget> references = new ArrayList<LinkTarget>();
    protected Topic meta; // contains values
    Note comment;
    String category;

    /**
     * True only when "pro" appears and "std" does not, e.g. "pro" is true, "pro std" false, null
     * false.
     */
    public static boolean isProVersion(String category) {
        return category != null && category.contains("pro") && !category.contains("std");
    }

    /**
     * Demo flavor needs "pro" and no "demo"; standard needs "pro"; the pro family is never
     * available; any other flavor always is. E.g. in demo, "pro" is available but "pro demo" is
     * not.
     */
    public static boolean isAvailable(String category) {
        boolean available = true;
        Flavor flavor = AppFlavor.getInstance().getCurrentFlavor();
        if (flavor.isDemo()) {
            available = category != null && category.contains("pro") && !category.contains("demo");
        } else if (flavor.isStandard()) {
            available = category != null && category.contains("pro");
        } else if (flavor.isProFamily()) {
            available = false;
        }
        return available;
    }

    public static boolean isEnabled(String category) {
        return isFree(category) || isAvailable(category);
    }

    /**
     * Only the demo flavor has free entries: any category without "demo", null included.
     */
    public static boolean isFree(String category) {
        return AppFlavor.getInstance().getCurrentFlavor().isDemo()
                && (category == null || !category.contains("demo"));
    }

    /**
     * Only leading stars and the whitespace after them are removed, e.g. "** Foo *" becomes "Foo
     * *"; names not starting with a star come back unchanged.
     */
    public static String stripStars(String name) {
        if (name != null && name.startsWith("*")) {
            if (wildcardPattern == null) {
                wildcardPattern = Pattern.compile("\\*+\\s*");
            }
            name = wildcardPattern.matcher(name).replaceFirst("");
        }
        return name;
    }

    public static String replaceKnownTerms(String text) {
        // each known term found in the text gets its synonyms appended in parentheses
        Set<String> lookup = SynonymDictionary.getInstance().filteredSynonyms(null, null, false, null, null);
        if (knownTerms == null) {
            knownTerms = new LinkedHashSet<String>(lookup);
        } else {
            knownTerms.clear();
            knownTerms.addAll(lookup);
        }
        Set<String> terms = knownTerms;
        // Each pass takes the first pending term; a found term drops its whole synonym group, a
        // missing one only itself, until the set is empty.
        while (terms.size() > 0) {
            String term = terms.iterator().next();
            // A plain substring test, while the replacement needs non-word characters or text ends
            // around the term, so a term found only inside a longer word changes nothing.
            if (text.indexOf(term) >= 0) {
                List<String> synonyms = SynonymDictionary.getInstance().synonymsOf(term, null, null, false, null,
                        null);
                synonyms.remove(term);
                synonyms.add(0, term);
                if (synonyms.size() > 1) {
                    String replaced = synonyms.get(0)
                            + " (" + CollectionUtils.join(synonyms.subList(1, synonyms.size()), ", ") + ")";
                    // Only the first whole-word occurrence is rewritten, keeping the delimiters
                    // through $1 and $2; e.g. term "car" with synonyms [auto, car] turns "a car."
                    // into "a car (auto).".
                    text = text.replaceFirst("(^|\\W)" + Pattern.quote(term) + "(\\W|$)", "$1" + replaced + "$2");
                }
                // Removing the whole group stops a synonym that also appears in the text from
                // being expanded again.
                terms.removeAll(synonyms);
            } else {
                terms.remove(term);
            }
        }
        return text;
    }

    public Element() {
        meta = new Topic();
        references = new ArrayList<LinkTarget>();
    }

    /**
     * Reads index, id, meta, references, comment, category, the order writeToParcel writes;
     * references fills the initialized list.
     */
    protected Element(Parcel parcel) {
        xmlIndex = parcel.readInt();
        xmlId = parcel.readString();
        meta = parcel.readParcelable(Topic.class.getClassLoader());
        parcel.readList(references, LinkTarget.class.getClassLoader());
        comment = parcel.readParcelable(Note.class.getClassLoader());
        category = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setXmlIndex(int xmlIndex) {
        this.xmlIndex = xmlIndex;
    }

    public void setXmlId(String xmlId) {
        this.xmlId = xmlId;
    }

    /**
     * Builds a fresh Note from the database entry for this xml id; the comment field is neither
     * consulted nor updated.
     */
    public Note createComment() {
        Note comment = new Note();
        comment.setText(EntityDatabase.getInstance().getComment(this.getXmlId()));
        return comment;
    }

    /**
     * Stores only the note's text under the xml id; the comment field is left as it is.
     */
    public void setComment(Note comment) {
        EntityDatabase.getInstance().setComment(getXmlId(), comment.getText());
    }

    public void addReference(LinkTarget reference) {
        references.add(reference);
    }

    public void setXmlName(String xmlName) {
        meta.addValue(xmlName, Topic.FieldKind.XMLNAME);
    }

    public void setValueType(Topic.TopicId vType) {
        meta.addValue(vType, Topic.FieldKind.VALUEENUM);
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setMarked(boolean marked) {
        EntityDatabase.getInstance().setFavorite(this.getXmlId(), marked);
    }

    public String getCategory() {
        return category;
    }

    public boolean isMarked() {
        return EntityDatabase.getInstance().isFavorite(this.getXmlId());
    }

    public boolean isAvailableForCategory() {
        return isAvailable(category);
    }

    public boolean isProCategory() {
        return isProVersion(category);
    }

    public boolean isUnlocked() {
        return isFreeCategory() || isAvailableForCategory();
    }

    public boolean isFreeCategory() {
        return isFree(category);
    }

    public int getXmlIndex() {
        return xmlIndex;
    }

    public String getXmlId() {
        return xmlId;
    }

    public Topic.TopicId getValueType() {
        // Falls back to OTHER when no VALUEENUM value was added.
        Topic.TopicId vType = (Topic.TopicId) meta.getFirst(Topic.FieldKind.VALUEENUM);
        if (vType == null) {
            vType = Topic.TopicId.OTHER;
        }
        return vType;
    }

    public Topic.TopicId[] getValueTypes() {
        // Returns null rather than an empty array when the Topic has no other VALUEENUM values.
        Object[] others = meta.getOthers(Topic.FieldKind.VALUEENUM);
        Topic.TopicId[] result = null;
        if (others != null && others.length > 0) {
            result = new Topic.TopicId[others.length];
            for (int i = 0; i < others.length; i++) {
                result[i] = (Topic.TopicId) others[i];
            }
        }
        return result;
    }

    public abstract String getPrimaryName();

    public String getStrippedName() {
        return stripStars(getPrimaryName());
    }

    /**
     * Alternate names come first and the primary name last; with omitTrademarks one trailing ® is
     * cut, e.g. alternates ["Foo®"] and primary "Bar" give ["Foo", "Bar"].
     */
    public List<String> getNames(boolean omitTrademarks) {
        List<String> alternates = getAlternateNames();
        List<String> result = alternates != null ? new ArrayList<String>(alternates)
                : new ArrayList<String>();
        final String primaryName = getPrimaryName();
        if (primaryName != null) {
            result.add(primaryName);
        }
        if (omitTrademarks) {
            List<String> names = new ArrayList<String>();
            for (int i = 0, resultSize = result.size(); i < resultSize; i++) {
                String name = result.get(i);
                if (name.endsWith("®")) {
                    name = name.substring(0, name.length() - 1);
                }
                names.add(name);
            }
            result = names;
        }
        return result;
    }

    public abstract String getText();

    public abstract String[] getAliases();

    public abstract List<String> getAlternateNames();

    public abstract String getRole();

    public List<LinkTarget> getReferences() {
        return references;
    }

    @Override
    public String toString() {
        return "xmlidx=" + xmlIndex + "\nxmlid=" + xmlId + "\nprimarycat=" + getValueType()
                + "\ncomment=" + comment + "\nreferences="
                + Arrays.toString(references.toArray());
    }

    public String getFileName() {
        // Applies AppUtils.phoneticKey to the same underscore-joined names that getSlug builds.
        return AppUtils.phoneticKey(CollectionUtils.join(getNames(true), "_"));
    }

    public String getSlug() {
        return CollectionUtils.join(getNames(true), "_");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(xmlIndex);
        dest.writeString(xmlId);
        dest.writeParcelable(meta, 0);
        dest.writeList(references);
        dest.writeParcelable(comment, 0);
        dest.writeString(category);
    }

}
