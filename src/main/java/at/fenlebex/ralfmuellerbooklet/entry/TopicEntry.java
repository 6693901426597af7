/*
 * Abstract base for entries with a title, a short description, counted indication labels and
 * keywords. The title serves as the primary name and the description as the role. Indications feed
 * the aliases and, together with keywords, the search text that subclasses extend through
 * buildSearchText. indexOfIndication maps a query to the page of a matching indication through
 * SynonymDictionary and GeneralizationsParser. The Parcel form after Element's fields is title,
 * description and the keyword list, read back in that order.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import at.fenlebex.ralfmuellerbooklet.parser.GeneralizationsParser;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary;

import com.galmerel.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TopicEntry extends Element {

    protected String title;
    protected String description;
    protected List<CountedLabel> indications = new ArrayList<CountedLabel>();
    protected List<Keyword> keywords = new ArrayList<Keyword>();

    public TopicEntry() {
    }

    protected TopicEntry(Parcel source) {
        super(source);

        title = source.readString();
        description = source.readString();

        // readList appends into the list created by the field initializer.
        source.readList(keywords, Keyword.class.getClassLoader());
    }

    public TopicEntry(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public void addIndication(CountedLabel indication) {
        indications.add(indication);
    }

    public void addKeyword(Keyword kw) {
        keywords.add(kw);
    }

    @Override
    public String getRole() {
        return description;
    }

    @Override
    public String[] getAliases() {

        // Splits each indication label into words, drops blank ones and trims the rest, keeping
        // label order.
        List<String> indications = new ArrayList<String>();
        int isize = this.indications.size();
        for (int i = 0; i < isize; i++) {
            String[] words = this.indications.get(i).splitWords(false);
            for (String w : words) {
                if (!StringUtils.isBlank(w)) {
                    indications.add(w.trim());
                }
            }
        }

        return indications.toArray(new String[]{});
    }

    /**
     * Returns the page of the first indication that matches, not its list position, or -1 for
     * null or no match. A label matches when the query's synonyms, or the query itself if it has
     * none, overlap the label's words expanded to synonyms and their ancestors.
     */
    public int indexOfIndication(String indication) {
        if(indication == null) {
            return -1;
        }
        for (int i = 0, size = indications.size(); i < size; i++) {

            CountedLabel label = indications.get(i);
            String[] words = label.splitWords(false);

            // Expand the indication text to synonyms.
            Set<String> indicationTerms = new HashSet<String>();
            for (String w : words) {
                // A word for which the dictionary returns no synonyms is kept as itself, so plain
                // labels can still match.
                List<String> synonyms = SynonymDictionary.getInstance().synonymsOf(w, null, true, null, null, null);
                if (synonyms != null && synonyms.size() != 0) {
                    indicationTerms.addAll(synonyms);
                    for (String term : synonyms) {
                        // Also add the generalizations of each synonym.
                        List<String> ancestors = GeneralizationsParser.getInstance().getAncestors(term);
                        if (ancestors != null && ancestors.size() > 0) {
                            indicationTerms.addAll(ancestors);
                        }
                    }
                } else {
                    indicationTerms.add(w);
                }
            }

            // The query gets synonyms only, without ancestors; when there are none, the query
            // itself is the single candidate.
            List<String> synonyms = SynonymDictionary.getInstance().synonymsOf(indication, null, true, null, null, null);
            if (synonyms == null) {
                synonyms = new ArrayList<String>();
            }
            if (synonyms.size() == 0) {
                synonyms.add(indication);
            }
            // Example: a label word with synonyms [x, y], where y has ancestor z, yields {x, y,
            // z}; a query "z" with no synonyms of its own then matches, and the label's page is
            // returned.
            for (String synonym : synonyms) {
                if (indicationTerms.contains(synonym)) {
                    return label.getPage();
                }
            }
        }

        return -1;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getPrimaryName() {
        return title;
    }

    @Override
    public List<String> getAlternateNames() {
        // Subclasses with further names override this; null means there are none.
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + "\n"
                + "title=" + title
                + "\ndescription=" + description
                + "\nindications=" + Arrays.toString(indications.toArray())
                + "\nkeywords=" + Arrays.toString(keywords.toArray());
    }

    /**
     * @return the keywords
     */
    public List<Keyword> getKeywords() {
        return keywords;
    }

    /**
     * Writes the description, then each indication's formatted text, then each keyword, each
     * followed by a space; it returns the builder so subclasses can append more before converting
     * it.
     */
    protected StringBuilder buildSearchText() {
        StringBuilder sb = new StringBuilder();

        sb.append(description);
        sb.append(" ");

        for (int i = 0, size = indications.size(); i < size; i++) {
            CountedLabel indication = indications.get(i);
            sb.append(indication.getFormattedText());
            sb.append(" ");
        }

        for (int i = 0, size = keywords.size(); i < size; i++) {
            sb.append(keywords.get(i).text);
            sb.append(" ");
        }

        return sb;
    }

    /**
     * The order here must match the Parcel constructor: Element fields, title, description,
     * keywords.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(title);
        dest.writeString(description);

        dest.writeList(keywords);
    }
}
