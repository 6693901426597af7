/*
 * Shows a searchable, cursor-backed list with an optional row of seven category toggle buttons,
 * set up from the hosting extras and restored across configuration changes. onCreateView inflates
 * the layout, binds the views and runs initSearchState, which builds the shared searchParams
 * bundle, the category filter and the query types. Subclasses must supply both factories and then
 * call setupListAdapter. Each change of phrase or category updates searchParams and restarts
 * loader 0, whose callbacks hand the new cursor and the current searchParams to the adapter.
 * Adding a category narrows the query to entities, and removing one restores the query's
 * remembered types.
 */
package at.fenlebex.ralfmuellerbooklet.ui.search;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.BooleanParcel;
import at.fenlebex.ralfmuellerbooklet.database.ExtrasBundle;
import at.fenlebex.ralfmuellerbooklet.options.ReferenceSet;
import at.fenlebex.ralfmuellerbooklet.options.ReferenceSet.ReferenceType;
import at.fenlebex.ralfmuellerbooklet.options.ReferenceSet.ValueOnlyKind;
import at.fenlebex.ralfmuellerbooklet.options.Topic;
import at.fenlebex.ralfmuellerbooklet.options.Topic.FieldKind;
import at.fenlebex.ralfmuellerbooklet.options.Topic.TopicId;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseFragment;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.ui.UiUtils;
import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.StringUtils;

