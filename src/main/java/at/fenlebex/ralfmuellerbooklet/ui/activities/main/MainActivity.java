/*
 * Main screen hosting a navigation drawer, a search field in the action bar and up to two content
 * panes, the master and detail frames. onCreate builds the drawer rows and wires the adapter,
 * click listener and toggle. It then either opens the panes named by the launching intent's action
 * and argument extras, or restores frame visibility and the pane and search state from the saved
 * bundle. onNewIntent uses the same extras to replace the master pane, the detail pane or both.
 * Text typed into the search field goes through onQueryTextChange into setSearchQuery, which feeds
 * the master fragment when it is a search list and otherwise launches the last list scene.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities.main;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.ui.activities.OptionsMenuActions;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailFragmentFactory;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseFragment;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.ui.search.SearchListFragment;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.ui.dialog.AlertDialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class MainActivity extends ListDetailBaseActivity implements SearchView.OnQueryTextListener {

    /**
     * Row kinds returned by DrawerActionItem.getType() and dispatched in DrawerItemClickListener.
     */
    public static final int TYPE_FRAGMENT = 1;
    public static final int TYPE_ACTIVITY = 2;
    public static final int TYPE_ACTION = 3;
    /**
     * Keys shared by intent extras and saved state for each pane's action code and argument
     * Bundle.
     */
    public static final String LEFT_ACTION_KEY = "leftAction";
    public static final String LEFT_ARGS_KEY = "leftArgs";
    public static final String RIGHT_ACTION_KEY = "rightAction";
    public static final String RIGHT_ARGS_KEY = "rightArgs";
    public static final String PRIMARY_ACTION_KEY = "primaryAction";
    public static final String LEFT_FRAGMENT_TAG = "leftFragmentTag";
    public static final String RIGHT_FRAGMENT_TAG = "rightFragmentTag";
    /**
     * Values of the PRIMARY_ACTION_KEY extra read in onNewIntent: PRIMARY_ALL updates both panes,
     * PRIMARY_MASTER only the master and PRIMARY_DETAIL only the detail.
     */
    public static final int PRIMARY_ALL = 0;
    public static final int PRIMARY_MASTER = 1;
    public static final int PRIMARY_DETAIL = 2;
    private static final String MASTER_VIS_KEY = "master_vis";
    private static final String DETAIL_VIS_KEY = "detail_vis";
    /**
     * Tag of the fragment last placed in the master frame by showMasterFragment, used by
     * setSearchQuery to find it; null until the first master fragment is shown.
     */
    private String masterFragmentTag;
    private MenuItem searchMenuItem;
    /**
     * While this counter is positive, onQueryTextChange ignores a change to empty text;
     * setPendingSearchSkip sets it, and every new non-null text decrements it.
     */
    private int pendingSearchSkips;
    Menu optionsMenu;
    /**
     * The adapter and the click listener both use this same array, so a list position always
     * indexes the tapped row.
     */
    private DrawerItem[] drawerItems;
    private ListView drawerList;
    private DrawerLayout drawerLayout;
    private String actionBarTitle;
    private DrawerToggle drawerToggle;
    /**
     * An action code above 0 means the pane was given content; the code and its args are saved in
     * onSaveInstanceState so they survive recreation.
     */
    private int leftAction;
    private Bundle leftArgs;
    private int rightAction;
    private Bundle rightArgs;
    /**
     * Last text accepted by onQueryTextChange; text equal to it is ignored.
     */
    String previousSearchQueryText = "";
    private String lastSearchTerm = "";
    /**
     * Last term sent to tracking by reportSearchTerm, so the same term is not reported twice in a
     * row.
     */
    private String lastReportedSearchTerm = "";
    /**
     * Set by requestOpenSearch and consumed in onCreateOptionsMenu.
     */
    private boolean pendingOpenSearch = false;

    /**
     * Records the term, then hands it to the master fragment if that fragment is a
     * SearchListFragment. Otherwise it starts the "lastlist" scene with the term under
     * "initialsearch", so the new screen opens already filtered.
     */
    private void setSearchQuery(String query) {
        lastSearchTerm = query;
        if (masterFragmentTag != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(masterFragmentTag);
            // A missing fragment or a fragment of another type falls through to the scene launch
            // below.
            if (fragment != null && fragment instanceof SearchListFragment) {
                Logger.logInfo("setSearchQuery: fragment.search(): " + ((query == null) ? "<null>" : query));
                ((SearchListFragment)fragment).search(query);
                return;
            }
        }

        //fallback if no search fragment is shown → start the last list scene
        Bundle args = new Bundle();
        args.putString("initialsearch", query);
        Logger.logInfo("setSearchQuery: startScene(lastlist): " + ((query == null) ? "<null>" : query));
        SceneLauncher.startScene(this, "lastlist", args);
    }

    // Opens the search field; requestOpenSearch() leads here.
    private void expandSearchView() {
        // Does nothing before onCreateOptionsMenu has run; requestOpenSearch covers that case
        // through pendingOpenSearch.
        if (optionsMenu != null) {
            MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
            if (searchItem != null) {
                MenuItemCompat.expandActionView(searchItem);
            }
        }
    }

    String getActionBarTitle() {
        return actionBarTitle;
    }

    // sets how many of the following query text changes are skipped
    public void setPendingSearchSkip(boolean skipNext) {
        // true sets the counter to 3 and false resets it to 0.
        pendingSearchSkips = skipNext?3:0;
    }

    /**
     * Deep comparison: the bundles are equal when their sizes match and every key of thisBundle
     * maps to an equal value in otherBundle. Nested Bundles are compared recursively, other values
     * by equals(), which for arrays compares references. Example: {a:1} against {a:1} is true, and
     * {a:1} against {b:1} is false because otherBundle.get("a") is null and 1.equals(null) is
     * false. Neither argument may be null, since size() is called on both.
     */
    public boolean bundlesEqual(Bundle thisBundle, Bundle otherBundle) {

        //first, check if amount of entries is equal
        if (thisBundle.size() != otherBundle.size()) {
            return false;
        }

        //second, compare keys
        for(String key : thisBundle.keySet()) {
            Object thisObj = thisBundle.get(key);
            Object otherObj = otherBundle.get(key);

            // When only one side is a Bundle, the values are compared by equals() in the last
            // branch.
            if (thisObj instanceof Bundle && otherObj instanceof Bundle) {
                //special recursion
                if (!bundlesEqual((Bundle)thisObj, (Bundle)otherObj)) {
                    return false;
                }
            }
            else if (thisObj == null) {
                //thisObj is null: only equal if otherObj is null too and the key is set in otherBundle
                if (otherObj != null || !otherBundle.containsKey(key)) {
                    return false;
                }
            }
            else if (!thisObj.equals(otherObj)) {
                return false;
            }
        }

        //No differences found. All keys and all values are identical
        return true;
    }


    // query text submitted
    @SuppressLint("NewApi")
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; the search
        // itself already runs on each text change.
        return false;
    }

    ListView getDrawerList() {
        return drawerList;
    }

    // query text changed
    @Override
    public boolean onQueryTextChange( String newText) {
        // Ignores null and unchanged text. Trace: after setPendingSearchSkip(true) the counter is
        // 3; then "" arrives, is skipped and the counter drops to 2; then "abc" arrives, is
        // searched, and the counter is reset to 0 and decremented to -1, so a later "" is searched
        // normally.
        if (newText != null && !newText.equals(previousSearchQueryText)) {
            // A skipped empty text does not update previousSearchQueryText, so the same empty text
            // can be handled again later.
            boolean skipSearch = ( pendingSearchSkips > 0 && "".equals(newText));
            if (!skipSearch) {
                previousSearchQueryText = newText;
                setSearchQuery(newText);
                setPendingSearchSkip(false);
            }
            pendingSearchSkips--;
        }
        return false;
    }

    DrawerItem[] getDrawerItems() {
        return drawerItems;
    }

    DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Reports the current term at most once per distinct value, and never reports a null or empty
     * term.
     */
    public void reportSearchTerm() {
        if (lastSearchTerm != null && lastSearchTerm.length() > 0
                && !lastSearchTerm.equals(lastReportedSearchTerm)) {
            lastReportedSearchTerm = lastSearchTerm;
            NotfallfibelApp.getTracker().logEvent("search", lastSearchTerm);
        }
    }

    // Closes the search field; closeSearch() calls it.
    public void collapseSearchView() {
        if (optionsMenu != null) {
            MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
            if (searchItem != null) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    }

    /**
     * Only sets a flag; the search field opens the next time onCreateOptionsMenu runs.
     */
    public void requestOpenSearch() {
        pendingOpenSearch = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // drawerToggle exists only after onCreate has run.
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Handle Navigation drawer list
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerList = (ListView)findViewById(R.id.left_drawer);

        //initialize phone numbers entity args
        Bundle phoneNumbersArgs = new Bundle();
        // The phone numbers row opens the generic "entity" scene and selects its content through
        // "xmlId"; the click listener also reads this key for tracking.
        phoneNumbersArgs.putString("xmlId", "phonenumbers");

        //initialize drawer item list
        ArrayList<DrawerItem> drawer = new ArrayList(Arrays.asList(
            new DrawerHeaderItem(R.string.start_category_start),
            new DrawerActionItem(R.string.start_start, R.drawable.ic_action_home, TYPE_ACTIVITY),
            new DrawerActionItem(R.string.start_search, R.drawable.icon_search, TYPE_FRAGMENT, "search"),
            new DrawerActionItem(R.string.start_bookmarks, R.drawable.icon_bookmarks, TYPE_FRAGMENT, "bookmarkslist"),
            new DrawerHeaderItem(R.string.start_category_all),
                new DrawerActionItem(R.string.start_index, R.drawable.icon_drugs, TYPE_FRAGMENT, "druglist"),
                new DrawerActionItem(R.string.start_algorithms, R.drawable.icon_algo, TYPE_FRAGMENT, "algorithmslist"),
                new DrawerActionItem(R.string.start_children, R.drawable.icon_children, TYPE_FRAGMENT, "childlist"),
                new DrawerActionItem(R.string.start_respiration, R.drawable.icon_respiration, TYPE_FRAGMENT, "respirationlist"),
                new DrawerActionItem(R.string.start_indications, R.drawable.icon_indications, TYPE_FRAGMENT, "indicationslist"),
                new DrawerActionItem(R.string.start_scores, R.drawable.icon_score, TYPE_FRAGMENT, "scoreslist"),
                new DrawerActionItem(R.string.start_glossary, R.drawable.icon_about, TYPE_FRAGMENT, "glossarylist"),
            new DrawerActionItem(R.string.start_phonenumbers, R.drawable.icon_call, TYPE_FRAGMENT, "entity", phoneNumbersArgs)
        ));

        // Optional rows are appended after the fixed list in this order: achievements, then a
        // flavor header and flavor action row, then an empty header as the last row.
        if (AppFlavor.getInstance().getCurrentFlavor().hasAchievements()) {
            drawer.add(new DrawerActionItem(R.string.start_achievements, R.drawable.icon_achievements, TYPE_FRAGMENT, "achievements"));
        }

        //include flavor action in drawer (if flag is set)
        if (AppFlavor.getInstance().getCurrentFlavor().showsFlavorItem()) {
            drawer.add(drawer.size(), new DrawerHeaderItem(AppFlavor.getInstance().getSplashResId()));
            // The second argument is the icon slot, so the return value of getFeatureLimit(false)
            // is used as this row's icon resource id, and 0 gives no icon.
            drawer.add(drawer.size(), new DrawerActionItem(AppFlavor.getInstance().getSplashResId(), AppFlavor.getInstance().getFeatureLimit(false), TYPE_ACTION));
        }

        //empty header at the end
        drawer.add(drawer.size(), new DrawerHeaderItem(""));

        //copy cached drawer items to global array variable
        drawerItems = new DrawerItem[]{};
        // toArray allocates a new array of the right size, because the array given to it is empty.
        drawerItems = drawer.toArray(drawerItems);

        //apply drawer item list to drawer menu
        drawerList.setAdapter(new DrawerMenuAdapter(this, drawerItems));
        // The listener indexes drawerItems, the same array the adapter shows.
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this));

        //setup the drawer toggle
        actionBarTitle = getTitle().toString();
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // DrawerToggle shows actionBarTitle, taken from the activity title just above, whenever
        // the drawer opens.
        drawerToggle = new DrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // On a fresh start the panes come from the intent extras, and a pane whose action code is
        // 0 or less is hidden.
        if (savedInstanceState == null) {
            leftAction = getIntExtra(LEFT_ACTION_KEY);
            leftArgs = (Bundle)getParcelableExtra(LEFT_ARGS_KEY);
            rightAction = getIntExtra(RIGHT_ACTION_KEY);
            rightArgs = (Bundle)getParcelableExtra(RIGHT_ARGS_KEY);
            if (leftAction > 0) {
                showMasterFragment(leftAction, leftArgs);
            }
            else {
                // master_frame is assumed to exist in every layout, while detail_frame is
                // null-checked because some layouts lack it.
                findViewById(R.id.master_frame).setVisibility(View.GONE);
            }
            if (rightAction > 0) {
                showDetailFragment(rightAction, rightArgs, false);
            }
            else {
                View detailFrame = findViewById(R.id.detail_frame);
                if (detailFrame != null) {
                    detailFrame.setVisibility(View.GONE);
                }
            }
        }
        else {
            // After recreation the frame visibility and the pane and search state are restored
            // from the bundle written by onSaveInstanceState, using the same keys.
            int masterVis = savedInstanceState.getInt(MASTER_VIS_KEY);
            View masterFrame = findViewById(R.id.master_frame);
            if (masterFrame != null) {
                masterFrame.setVisibility(masterVis);
            }
            int detailVis = savedInstanceState.getInt(DETAIL_VIS_KEY);
            View detailFrame = findViewById(R.id.detail_frame);
            if (detailFrame != null) {
                detailFrame.setVisibility(detailVis);
            }
            leftAction = savedInstanceState.getInt(LEFT_ACTION_KEY);
            leftArgs = savedInstanceState.getBundle(LEFT_ARGS_KEY);
            rightAction = savedInstanceState.getInt(RIGHT_ACTION_KEY);
            rightArgs = savedInstanceState.getBundle(RIGHT_ARGS_KEY);
            lastSearchTerm = savedInstanceState.getString("lastSearchTerm");
            previousSearchQueryText = savedInstanceState.getString("previousSearchQueryText");
            lastReportedSearchTerm = savedInstanceState.getString("lastReportedSearchTerm");
        }
        // The button exists only in some layouts; a tap on it hides the detail pane.
        View btn = findViewById(R.id.showContentInFullWidthButton);
        if (btn != null) {
            //hide detail frame on button click
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    View detailFrame = findViewById(R.id.detail_frame);
                    if (detailFrame != null) {
                        detailFrame.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * optionsMenu is assigned before expandSearchView() runs, because that method reads it. The
     * search view reports text changes to this activity's onQueryTextSubmit() and onQueryTextChange().
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Flavor-specific upgrade items are removed before the menu is stored and shown.
        AppFlavor.getInstance().hideUpgradeItems(menu);

        optionsMenu = menu;

        //add search view
        final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // The action_search item must carry a support SearchView as its action view, because it is
        // cast here.
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        // Opens a search requested by requestOpenSearch before the menu existed.
        if (pendingOpenSearch) {
            pendingOpenSearch = false;
            expandSearchView();
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, getIntent() returns this new intent instead of the one that started the
        // activity.
        setIntent(intent);

        // PRIMARY_ALL updates both panes; the other values restrict the update to one pane.
        int target = getIntExtra(PRIMARY_ACTION_KEY);
        if (target == PRIMARY_ALL || target == PRIMARY_MASTER) {
            leftAction = getIntExtra(LEFT_ACTION_KEY);
            if (leftAction > 0) {
                Bundle newArgs = (Bundle)getParcelableExtra(LEFT_ARGS_KEY);
                // The master is rebuilt unless the old and new args are both non-null and
                // deep-equal, so a null on either side always rebuilds it.
                boolean argsEqual = (leftArgs != null && newArgs != null && bundlesEqual(leftArgs, newArgs));
                if (!argsEqual) {
                    showMasterFragment(leftAction, newArgs);
                }
            }
        }
        if (target == PRIMARY_ALL || target == PRIMARY_DETAIL) {
            rightAction = getIntExtra(RIGHT_ACTION_KEY);
            if (rightAction > 0) {
                rightArgs = (Bundle)getParcelableExtra(RIGHT_ARGS_KEY);
                // Unlike in onCreate, the detail replacement goes on the back stack here, so Back
                // returns to the previous detail.
                showDetailFragment(rightAction, rightArgs, true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to the drawer toggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Any other menu item closes the drawer before its action runs.
        drawerLayout.closeDrawers();

        NotfallfibelApp.getTracker().logScreen("menu");

        // Items that OptionsMenuActions handles stop here, and the rest go to the superclass.
        if (OptionsMenuActions.handleMenuItem(item, this)) {
            return true;
        }
        else {
            return super.onOptionsItemSelected( item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        View masterFrame = findViewById(R.id.master_frame);
        // A frame missing from the layout is saved as VISIBLE.
        outState.putInt(MASTER_VIS_KEY, (masterFrame == null)?View.VISIBLE:masterFrame.getVisibility());
        View detailFrame = findViewById(R.id.detail_frame);
        outState.putInt(DETAIL_VIS_KEY, (detailFrame == null)?View.VISIBLE:detailFrame.getVisibility());
        outState.putInt(LEFT_ACTION_KEY, leftAction);
        outState.putBundle(LEFT_ARGS_KEY, leftArgs);
        outState.putInt(RIGHT_ACTION_KEY, rightAction);
        outState.putBundle(RIGHT_ARGS_KEY, rightArgs);
        outState.putString("lastSearchTerm", lastSearchTerm);
        outState.putString("previousSearchQueryText", previousSearchQueryText);
        outState.putString("lastReportedSearchTerm", lastReportedSearchTerm);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The support action bar can be null when the theme provides none.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public synchronized void showDetailFragment(int action, Bundle data, boolean addToBackstack) {
        // In dual pane mode a detail fragment is built from data and placed in detail_frame; in
        // single pane mode the content is handed to a new detail activity instead.
        if (NotfallfibelApp.isTabletLayoutEnabled()) {  //detail frame is only used in dual pane mode
            FragmentManager fm = getSupportFragmentManager();
            ListDetailBaseFragment detail = null;
            if (detail == null) {
                // A null result shows an error dialog and leaves the panes unchanged.
                detail = DetailFragmentFactory.createFragmentFromBundle(data);
                if (detail == null) {
                    AlertDialogs.showDialog("Fehler", "Die gew\u00fcnschte Ansicht konnte leider nicht geladen werden. "
                            + "Versuchen Sie eine Neuinstallation der App oder wenden Sie sich bitte an den Hersteller, falls das Problem weiterhin besteht.",
                            0, this);
                    return;
                }
                if (data != null) {
                    detail.setArguments(data);
                }
            }

            // Tells the fragment it sits in the detail pane.
            detail.setIsMasterFragment(false);
            FragmentTransaction ft = fm.beginTransaction().replace(R.id.detail_frame, detail);
            if (addToBackstack) {
                ft.addToBackStack(null);
            }
            ft.commit();
            // Makes the frame visible again after onCreate or the full-width button hid it.
            findViewById(R.id.detail_frame).setVisibility(View.VISIBLE);
        }
        else {
            //no detail frame in use → call new activity
            showFragmentInNewDetailActivity(action, data);
        }
    }

    @Override
    public synchronized void showMasterFragment(int action, Bundle data) {
        // Storing the args lets onSaveInstanceState and onNewIntent's equality check see the args
        // of the current master.
        leftArgs = data;
        FragmentManager fm = getSupportFragmentManager();
        ListDetailBaseFragment master = null;
        if (master == null) {
            master = DetailFragmentFactory.createDefaultFragment(data);
            if (data != null) {
                master.setArguments(data);
            }
        }

        master.setIsMasterFragment(true);
        // Each replacement gets a fresh random tag, so setSearchQuery can only find the newest
        // master fragment.
        masterFragmentTag = UUID.randomUUID().toString();
        FragmentTransaction ft = fm.beginTransaction().replace(R.id.master_frame, master, masterFragmentTag);
        // commit() runs asynchronously, so findFragmentByTag may not find the new fragment until
        // the transaction has executed.
        ft.commit();
        // Dual pane mode shows the master frame, and single pane mode hides the detail frame so
        // that only the master is shown.
        if (NotfallfibelApp.isTabletLayoutEnabled()) {
            //dual pane --> show master frame
            findViewById(R.id.master_frame).setVisibility(View.VISIBLE);
        }
        else {
            //single pane --> hide detail frame
            View detailFrame = findViewById(R.id.detail_frame);
            if (detailFrame != null) {
                detailFrame.setVisibility(View.GONE);
            }
        }
    }
}
