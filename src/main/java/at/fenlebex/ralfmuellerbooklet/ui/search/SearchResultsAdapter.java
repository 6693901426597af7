/*
 * Binds search result cursor rows to three view kinds: a plain entry, an entry with an extra lock
 * icon (chosen when Element.isEnabled accepts the row's versions), and a group head. A group head
 * row carries its sub-items as delimited strings in several parallel columns. These are split,
 * paired, sorted by title and inflated into clickable TextViews, which are cached per stripped
 * group title until the cursor changes. Column indexes are resolved into ColumnIndexes on every
 * changeCursor or swapCursor, which also empty the cache, or lazily if still unset. Expansion
 * state and navigation go through the owning SearchFragment.
 */
package at.fenlebex.ralfmuellerbooklet.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.BooleanParcel;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.options.Topic;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.ui.components.DrugLinkFormatter;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.ui.UiUtils;
import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressWarnings("FieldCanBeLocal")
public class SearchResultsAdapter extends SectionCursorAdapter {

    /**
     * Holds the column names and their resolved positions. Each index stays -1 when the cursor is
     * null or lacks that column, because Cursor.getColumnIndex returns -1 for an unknown name.
     */
    public static final class ColumnIndexes {
        public static final String ID_COLUMN = "_id";
        public static final String XML_IDX_COLUMN = "xmlIdx";
        public static final String TITLE_COLUMN = "title";
        public static final String VERSIONS_COLUMN = "versions";
        public static final String NOSTARS_TITLE_COLUMN = "nostarstitle";
        public static final String DESCR_COLUMN = "descr";
        public static final String DESCR2_COLUMN = "descr2";
        public static final String CAT_COLUMN = "cat";
        public static final String ROW_TYPE_COLUMN = "rowtype";
        public static final String IS_FAV_COLUMN = "isfav";
        public static final String BONUS_COLUMN = "bonus";
        public static final String ENTITY_IDS_COLUMN = "entityIds";
        public static final String ENTITY_TITLES_COLUMN = "entityTitles";
        public static final String ENTITY_CATS_COLUMN = "entityCats";
        public static final String ENTITY_VERSIONS_COLUMN = "entityVersions";
        public static final String ENTITY_IS_FAVS_COLUMN = "entityIsfavs";

        public int idIndex = -1;
        public int xmlIdxIndex = -1;
        public int titleIndex = -1;
        public int versionsIndex = -1;
        public int nostarsTitleIndex = -1;
        public int descrIndex = -1;
        public int descr2Index = -1;
        public int catIndex = -1;
        public int rowTypeIndex = -1;
        public int isFavIndex = -1;
        public int bonusIndex = -1;
        public int entityIdsIndex = -1;
        public int entityTitlesIndex = -1;
        public int entityCatsIndex = -1;
        public int entityVersionsIndex = -1;
        public int entityIsFavsIndex = -1;

        public ColumnIndexes(Cursor c) {
            if (c != null) {
                idIndex = c.getColumnIndex(ID_COLUMN);
                xmlIdxIndex = c.getColumnIndex(XML_IDX_COLUMN);
                titleIndex = c.getColumnIndex(TITLE_COLUMN);
                versionsIndex = c.getColumnIndex(VERSIONS_COLUMN);
                nostarsTitleIndex = c.getColumnIndex(NOSTARS_TITLE_COLUMN);
                descrIndex = c.getColumnIndex(DESCR_COLUMN);
                descr2Index = c.getColumnIndex(DESCR2_COLUMN);
                catIndex = c.getColumnIndex(CAT_COLUMN);
                rowTypeIndex = c.getColumnIndex(ROW_TYPE_COLUMN);
                isFavIndex = c.getColumnIndex(IS_FAV_COLUMN);
                bonusIndex = c.getColumnIndex(BONUS_COLUMN);
                entityIdsIndex = c.getColumnIndex(ENTITY_IDS_COLUMN);
                entityTitlesIndex = c.getColumnIndex(ENTITY_TITLES_COLUMN);
                entityCatsIndex = c.getColumnIndex(ENTITY_CATS_COLUMN);
                entityVersionsIndex = c.getColumnIndex(ENTITY_VERSIONS_COLUMN);
                entityIsFavsIndex = c.getColumnIndex(ENTITY_IS_FAVS_COLUMN);
            }
        }
    }

    /**
     * Returned by getItemViewType; all three must stay within 0 to getViewTypeCount()-1 for view
     * recycling to work.
     */
    private static final int VIEW_TYPE_SINGLE = 0;
    private static final int VIEW_TYPE_CUSTOM = 1;
    private static final int VIEW_TYPE_GROUP_HEAD = 2;