public abstract class SearchListFragment extends ListDetailBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument keys read in initSearchState through getBooleanExtra, getStringExtra, getIntExtra
     * and getParcelableExtra; EXTRA_ELT carries a string resource id for the empty-list message,
     * and a zero id shows no message.
     */
    public static final String EXTRA_ELT = "elt";
    public static final String EXTRA_SHOW_KB = "showkb";
    public static final String EXTRA_INITIAL_SEARCH = "initialsearch";
    public static final String EXTRA_IGNORE_STARS = "ingorestars";
    public static final String EXTRA_FAV_ONLY = "favonly";
    
    /** Show aliases. */
    public static final String EXTRA_SHOW_ALIASES  = "showaliases";
    
    /** Show category filter. */
    public static final String EXTRA_SHOW_CAT_FILTER  = "showcatfilter";
    
    /** Category filter. */
    public static final String EXTRA_CATS  = "cats";
    /**
     * Key of the ReferenceSet whose types make up the query; initSearchState remembers those types
     * in selectedTypes.
     */
    public static final String EXTRA_QWHAT = "qwhat";
    
    
    /**
     * State object passed by the Android OS.
     * On configuration changes, this will be non-null, and will be used 
     * to restore the layout. 
     */ 
    protected Bundle savedState;
    
    /**
     * Converted from 5 dp to pixels once, when the class is initialised, and shared by raiseButton
     * and lowerButton.
     */
    private final static int BUTTON_MARGIN=UiUtils.dpToPx(5);

    protected View rootView;
    ViewGroup container;
    ViewGroup categoryWrapper;

    // Easy access.
    ListView listView;

    Button buttonCategoryAll;
    Button buttonCategoryReset;
    Button buttonCategoryDrugs;
    Button buttonCategoryCpr;
    Button buttonCategoryChildren;
    Button buttonCategoryRespiration;
    Button buttonCategoryTrauma;
    Button buttonCategoryTriage;
    Button buttonCategoryOther;

    private Cursor cursor;
    boolean categoryFilterVisible=false;
    CursorAdapter adapter;
    /**
     * Types of the query before any category narrowed it; null until first captured, either in
     * initSearchState or by the first addCategory.
     */
    ReferenceType[] selectedTypes;
    ReferenceSet query;
    private CursorLoaderFactory cursorLoaderFactory;
    private CursorAdapterFactory cursorAdapterFactory;
    /**
     * Selected categories, stored as VALUEENUM values; an empty filter means no restriction, and
     * all buttons are then drawn raised.
     */
    Topic categoryFilter = new Topic();
    /**
     * Handed to the adapter on every load and saved under "search" in onSaveInstanceState; it
     * holds the phrase as its value plus the "cat", alias, favourites and "ignorestars" entries.
     */
    protected ExtrasBundle             searchParams  = new ExtrasBundle();
    /**
     * Index of the first visible row and the pixel offset of its top, as written by
     * saveScrollPosition and applied in onStart.
     */
    private int listIndex;
    private int listTop;

    
    /**
     * Subclasses supply this factory before any search, or onCreateLoader(int, Bundle) logs an error.
     */
    public abstract class CursorLoaderFactory {
		public abstract Loader<Cursor> createLoader(); 
    }
    
    /**
     * The adapter built here must be a SectionCursorAdapter, because onLoadFinished and
     * reloadResults cast it to one. Like CursorLoaderFactory, it is a non-static inner class, so
     * an instance needs an enclosing fragment.
     */
    public abstract class CursorAdapterFactory {
		public abstract CursorAdapter create(ExtrasBundle searchparams); 
    }
 
    protected void setCursorAdapterFactory(CursorAdapterFactory factory) {
    	this.cursorAdapterFactory = factory;
    }
 
    protected void setCursorLoaderFactory(CursorLoaderFactory factory) {
    	this.cursorLoaderFactory = factory;
    }
 
    /**
     * Builds a centred 20sp TextView, adds it to the list's parent and registers it as the list's
     * empty view, so the ListView itself toggles it between GONE and visible; the parent must be a
     * ViewGroup.
     */
    private void showEmptyMessage(int textResId) {
        ListView lv = getListView();
        if (lv != null && textResId != 0) {
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            textView.setGravity(Gravity.CENTER);
            
            int padding = UiUtils.dpToPx(10);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(textResId);
            
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textView.setTextColor(getResources().getColor(R.color.text_emptylist));
            textView.setVisibility(View.GONE);
            
            // Insert TextView as a child of the listView's parent.
            ((ViewGroup) lv.getParent()).addView(textView);
            lv.setEmptyView(textView);
        }
    }


    /**
     * Puts the 5 dp offset into the top margin and clears every padding, whereas lowerButton moves
     * the same offset into top padding; either way the parent must be a LinearLayout, or the cast
     * throws ClassCastException.
     */
    private void raiseButton(Button button) {
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        ((LinearLayout.LayoutParams) layoutParams).topMargin = BUTTON_MARGIN;
        button.setLayoutParams(layoutParams);
        button.setPadding(0, 0, 0, 0);
    }

    /**
     * Draws the button raised when its category is in the filter and lowered otherwise.
     */
    private void styleCategoryButton(Button button, TopicId value) {
        if (categoryFilter.containsValue(value, FieldKind.VALUEENUM))
            raiseButton(button);
        else
            lowerButton(button);
    }

    /**
     * Selecting the first category captures the original types; later selections keep that first
     * capture, because selectedTypes is already set.
     */
    private void addCategory(final TopicId value) {
        categoryFilter.setValue(value, FieldKind.VALUEENUM);
        updateCategoryButtons();
        searchParams.putExtra("cat", categoryFilter);

        // Remember the query's own types once, then restrict the query to entities.
        if (selectedTypes == null)
            selectedTypes = query.getTypes();
        // The query is rebuilt here so that only entities remain while any category filter is
        // active.
        query.clear();
        query.addValue(ReferenceType.Entities, ValueOnlyKind.VALUEENUM);
        
        reloadResults();
    }

    private void lowerButton(Button button) {
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        ((LinearLayout.LayoutParams) layoutParams).topMargin = 0;
        button.setLayoutParams(layoutParams);
        button.setPadding(0, BUTTON_MARGIN, 0, 0);
    }
    
    /**
     * Each click first toggles the filter, which reloads the results, and then shows a toast
     * listing the selected categories.
     */
    private void setCategoryClickListener(Button button, final TopicId value) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCategory(value);
                showCategoryToast();
            }
        });
    }

    /**
     * Every removal rebuilds the query from the remembered types. For example, if the query held
     * two types, the first addCategory stored both and left only Entities, and this call puts both
     * back.
     */
    private void removeCategory(final TopicId value) {
        categoryFilter.removeValue(value, FieldKind.VALUEENUM);
        updateCategoryButtons();
        searchParams.putExtra("cat", categoryFilter);

        // Restore the query's own types, remembered at the start or when a category was added.
        query.clear();
        if (selectedTypes != null)
	        for (ReferenceType type : selectedTypes)
	        	query.addValue(type, ValueOnlyKind.VALUEENUM);
        
        reloadResults();
    }

    private void toggleCategory(final TopicId value){
        if (!categoryFilter.containsValue(value, FieldKind.VALUEENUM))
            addCategory(value);
        else 
            removeCategory(value);
    }

    /**
     * Records the first visible position and the top offset of its view, which is negative when
     * that row is partly scrolled off. Example: row 12 with 30 px hidden gives listIndex 12 and
     * listTop -30. An empty list has no child view, so the offset is 0.
     */
    private void saveScrollPosition() {
        listIndex = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        listTop = (v == null) ? 0 : v.getTop();
    }
    
    /**
     * Needs bindViews to have run first, because it styles the buttons and attaches their
     * listeners; NewApi is suppressed for the Honeycomb-guarded fast-scroll call below.
     */
    @SuppressLint("NewApi")
	private void initSearchState() {
    	// Process optional extras, including the INITIALSEARCH phrase.
        searchParams.putExtra(EXTRA_SHOW_ALIASES, new BooleanParcel(getBooleanExtra(EXTRA_SHOW_ALIASES)));
        if (getBooleanExtra(EXTRA_SHOW_CAT_FILTER)) 
            showCategoryFilter();
        
        Topic cats = (Topic) getParcelableExtra(EXTRA_CATS);
        if (cats!= null) { 
	        searchParams.putExtra("cat", cats);
	        categoryFilter = cats;
        }

        String initialSearch = getStringExtra(EXTRA_INITIAL_SEARCH);
        if (initialSearch != null && ! StringUtils.isBlank(initialSearch)) 
            searchParams.setValue(initialSearch);
        
        query = (ReferenceSet) getParcelableExtra(EXTRA_QWHAT);
        if (selectedTypes == null && query != null)
            selectedTypes = query.getTypes();

        // The saved bundle replaces the searchParams built above from the extras, so after a
        // configuration change the phrase and categories come from the saved state, not the
        // arguments.
        if (savedState != null && savedState.containsKey("search")) {
        	searchParams = (ExtrasBundle) savedState.getParcelable("search");
        	categoryFilter = (Topic) searchParams.getExtra("cat");
        	if (categoryFilter == null) categoryFilter = new Topic();
    		if (query != null)
    			selectedTypes = query.getTypes();
        	updateCategoryButtons();
        }

        // These two entries are written after the restore, so they always follow the current
        // arguments, even when the saved state carried its own values.
        searchParams.putExtra(EXTRA_FAV_ONLY, new BooleanParcel(getBooleanExtra(EXTRA_FAV_ONLY)));
        searchParams.putExtra("ignorestars", new BooleanParcel(getBooleanExtra(EXTRA_IGNORE_STARS)));
        
        final boolean showKeyboard = getBooleanExtra(EXTRA_SHOW_KB);
        // Any failure while setting the keyboard mode is logged and swallowed, so setup carries
        // on.
        try {
			if (showKeyboard)
				getActivity().getWindow().setSoftInputMode(
				        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			else
				getActivity().getWindow().setSoftInputMode(
				        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch(Throwable e) {
			Logger.logException(e);
		}

		final ListView lv = getListView();
		if (lv != null) {
			lv.setFastScrollEnabled(true);
			// On API 11 and above the fast-scroll thumb is kept visible while the list moves and
			// goes back to the default behaviour once scrolling is idle.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						lv.setFastScrollAlwaysVisible(scrollState != SCROLL_STATE_IDLE);
					}
				});
			}
		}
		else
			Logger.logErrorAndThrow("BaseListFragment.init(): ListView is null.");
		
        bindCategoryClicks();
        updateCategoryButtons();
        showEmptyMessage(getIntExtra(EXTRA_ELT));
        
        // Only the stored values are read here; onStart applies them once the list is attached.
        if (savedState != null) {
        	listIndex = savedState.getInt("listIndex");
        	listTop = savedState.getInt("listTop");
        }
    }

	/**
	 * The category buttons are looked up inside categoryWrapper, so the layout must nest them
	 * there.
	 */
	private void bindViews() {
		listView = (ListView) rootView.findViewById(android.R.id.list);
		categoryWrapper = (ViewGroup) rootView.findViewById(R.id.linearLayoutCategoryWrapper);
		buttonCategoryDrugs = (Button) categoryWrapper.findViewById(R.id.buttonCategoryDrugs);
		buttonCategoryCpr = (Button) categoryWrapper.findViewById(R.id.buttonCategoryCpr);
		buttonCategoryChildren = (Button) categoryWrapper.findViewById(R.id.buttonCategoryChildren);
		buttonCategoryRespiration = (Button) categoryWrapper.findViewById(R.id.buttonCategoryRespiration);
		buttonCategoryTrauma = (Button) categoryWrapper.findViewById(R.id.buttonCategoryTrauma);
		buttonCategoryTriage = (Button) categoryWrapper.findViewById(R.id.buttonCategoryTriage);
		buttonCategoryOther = (Button) categoryWrapper.findViewById(R.id.buttonCategoryOther);
	}

    /**
     * A null filter leaves the buttons as they are.
     */
    private void updateCategoryButtons() {
        if (categoryFilter != null) { 
            if (categoryFilter.isEmpty()) {
                raiseButton(buttonCategoryDrugs);
                raiseButton(buttonCategoryCpr);
                raiseButton(buttonCategoryChildren);
                raiseButton(buttonCategoryRespiration);
                raiseButton(buttonCategoryTrauma);
                raiseButton(buttonCategoryTriage);
                raiseButton(buttonCategoryOther);
            } else {
                styleCategoryButton(buttonCategoryDrugs, TopicId.DRUGS);
                styleCategoryButton(buttonCategoryCpr, TopicId.CPR);
                styleCategoryButton(buttonCategoryChildren, TopicId.CHILDREN);
                styleCategoryButton(buttonCategoryRespiration, TopicId.RESPIRATION);
                styleCategoryButton(buttonCategoryTrauma, TopicId.TRAUMA);
                styleCategoryButton(buttonCategoryTriage, TopicId.TRIAGE);
                styleCategoryButton(buttonCategoryOther, TopicId.OTHER);
            }
        }
    }
    
    private void bindCategoryClicks() {
        setCategoryClickListener(buttonCategoryDrugs, TopicId.DRUGS);
        setCategoryClickListener(buttonCategoryCpr, TopicId.CPR);
        setCategoryClickListener(buttonCategoryChildren, TopicId.CHILDREN);
        setCategoryClickListener(buttonCategoryRespiration, TopicId.RESPIRATION);
        setCategoryClickListener(buttonCategoryTrauma, TopicId.TRAUMA);
        setCategoryClickListener(buttonCategoryTriage, TopicId.TRIAGE);
        setCategoryClickListener(buttonCategoryOther, TopicId.OTHER);
    }
    
    /**
     * No labels, or seven, one per category button, both count as "all categories"; one label uses
     * the singular text, and more labels use the plural text followed by a comma-joined list.
     */
    private void showCategoryToast() {
        String[] cats = categoryFilter.getLabels();
        if (cats.length == 0 || cats.length == 7) {
            Toast.makeText(getActivity(), 
                           R.string.toast_allcats, 
                           Toast.LENGTH_SHORT).show();
        } else if (cats.length == 1) {
            Toast.makeText(getActivity(), 
                    getString(R.string.toast_followingcats_singular)+" "+cats[0],
                    Toast.LENGTH_SHORT).show();
        } else {
            String result = CollectionUtils.join(cats,", ");
            Toast.makeText(getActivity(), 
                    getString(R.string.toast_followingcats_plural)+" "+result,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every restart of loader 0 comes here, so each search gets a fresh loader from the subclass's
     * factory.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int index, Bundle args) {
    	if (cursorLoaderFactory == null) {
    		Logger.logErrorAndThrow("Set cursorLoaderGetter before searching.");
			return null;
    	}
		return cursorLoaderFactory.createLoader();
    }

    /**
     * Falls back to looking the list up in rootView when bindViews has not yet filled the field.
     */
    protected ListView getListView() {
    	if (listView == null)
    		return (ListView) rootView.findViewById(android.R.id.list);
    	else
    		return listView;
    }

    /**
     * Drops the adapter's reference to the loader's cursor, which stops being usable after a
     * reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * The params are pushed before the cursor swap, so the adapter renders the new rows with the
     * search they came from.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> ldr, Cursor cur) {
		((SectionCursorAdapter) adapter).setSearchParams(searchParams);
        adapter.swapCursor(cur);
    }

    public void search(String phrase) {
        // Only a one-character search records the "searchused" achievement. A null phrase still
        // goes on to setValue().
        if (phrase != null && phrase.length() == 1)
            AchievementTracker.recordSuccess("searchused");
        searchParams.setValue(phrase);
        reloadResults();
    };


    /**
     * Sets the flag first, because updateCategoryFilterVisibility only acts on it.
     */
    public void showCategoryFilter() {
        this.categoryFilterVisible = true;
        updateCategoryFilterVisibility();
    }


    /**
     * Only ever makes the row visible. hideCategoryFilter leaves the flag set, so a later call
     * here shows the row again.
     */
    public void updateCategoryFilterVisibility() {
        if (categoryFilterVisible) {
            categoryWrapper.setVisibility(View.VISIBLE);
        }
    }


    public void hideCategoryFilter() {
        categoryWrapper.setVisibility(View.GONE);
    }

    /**
     * Must follow setCursorAdapterFactory and setCursorLoaderFactory. It starts the first load
     * through the same loader id 0 that reloadResults restarts, so each restart replaces the
     * previous results.
     */
    protected void setupListAdapter() {
        if (cursorAdapterFactory == null) {
            Logger.logErrorAndThrow("Set cursorAdapterGetter before initialization.");
            return;
        }
        adapter = cursorAdapterFactory.create(searchParams);
        getListView().setAdapter(adapter);
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Before setupListAdapter has run, the adapter is null, and only the loader is restarted. The
     * selection then jumps to the top, so new results are not shown at the old scroll position.
     */
    protected void reloadResults() {
        if (adapter != null)
            ((SectionCursorAdapter) adapter).setSearchParams(searchParams);
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        getListView().setSelectionAfterHeaderView();
    }

	@Override
	public void update(int id, int code, Bundle extras) {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Must be stored before initSearchState, which reads it to restore the search and the
		// scroll position.
		this.savedState = savedInstanceState;
        rootView = inflater.inflate(R.layout.searchable_listactivity, container, false);
        container.setBackgroundColor(getResources().getColor(R.color.window_background));
        bindViews();
        initSearchState();
        return rootView;
    }


	@Override
	public void onSaveInstanceState(Bundle state) {
		// Reads the scroll position from the live list at save time rather than relying on the
		// values recorded in onStop.
		saveScrollPosition();
		state.putInt("listIndex", listIndex);
		state.putInt("listTop", listTop);
		state.putParcelable("search", searchParams);
		super.onSaveInstanceState(state);
	}


	@Override
	public void onStart() {
		super.onStart();
		
		// Posted to the list's message queue, so it runs after the current lifecycle callback,
		// once the list can take the selection.
		listView.post(new Runnable() {
            @Override
            public void run() {
            	listView.setSelectionFromTop(listIndex, listTop);
            }
        });
	}


	@Override
	public void onStop() {
		super.onStop();
		// Keeps the position in the fields while the fragment instance lives, so returning without
		// a saved-state bundle still restores it in onStart.
		saveScrollPosition();
	}
}
