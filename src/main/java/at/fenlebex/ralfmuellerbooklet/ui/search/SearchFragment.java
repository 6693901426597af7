/*
 * Shows the search result list, whose rows are either single entries (row type "ent") or group
 * heads whose sub-items the adapter builds. Tapping an entry opens the "entity" scene with the
 * current search context. Tapping a group head shows or hides its sub-item panel when collapsing
 * is on, and otherwise only shows a hint. The fragment keeps the set of expanded groups, saves it
 * with the instance state and restores it on recreation, and the adapter reads it through
 * isGroupOpen. onCreate installs the adapter and loader factories, and onStart attaches the click
 * listener and the adapter.
 */
package at.fenlebex.ralfmuellerbooklet.ui.search;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.database.EntityDatabase;
import at.fenlebex.ralfmuellerbooklet.database.ExtrasBundle;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.options.Topic;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.ui.components.CursorLoaderBase;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;

import java.util.HashSet;
import java.util.Set;

public class SearchFragment extends SearchListFragment implements AdapterView.OnItemClickListener {

    /**
     * Extras keys, both read as booleans in onCreate through getBooleanExtra.
     */
    public static final String KEY_OPEN_SEARCH = "opensearch";
    public static final String KEY_COLLAPSE_GROUPS = "collapsegrps";

    /**
     * Bundle key under which openGroups is saved as a String array by onSaveInstanceState.
     */
    private static final String KEY_OPEN_GROUPS = "oles";

    /**
     * When true, group heads start collapsed and a click toggles them; SearchResultsAdapter reads
     * this field directly while binding.
     */
    public boolean collapseGroups = false;

    // Open groups are keyed by their title followed by their list position.
    Set<String> openGroups = new HashSet<String>();

    /**
     * Adds the saved keys to the set without clearing it. It runs from both onCreate and
     * onActivityCreated, and because the keys go into a Set, the second pass adds no duplicates. A
     * null bundle leaves the set unchanged.
     */
    private void restoreOpenGroups(Bundle args) {
        if (args != null) {
            String[] savedKeys = args.getStringArray(KEY_OPEN_GROUPS);
            if (openGroups == null) {
                openGroups = new HashSet<String>();
            }
            for (String s : savedKeys) {
                openGroups.add(s);
            }
        }
    }

    /**
     * The key is the raw title joined to the list position, so "Pain" at position 3 becomes
     * "Pain3", and the same title at another position is a separate group.
     */
    private void openGroup(String title, int position) {
        openGroups.add(title + position);
    }

    private void closeGroup(String title, int position) {
        openGroups.remove(title + position);
    }

    private void clearOpenGroups() {
        openGroups.clear();
    }

    /**
     * Called by the adapter for each group head it binds, with the unstripped title from the
     * cursor, so it matches the keys stored from onItemClick.
     */
    public boolean isGroupOpen(String title, int position) {
        return openGroups.contains(title + position);
    }

    @Override
    public void update(int bulletinId, int argId, Bundle args) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreOpenGroups(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreOpenGroups(savedInstanceState);
        // Opens search only on first creation, so a recreated fragment with saved state does not
        // reopen it.
        if (savedInstanceState == null && getBooleanExtra(KEY_OPEN_SEARCH)) {
            requestOpenSearch();
        }
        collapseGroups = getBooleanExtra(KEY_COLLAPSE_GROUPS);
        setCursorAdapterFactory(new CursorAdapterFactory() {
            @Override
            public CursorAdapter create(ExtrasBundle extras) {
                return new SearchResultsAdapter(SearchFragment.this, getActivity());
            }
        });
        setCursorLoaderFactory(new CursorLoaderFactory() {
            @Override
            public Loader<Cursor> createLoader() {
                // The source receives searchParams. With no query set it logs a warning and
                // returns a null cursor; otherwise it searches the database restricted to the
                // query's types.
                return new CursorLoaderBase(getActivity(), new CursorLoaderBase.CursorSource(searchParams) {
                    @Override
                    public Cursor createCursor(ExtrasBundle data) {
                        if (query == null) {
                            Logger.logWarning("What to query not specified");
                            return null;
                        }
                        return EntityDatabase.getInstance().searchEntities(data, query.getTypes());
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        trackSearch();
        SearchResultsAdapter adapter = (SearchResultsAdapter)getListView().getAdapter();
        Cursor c = adapter.getCursor();
        // position is the adapter position, so it indexes directly into the adapter's cursor.
        c.moveToPosition(position);
        final String itemType = c.getString(c.getColumnIndex(SearchResultsAdapter.ColumnIndexes.ROW_TYPE_COLUMN));
        final String title = c.getString(c.getColumnIndex(SearchResultsAdapter.ColumnIndexes.TITLE_COLUMN));
        if (itemType.equals("ent")) {
            if (NotfallfibelApp.isTabletLayoutEnabled()) {
                // The ignore flag is set before closeSearch, so the change of the query text to
                // empty caused by closing is marked to be ignored.
                ignoreNextQueryTextChangeToEmptyString(true);
                closeSearch();
            }

            int xmlIndex = (int)c.getLong(c.getColumnIndex(SearchResultsAdapter.ColumnIndexes.XML_IDX_COLUMN));
            Topic cats = (Topic)searchParams.getExtra("cat");
            // The category flags are joined with "|", or are empty when there is no "cat" extra.
            // The same argument layout ("xmlIndex" plus "rd") is built by the adapter's sub-item
            // click handler.
            SearchParams rd = new SearchParams("catflags", cats != null ? cats.join("|", Topic.FieldKind.VALUEENUM) : "");
            rd.putValue("searchterm", searchParams.getValue());
            rd.putValue("selecteditemtitle", title);
            Bundle arguments = new Bundle();
            arguments.putInt("xmlIndex", xmlIndex);
            arguments.putParcelable("rd", rd);
            SceneLauncher.startScene(getBaseActivity(), "entity", arguments);
        } else {
            if (collapseGroups) {
                if (view instanceof ViewGroup) {
                    // Child 2 of a group head is the sub-items layout, the same index that
                    // buildSubItems fills.
                    final View group = ((ViewGroup) view).getChildAt(2);
                    if (group.getVisibility() == View.VISIBLE) {
                        group.setVisibility(View.GONE);
                        // The same background the adapter sets when it binds a collapsed group, so
                        // a rebind shows no change.
                        view.setBackgroundResource(R.color.bg_normallistentry);

                        closeGroup(title, position);
                    } else {
                        AchievementTracker.recordSuccess("catunfolded");
                        group.setVisibility(View.VISIBLE);
                        openGroup(title, position);
                        // Posted so the scroll runs after the list has laid out the newly visible
                        // sub-items.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.smoothScrollToPosition(position);
                            }
                        });
                    }
                }
            } else {
                // Without collapsing, a group head does nothing but point the user to its
                // sub-items.
                Toast.makeText(getActivity(), R.string.toast_choosesubitem, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(KEY_OPEN_GROUPS, openGroups.toArray(new String[]{}));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start so the list always routes clicks here and has its adapter after a
        // restart.
        getListView().setOnItemClickListener(this);
        setupListAdapter();
    }
}