    /**
     * Static and loaded on first use from the application context, so every adapter instance
     * shares one drawable per icon.
     */
    private static Drawable lockIcon;
    private static Drawable altLockIcon;
    private static Drawable lockIconDisabled;
    private static Drawable altLockIconDisabled;

    /**
     * Owning fragment, used for the collapse state, search tracking, closing search and launching
     * scenes from sub-items.
     */
    private SearchFragment parentFragment;
    ColumnIndexes columns;

    public SearchResultsAdapter(SearchFragment parentFragment, Context context) {
        super(context);
        this.parentFragment = parentFragment;
    }

    /**
     * One sub-item taken from index i of each split column; all fields stay as raw strings, and
     * isFav may be null.
     */
    private static class SubItemEntry {
        public String title;
        public String xmlId;
        public String category;
        public String version;
        public String isFav;
        public SubItemEntry(String title, String category, String version, String xmlIdStr, String isFav) {
            this.title = title;
            this.category = category;
            this.version = version;
            this.xmlId = xmlIdStr;
            this.isFav = isFav;
        }
    }

    /**
     * Sorts by the raw title, stars included, using case-sensitive String.compareTo, so "Zeta"
     * sorts before "alpha".
     */
    private static Comparator<SubItemEntry> SUBITEM_ORDER = new Comparator<SubItemEntry>() {
        public int compareTitles(SubItemEntry b1, SubItemEntry b2) {
            return b1.title.compareTo(b2.title);
        }

        @Override
        public int compare(SubItemEntry subItemEntry, SubItemEntry subItemEntry2) {
            return compareTitles(subItemEntry, subItemEntry2);
        }
    };

    private View createSingleView(Context context) {
        // Inflated without a parent, so the layout's root layout params are not applied here.
        return LayoutInflater.from(context).inflate(R.layout.listitem_single, null);
    }

