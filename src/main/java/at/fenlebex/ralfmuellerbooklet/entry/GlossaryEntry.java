/*
 * Glossary entries built on TopicEntry whose title, description and search text come from the
 * SynonymDictionary term looked up by xmlId. A list of synonym positions, filled through addIndex,
 * chooses which synonym becomes the title and which appear as alternate names, so indexes must be
 * added before setXmlId runs. setXmlId derives title and description once, while getText,
 * getAlternateNames, getFileName and getSlug look the term up again on each call. The index list
 * travels through a Parcel after the fields written by TopicEntry.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.options.Topic.FieldKind;
import at.fenlebex.ralfmuellerbooklet.options.Topic.TopicId;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary.Term;

import com.galmerel.lib.Logger;
import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

public final class GlossaryEntry extends TopicEntry {

    public static final Creator<GlossaryEntry> CREATOR = ParcelUtils.creatorFor(GlossaryEntry.class);
    /**
     * Summaries longer than this many characters are cut to it in setXmlId and get "..." appended.
     */
    private static final int MAX_SUMMARY_LENGTH = 85;
    /**
     * Positions within the term's synonym list; null until the first addIndex, or after reading a
     * parcel whose count is 0.
     */
    private List<Integer> glossaryIndexes;

    public GlossaryEntry() {
        // Tags every entry created through this constructor with the glossary topic.
        meta.addValue(TopicId.GLOSSARY, FieldKind.VALUEENUM);
    }


    public GlossaryEntry(Parcel source) {
        super(source);

        // Reads the count and then the int array written by writeToParcel; the array is sized to
        // the count first because readIntArray fills an array of matching length. A count of 0
        // leaves glossaryIndexes null.
        int size = source.readInt();
        int[] vals = new int[size];
        source.readIntArray(vals);
        if (size > 0) {
            glossaryIndexes = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                glossaryIndexes.add(vals[i]);
            }
        }
    }
    
    public GlossaryEntry(String title, String description) {
        super(title, description);
    }

    private void reportMissingEntity() {
        Logger.logErrorAndThrow("No syndef with the same id as this entity found: " + (xmlId == null ? "null" : xmlId));
    }

    public Term getEntity() {
        return SynonymDictionary.getInstance().getTermById(xmlId);
    }
    
    @Override
    public String getText() {
        // Starts from the description, indications and keywords assembled by TopicEntry, then
        // appends the term's definition as plain text, and replaces known terms in the whole
        // string.
        StringBuilder sb = buildSearchText();

        String result;

        Term term = SynonymDictionary.getInstance().getTermById(xmlId);
        if (term != null) {
            sb.append(StringUtils.htmlToPlainText(StringUtils.nullToEmpty(term.getDefinition())));

            result = replaceKnownTerms(sb.toString());
        } else {
            // If reporting returns, the text falls back to an empty string.
            reportMissingEntity();
            result = "";
        }

        return result;
    }

    /**
     * Indexes are appended in call order; the first one added picks the title in setXmlId.
     */
    public void addIndex(int index) {
        if (glossaryIndexes == null) {
            glossaryIndexes = new ArrayList<Integer>();
        }

        glossaryIndexes.add(index);
    }

    @Override
    public void setXmlId(String xmlId) {
        super.setXmlId(xmlId);

        // Reads the field as stored by the super call rather than the argument.
        Term term = SynonymDictionary.getInstance().getTermById(this.xmlId);
        if (term == null) {
            // If reporting returns, the entry falls back to title "?" and an empty description.
            reportMissingEntity();
            setTitle("?");
            setDescription("");
        } else {
            // Get the main entity title.
            List<String> synonyms = term.getSynonyms();
            if (synonyms != null) {

                // Title choice: the synonym at the first stored index when it is in range,
                // otherwise the first synonym, otherwise "?". For synonyms [a, b] and indexes [3],
                // index 3 is out of range, so the title is "a".
                if (glossaryIndexes != null && glossaryIndexes.size() != 0) {
                    int targetIndex = glossaryIndexes.get(0);
                    if (synonyms.size() > targetIndex) {
                        setTitle(synonyms.get(targetIndex));
                    } else {
                        if (synonyms.size() > 0) {
                            setTitle(synonyms.get(0));
                        } else {
                            setTitle("?");
                        }
                    }

                } else {
                    if (synonyms.size() > 0) {
                        setTitle(synonyms.get(0));
                    } else {
                        setTitle("?");
                    }
                }
            } else {
                setTitle("?");
            }

            String desc = term.getDefinition();
            if (StringUtils.isBlank(desc)) {
                Logger.logWarning("Glos entity with id " + (this.xmlId == null ? "null" : this.xmlId) + " doesn't have a definition.");
                // Without a definition the description becomes a comma-joined synonym list from
                // this filterSynonyms query, or from the broader query with a null first argument
                // when this one is empty, or "" when both are empty.
                List<String> list = term.filterSynonyms(true, null, false, null, null);
                if (list != null && list.size() != 0) {
                    setDescription(CollectionUtils.join(list, ", "));
                } else {
                    list = term.filterSynonyms(null, null, false, null, null);
                    if (list == null || list.size() == 0) {
                        setDescription("");
                    } else {
                        setDescription(CollectionUtils.join(list, ", "));
                    }
                }
            } else {
                String summary = StringUtils.htmlToPlainText(desc);
                // For a 100-character summary the description is its first 85 characters plus
                // "...", 88 in total; summaries of 85 characters or fewer pass through unchanged.
                setDescription(summary.length() > MAX_SUMMARY_LENGTH ? summary.substring(0, MAX_SUMMARY_LENGTH) + "..." : summary);
            }
        }
    }

    @Override
    public List<String> getAlternateNames() {
        // Stays null when the term, its synonyms or the index list is missing; an empty list comes
        // back when no index qualifies.
        List<String> alternateNames = null;

        Term term = SynonymDictionary.getInstance().getTermById(xmlId);
        if (term != null) {
            List<String> synonyms = term.getSynonyms();
            if (synonyms != null) {
                if (glossaryIndexes != null && glossaryIndexes.size() > 0) {
                    alternateNames = new ArrayList<String>();

                    for (int i = 0; i < glossaryIndexes.size(); i++) {
                        int index = glossaryIndexes.get(i);
                        // Index 0 is skipped along with out-of-range ones: synonyms [a, b, c] with
                        // indexes [2, 0, 5] give [c].
                        if (synonyms.size() > index && index > 0) {
                            alternateNames.add(synonyms.get(index));
                        }
                    }
                }
            }
        }

        return alternateNames;
    }

    @Override
    public String getFileName() {
        // Joins all synonyms with "_" and reduces the result with AppUtils.phoneticKey, so the
        // name depends on the whole synonym list, not on the chosen title.
        List<String> synonyms = SynonymDictionary.getInstance().getTermById(xmlId).getSynonyms();
        return AppUtils.phoneticKey(CollectionUtils.join(synonyms, "_"));
    }

    @Override
    public String getSlug() {
        List<String> synonyms = SynonymDictionary.getInstance().getTermById(xmlId).getSynonyms();
        // Same join as getFileName without the phonetic step: synonyms [a, b] give "a_b".
        return CollectionUtils.join(synonyms, "_");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Writes the count, then the array; the Parcel constructor reads them in the same order
        // right after the TopicEntry fields.
        int size = glossaryIndexes != null ? glossaryIndexes.size() : 0;
        int[] vals = new int[size];
        for (int i = 0; i < size; i++) {
            vals[i] = glossaryIndexes.get(i);
        }

        dest.writeInt(size);
        dest.writeIntArray(vals);
    }
}
