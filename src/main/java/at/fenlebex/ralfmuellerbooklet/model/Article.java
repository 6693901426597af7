/*
 * Flattens a Monograph into display strings: the primary name becomes the title, compound entries
 * become a tagged markup body, each indication group becomes an Item of indication text plus
 * dosage detail, contraindications become warnings and remarks become actions. Each part comes
 * from its own static builder that reads only the monograph. Multi-entry parts are joined with
 * newlines. The constructors are private, so outside code obtains an Article only through create.
 */
package at.fenlebex.ralfmuellerbooklet.model;

import at.fenlebex.ralfmuellerbooklet.entry.BoldElement;
import at.fenlebex.ralfmuellerbooklet.entry.CountedLabel;
import at.fenlebex.ralfmuellerbooklet.entry.Content;
import at.fenlebex.ralfmuellerbooklet.entry.DisplayContent;
import at.fenlebex.ralfmuellerbooklet.entry.IndicationGroup;
import at.fenlebex.ralfmuellerbooklet.entry.Monograph;
import at.fenlebex.ralfmuellerbooklet.entry.MoreCompound;
import at.fenlebex.ralfmuellerbooklet.entry.ParsableContent;
import at.fenlebex.ralfmuellerbooklet.entry.Remark;

import com.galmerel.lib.Logger;

import java.util.ArrayList;
import java.util.List;

public class Article {
    public String title;
    public String body;
    public String warnings;
    public String actions;
    /**
     * One Item per indication group, in group order.
     */
    public List<Item> items;
    private static final String NEWLINE = "\n";

    public static class Item {
        public String text;
        public String detail;

        private Item() {
        }
    }

    private Article() {
    }

    public static Article create(Monograph monograph) {
        Article article = new Article();

        article.title = monograph.getPrimaryName();
        article.body = buildBody(monograph);
        article.items = buildItems(monograph);
        article.warnings = buildWarnings(monograph);
        article.actions = buildActions(monograph);

        return article;
    }

    /**
     * Renders compound entries as lines: BoldElement in <c>, DisplayContent in <i>,
     * ParsableContent and MoreCompound as plain text, each wrapped in <b> when bold. For example,
     * inactive entries Bold 'A', Display 'b', Display 'c' give
     * '<b><c>A</c></b>\n\n<i>b</i>\n<i>c</i>'.
     */
    private static String buildBody(Monograph monograph) {
        StringBuilder bodyBuilder = new StringBuilder();

        List<Content> compoundInfos = monograph.getCompoundInfos();
        int contentCount = compoundInfos.size();
        // italic is true only while the previously rendered entry was a DisplayContent. firstBold
        // makes only the first BoldElement bold by type.
        boolean italic = false;
        boolean firstBold = true;

        for (int i = 0; i < contentCount; ++i) {
            Content content = compoundInfos.get(i);
            // Only entries whose isActive() returns false are rendered. Active ones add neither
            // text nor a newline.
            if (!content.isActive()) {
                String buf;
                boolean bold = false;
                if (content instanceof BoldElement) {
                    bold = firstBold;

                    buf = "<c>" + content.getText() + "</c>";

                    firstBold = false;
                    italic = false;
                } else if (content instanceof DisplayContent) {
                    // A run of consecutive DisplayContent entries gets one extra leading newline,
                    // added by the first entry of the run only.
                    buf = (italic ? "" : NEWLINE) + "<i>" + content.getText() + "</i>";
                    italic = true;
                } else if (content instanceof ParsableContent) {
                    buf = content.getText();
                    italic = false;
                } else if (content instanceof MoreCompound) {
                    buf = content.getText();
                    italic = false;
                } else {
                    // An unknown type still gets its separator newline, and an empty <b></b> pair
                    // if it is visible.
                    Logger.logWarning("Unexpected CompoundElementType.");
                    buf = "";
                    italic = false;
                }

                // isVisible() forces bold for any type, regardless of firstBold.
                if (content.isVisible()) {
                    bold = true;
                }

                if (bold) {
                    bodyBuilder.append("<b>");
                }

                bodyBuilder.append(buf);

                if (bold) {
                    bodyBuilder.append("</b>");
                }

                // The separator depends on the list index, not on what was rendered, so a skipped
                // final entry leaves a trailing newline behind.
                if (i < contentCount - 1) {
                    bodyBuilder.append(NEWLINE);
                }
            }
        }

        String body = bodyBuilder.toString();

        // Removes that leftover newline.
        if (body.endsWith(NEWLINE)) {
            body = body.substring(0, body.length() - 1);
        }

        return body;
    }

    private static List<Item> buildItems(Monograph monograph) {
        List<Item> items = new ArrayList<>();

        for (int i = 0; i < monograph.getIndicationGroupCount(); ++i) {
            // The Item is added first and then filled through items.get(i). That works only
            // because exactly one Item is added per group, keeping index i aligned.
            items.add(new Item());
            IndicationGroup group = monograph.getIndicationGroup(i);

            StringBuilder textBuilder = new StringBuilder();
            int indicationCount = group.getIndicationCount();

            for (int j = 0; j < indicationCount; ++j) {
                CountedLabel indication = group.getIndication(j);
                // Hidden indications are left out. If all of them are hidden, text is the empty
                // string.
                if (!indication.isHidden()) {
                    textBuilder.append(indication.getWords());
                    textBuilder.append(NEWLINE);
                }
            }
            // trim drops the final separator newline, and also any whitespace at the ends of the
            // first and last words.
            items.get(i).text = textBuilder.toString().trim();

            StringBuilder dosageBuilder = new StringBuilder();

            int dosageCount = group.getDosageCount();

            for (int j = 0; j < dosageCount; ++j) {
                dosageBuilder.append(group.getDosage(j).getText());
                dosageBuilder.append(NEWLINE);
            }

            items.get(i).detail = dosageBuilder.toString().trim();
        }

        return items;
    }

    /**
     * Contraindication words, one per line, trimmed. An empty list gives an empty string;
     * buildActions does the same for remark texts.
     */
    private static String buildWarnings(Monograph monograph) {
        StringBuilder warningBuilder = new StringBuilder();

        List<CountedLabel> contraindications = monograph.getContraindications();
        for (int i = 0; i < contraindications.size(); ++i) {
            warningBuilder.append(contraindications.get(i).getWords());
            warningBuilder.append(NEWLINE);
        }

        return warningBuilder.toString().trim();
    }

    private static String buildActions(Monograph monograph) {
        StringBuilder actionBuilder = new StringBuilder();

        List<Remark> remarks = monograph.getRemarks();
        for (int i = 0; i < remarks.size(); ++i) {
            actionBuilder.append(remarks.get(i).getText());
            actionBuilder.append(NEWLINE);
        }

        return actionBuilder.toString().trim();
    }
}