    private View createGroupHeadView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.listitem_group_head, null);
    }

    private View createEntryView(Context context) {
        // The layout resource comes from the current app flavor; bindEntry expects an ImageView as
        // its child 2.
        ViewGroup group = (ViewGroup) LayoutInflater.from(context).inflate(AppFlavor.getInstance().getExtraResId(), null);
        return group;
    }

    /**
     * Stored as the view tag in newView and read back in bindView to reach the root ViewGroup.
     */
    static class ViewHolder {
        ViewGroup group;
    }

    /**
     * Returns the star-stripped title. hasStar compares references, so a title counts as starred
     * only when stripStars returns a different String instance. A starred title gets the
     * highlighted background unless the "ignorestars" extra is true. The search term is quoted
     * before it is highlighted, so characters such as "." or "(" match literally.
     */
    private String bindTitle(LinkTextView titleView, String title, ViewGroup group) {
        final String displayTitle = Element.stripStars(title);
        boolean hasStar = displayTitle != title;
        if (hasStar && searchParams != null && !((BooleanParcel) searchParams.getExtra("ignorestars")).value) {
            group.setBackgroundResource(R.drawable.highlightedlistitem);
        } else {
            group.setBackgroundResource(R.drawable.listitem);
        }

        titleView.setText(displayTitle);
        if (searchParams != null && !StringUtils.isBlank(searchParams.getValue())) {
            titleView.highlightPattern(
                    Pattern.quote(searchParams.getValue()), 0, false, true, boldStyle, null, null);
        }
        DrugLinkFormatter.highlightChar('\u00AE', titleView);

        return displayTitle;
    }
    /**
     * Group sub-item views keyed by the stripped group title. They are built once per cursor and
     * reused on every later bind of it, so groups with the same display title share one view list.
     */
    Map<String, List<View>> groupViewCache = new HashMap<String, List<View>>();
    /**
     * Children 0, 1 and 2 of the group head are the title, the description and the sub-items
     * container, in that order.
     */
    private void buildSubItems(ViewGroup groupView, Context context, Cursor cursor) {
        LinkTextView titleView = (LinkTextView) groupView.getChildAt(0);
        LinkTextView descrView   = (LinkTextView)groupView.getChildAt(1);
        final LinearLayout subItemsLayout = (LinearLayout)groupView.getChildAt(2);

        final String origTitle = cursor.getString(columns.titleIndex);
        final String title = bindTitle(titleView, origTitle, groupView);

        final String itemType = cursor.getString(columns.rowTypeIndex);

        int subItemCount = 0;

        List<View> subViews;
        // On a cache hit, the stored views keep the click listeners they were built with, and
        // those listeners captured the itemType and title of the row that first built them.
        if (groupViewCache.containsKey(title)) {
            subViews = groupViewCache.get(title);
                // get cached subviews
        } else {
            // create new subviews
            final String titles = cursor.getString(columns.entityTitlesIndex);
            final String cats = cursor.getString(columns.entityCatsIndex);
            final String versions = cursor.getString(columns.entityVersionsIndex);
            final String ids = cursor.getString(columns.entityIdsIndex);
            final String isFavs = cursor.getString(columns.entityIsFavsIndex);

            // The arrays are parallel: index i of each column belongs to the same sub-item, and
            // the count comes from the titles. For example, titles "B:-:A" with ids "7,12" give
            // the pairs (B,7) and (A,12). Titles are split on ":-:", which leaves commas inside a
            // title intact.
            final String [] titleTokens = titles.split(":-:");
            final String [] catTokens = cats.split(",");
            final String [] versionTokens = versions.split(",");
            final String [] idTokens = ids.split(",");
            final String [] isFavTokens;
            if (isFavs != null) {
                isFavTokens = isFavs.split(",");
            } else {
                isFavTokens = null;
            }


            subItemCount = titleTokens.length;

            List<SubItemEntry> subItems = new ArrayList<SubItemEntry>(subItemCount);
            for (int i = 0; i < subItemCount; ++i) {
                subItems.add(new SubItemEntry(titleTokens[i], catTokens[i], versionTokens[i], idTokens[i],
                        isFavTokens == null ? null : isFavTokens[i]));
            }

            // Sorting happens after the pairing, so each title keeps its own id, category, version
            // and favorite flag.
            Collections.sort(subItems, SUBITEM_ORDER);
            subViews = new ArrayList<View>();
            for (int i = 0; i < subItemCount; ++i) {
                final TextView tv = (TextView)LayoutInflater.from(context).inflate(R.layout.listitem_group_subitem, null);
                subViews.add(tv);

                final String subTitle = Element.stripStars(subItems.get(i).title);
                final String xmlId = subItems.get(i).xmlId;
                final String category = subItems.get(i).category;
                final String version = subItems.get(i).version;
                final String isFav = subItems.get(i).isFav;

                tv.setText(subTitle);

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        parentFragment.trackSearch();

                        if (NotfallfibelApp.isTabletLayoutEnabled()) {
                            parentFragment.ignoreNextQueryTextChangeToEmptyString(true);
                            parentFragment.closeSearch();
                        }

                        // The id string is only parsed when the item is clicked, not while the
                        // list is built.
                        int xmlIndex = Integer.parseInt(xmlId);
                        Topic cats = (Topic)parentFragment.searchParams.getExtra("cat");
                        SearchParams rd = new SearchParams("catflags", cats != null ? cats.join("|", Topic.FieldKind.VALUEENUM) : "");
                        rd.putValue("searchterm", parentFragment.searchParams.getValue());
                        rd.putValue("issubitem", "1");
                        // The group type comes from the head row's type: "typ" gives drugtype,
                        // "ind" gives indication, and any other type sets none.
                        if (itemType.equals("typ")) {
                            rd.putValue("grouptype", "drugtype");
                        } else if (itemType.equals("ind")) {
                            rd.putValue("grouptype", "indication");
                        }
                        rd.putValue("selecteditemtitle", subTitle);
                        rd.putValue("cattitle", title);
                        Bundle arguments = new Bundle();
                        arguments.putInt("xmlIndex", xmlIndex);
                        arguments.putParcelable("rd", rd);
                        SceneLauncher.startScene(parentFragment.getActivity(), "entity", arguments);
                    }
                });

                // The first character of the category is translated from its database name to the
                // topic enum. The favorite icon is used only when the token is exactly "1", so a
                // null token counts as not a favorite.
                int subEntryIconId = AppUtils.iconFor(
                        (Topic.TopicId) Topic.translate(
                                Topic.FieldKind.DBNAME,
                                (Character.valueOf(category.charAt(0))),
                                Topic.FieldKind.VALUEENUM),
                        "1".equals(isFav)
                );

                // Items whose versions pass isEnabled get grey text and, depending on isAvailable
                // or isFree, one of the two disabled lock icons with no padding. All other items
                // show their category icon with 5dp of padding.
                if (Element.isEnabled(version)) {
                    tv.setTextColor(context.getResources().getColor(R.color.text_common_disabled));
                    if (Element.isAvailable(version)) {
                        if (lockIconDisabled == null) {
                            lockIconDisabled = NotfallfibelApp.getContext().getResources().getDrawable(
                                    AppFlavor.getInstance().getFeatureLimit(true)
                            );
                        }
                        tv.setCompoundDrawablesWithIntrinsicBounds(lockIconDisabled, null, null, null);
                    } else if (Element.isFree(version)) {
                        if (altLockIconDisabled == null) {
                            altLockIconDisabled = NotfallfibelApp.getContext().getResources().getDrawable(
                                    AppFlavor.getInstance().getBannerLimit(true)
                            );
                        }
                        tv.setCompoundDrawablesWithIntrinsicBounds(altLockIconDisabled, null, null, null);
                    }
                    tv.setCompoundDrawablePadding(UiUtils.dpToPx(0));
                } else {
                    tv.setTextColor(context.getResources().getColor(R.color.text_common));
                    tv.setCompoundDrawablesWithIntrinsicBounds(subEntryIconId, 0, 0, 0);
                    tv.setCompoundDrawablePadding(UiUtils.dpToPx(5));
                }
            }
            groupViewCache.put(title, subViews);
        }

        // The container is emptied on every bind because a recycled head view may still hold the
        // sub-views of another group.
        subItemsLayout.removeAllViews();
        // Uses origTitle, the unstripped title, because the fragment builds its keys from the raw
        // title column.
        if (parentFragment.collapseGroups && !parentFragment.isGroupOpen(origTitle, cursor.getPosition())) {
            subItemsLayout.setVisibility(View.GONE);
            // Overrides the background that bindTitle set, matching what the fragment sets when it
            // collapses a group.
            groupView.setBackgroundResource(R.color.bg_normallistentry);
        } else {
            subItemsLayout.setVisibility(View.VISIBLE);
        }

        // A cached view may still be attached to another row's container. A View can have only one
        // parent, so it is detached first; without this, addView throws IllegalStateException.
        for (int i = 0, ilen = subViews.size(); i < ilen; ++i) {
            View v = subViews.get(i);
            if (v != null) {
                // remove earlier added views
                ViewParent parent = v.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(v);
                }
            }
            subItemsLayout.addView(v);
        }

        // Taken from the view list because subItemCount is still 0 on a cache hit.
        subItemCount = subViews.size();
        // One item gives "1 Eintrag …" and three give "3 Einträge …".
        String descr = subItemCount + (subItemCount == 1 ? " Eintrag in dieser Kategorie." : " Eintr\u00e4ge in dieser Kategorie.");

        int resourceId = 0;

        // Head icon by row type: "ind" also lists the title's synonyms other than the title
        // itself. For example, synonyms [title, X, Y] append "\nAbk.: X; Y". Any type other than
        // "typ" or "ind" leaves 0, which means no icon.
        if (itemType.equals("typ")) {
            resourceId = R.drawable.icon_drugtype;
        } else if (itemType.equals("ind")) {
            List<String> synonyms = SynonymDictionary.getInstance().synonymsOf(title, true, null, null, null, null);
            if (synonyms != null) {
                synonyms.remove(title);
                if (synonyms.size() > 0) {
                    descr += "\nAbk.: " + CollectionUtils.join(synonyms, "; ");
                    resourceId = R.drawable.icon_indications;
                } else {
                    resourceId = R.drawable.icon_indications;
                }
            } else {
                resourceId = R.drawable.icon_indications;
            }
        }

        descrView.setText(descr);
        titleView.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
        titleView.setCompoundDrawablePadding(UiUtils.dpToPx(5));
    }

    /**
     * Fills an entry row; only VIEW_TYPE_CUSTOM views have the lock ImageView at child 2.
     */
    private void bindEntry(ViewGroup groupView, Cursor cursor, int viewType) {
        LinkTextView titleView = (LinkTextView) groupView.getChildAt(0);
        LinkTextView descText   = (LinkTextView)groupView.getChildAt(1);
        final String versions = cursor.getString(columns.versionsIndex);
        if (viewType == VIEW_TYPE_CUSTOM) {
            ImageView accessNotAvailableIcon = (ImageView) groupView.getChildAt(2);
            if (Element.isAvailable(versions)) {
                if (lockIcon == null) {
                    lockIcon = NotfallfibelApp.getContext().getResources().getDrawable(
                            AppFlavor.getInstance().getFeatureLimit(false)
                    );
                }
                accessNotAvailableIcon.setImageDrawable(lockIcon);
            } else if (Element.isFree(versions)) {
                if (altLockIcon == null) {
                    altLockIcon = NotfallfibelApp.getContext().getResources().getDrawable(
                            AppFlavor.getInstance().getBannerLimit(false)
                    );
                }
                accessNotAvailableIcon.setImageDrawable(altLockIcon);
            }
        }

        bindTitle(titleView, cursor.getString(columns.titleIndex), groupView);

        final String category = cursor.getString(columns.catIndex);
        // A NULL favorite column counts as false, and any nonzero value as true.
        int subEntryIconId = AppUtils.iconFor(
                (Topic.TopicId) Topic.translate(
                        Topic.FieldKind.DBNAME,
                        (Character.valueOf(category.charAt(0))),
                        Topic.FieldKind.VALUEENUM),
                cursor.isNull(columns.isFavIndex) ? false : cursor.getInt(columns.isFavIndex) != 0
                );
        titleView.setCompoundDrawablesWithIntrinsicBounds(subEntryIconId, 0, 0, 0);
        titleView.setCompoundDrawablePadding(UiUtils.dpToPx(5));

        String descr = cursor.getString(columns.descrIndex);
        // The PRO marker is added only in a pro flavor, for non-custom rows whose versions are
        // pro. It is written as a <pro> tag and then replaced through highlightTag with a span
        // style built once per adapter.
        if (viewType != VIEW_TYPE_CUSTOM && AppFlavor.getInstance().getCurrentFlavor().isPro() && Element.isProVersion(versions)) {
            descr = "<pro>PRO</pro> " + descr;
            if (proLinkHandler == null) {
                proLinkHandler = new LinkTextView.SpanStyle();
                proLinkHandler.imageResId = AppFlavor.getInstance().getMinVersionCode();
            }
            descText.setText(descr);
            descText.highlightTag("pro", proLinkHandler, null);

        } else {
            descText.setText(descr);
        }

        // Applied in both branches, so <b> tags in every description are shown in bold.
        descText.highlightTag("b", boldStyle, null);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        final int itemType = viewTypeOf(cursor);
        View v;
        if (itemType == VIEW_TYPE_SINGLE || itemType == VIEW_TYPE_CUSTOM) {
            v = itemType == VIEW_TYPE_CUSTOM ? createEntryView(context) : createSingleView(context);
        } else {
            v = createGroupHeadView(context);
        }
        holder.group = (ViewGroup)v;
        v.setTag(holder);
        return v;
    }


    @Override
    public void changeCursor(Cursor cursor) {
        initColumns(cursor);
        groupViewCache.clear();
        super.changeCursor(cursor);
    }

    /**
     * With no search term, sections are built from the title column; with a term, reset() is
     * called instead.
     */
    private void initColumns(Cursor c) {
        columns = new ColumnIndexes(c);
        if (searchParams == null || StringUtils.isBlank(searchParams.getValue())) {
            setSectionColumn(columns.titleIndex);
        } else {
            reset();
        }
    }

    /**
     * True when Element.isEnabled accepts the row's versions, which makes viewTypeOf choose
     * VIEW_TYPE_CUSTOM.
     */
    private boolean isProEntry(Cursor c) {
        final String versions = c.getString(columns.versionsIndex);
        return Element.isEnabled(versions);
    }

    /**
     * Resolves the columns lazily if no cursor change has set them yet. A row type of "ent" gives
     * an entry view, and any other row type gives a group head.
     */
    private int viewTypeOf(Cursor c) {
        if (columns == null) {
            columns = new ColumnIndexes(c);
        }
        final String itemType = c.getString(columns.rowTypeIndex);
        return itemType.equals("ent") ? (isProEntry(c) ? VIEW_TYPE_CUSTOM : VIEW_TYPE_SINGLE) : VIEW_TYPE_GROUP_HEAD;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        // Covers a bind that happens before changeCursor or swapCursor has resolved the columns.
        if (columns == null) {
            columns = new ColumnIndexes(cursor);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        int itemType = viewTypeOf(cursor);

        if (itemType == VIEW_TYPE_CUSTOM || itemType == VIEW_TYPE_SINGLE) {
            bindEntry(holder.group, cursor, itemType);
        } else {
            buildSubItems(holder.group, context, cursor);
        }
    }

    LinkTextView.SpanStyle proLinkHandler;

    @Override
    public Cursor swapCursor(Cursor cursor) {
        initColumns(cursor);
        groupViewCache.clear();

        return super.swapCursor(cursor);
    }


    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the cursor to position and returns it, so viewTypeOf reads
        // that row.
        Cursor c = (Cursor) getItem(position);
        return viewTypeOf(c);
    }


    @Override
    public int getViewTypeCount() {
        // Matches the three VIEW_TYPE constants, 0 to 2.
        return 3;
    }
}
