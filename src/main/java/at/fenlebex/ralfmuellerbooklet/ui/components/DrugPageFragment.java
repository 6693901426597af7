package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import at.fenlebex.ralfmuellerbooklet.entry.Monograph;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.EntityDrugFragment;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.ui.UiUtils;

/*
 * One page of the drug view pager held by EntityDrugFragment, showing the indication and dosage texts.
 * All created pages are cached, so that they can be sized to the tallest page once the pager is laid out.
 */
public class DrugPageFragment extends Fragment {
	/**
	 * Static, so every DrugPageFragment instance shares these caches until clearCaches() empties
	 * them. Keys are page numbers, and a recreated page overwrites its earlier entry.
	 */
	private static SparseArray<ViewGroup> pageViews;	// map page number to view for re-layout _after_ page change
	private static SparseIntArray pageHeights;
	/**
	 * 28 dp converted to pixels once, when the class loads. Only used when there is more than one
	 * page.
	 */
	private static final int stripHeight = UiUtils.dpToPx(28); // height of the page title strip

	
	private int pageNumber;
	private int pageCount;
	private String indicationText;
	private String dosageText;
	
	ViewGroup container; // link to enclosing parent ViewGroup from onCreateView
	
	/**
	 * The keys "num", "of", "indText" and "dosText" must match those read in onCreate and written
	 * in onSaveInstanceState.
	 */
	public static DrugPageFragment newInstance(int pageNumber, int pageCount, String indicationText, String dosageText) {
		DrugPageFragment fragment = new DrugPageFragment();
		Bundle args = new Bundle();
		
		args.putInt("num", pageNumber);
		args.putInt("of", pageCount);
		args.putString("indText", indicationText);
		args.putString("dosText", dosageText);
		
		fragment.setArguments(args);
		
		return fragment;
	}

	public static void initCaches() {
		// initialize per-class caches
		if (pageViews == null) pageViews = new SparseArray<ViewGroup>();
		if (pageHeights == null) pageHeights = new SparseIntArray();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state wins over the arguments. Both hold the same four keys, so either source
		// restores the page.
		super.onCreate(savedInstanceState);

		// set up text values for page
		if (savedInstanceState != null) { // fetch state data
			pageNumber = savedInstanceState.getInt("num");
			pageCount  = savedInstanceState.getInt("of");
			indicationText = savedInstanceState.getString("indText");
			dosageText = savedInstanceState.getString("dosText");
		} else { // fetch arguments
			pageNumber = getArguments().getInt("num");
			pageCount  = getArguments().getInt("of");
			indicationText = getArguments().getString("indText");
			dosageText = getArguments().getString("dosText");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The caches must exist before pageViews.put below, even if initCaches() was never called
		// from outside.
		initCaches(); // create caches on demand
		
		ViewGroup v = null;
		
		// With a null container nothing is inflated and the container field stays unset. onResume
		// relies on it being a ViewPager.
		if (container != null) {
			// inflate
			v = (ViewGroup) inflater.inflate(R.layout.entity_drug_viewpagercontent, container, false);
			// save link to enclosing view
			this.container = container;
		
			// find a few subsections
			ViewGroup indicationsSection = (ViewGroup) v.findViewById(R.id.linearLayoutIndicationsSection);
			ViewGroup dosageSection = (ViewGroup) v.findViewById(R.id.linearLayoutDosageSection);
			
			// title texts/data
			LinkTextView indicationTextView = (LinkTextView) indicationsSection.findViewById(R.id.textViewContentIndication);
			indicationTextView.setText(indicationText);
			LinkTextView dosageTextView   = (LinkTextView) dosageSection.findViewById(R.id.textViewContentDosage);
			dosageTextView.setText(dosageText);
			
			// apply formatting
			Monograph md = ((EntityDrugFragment) getParentFragment()).getEntityDrug();
			DrugLinkFormatter.applyFormatting(getActivity(), md, indicationTextView, dosageTextView);
			
			// display "More" hint on every page but the last one
			updateMoreSection(pageNumber < pageCount - 1, v);
			
			// note page in list of pages; later it will be given final height, then layed out correctly
			pageViews.put(pageNumber, v);
		}
		
		return v;
	}
	
	/**
	 * Registers a one-time layout listener on the pager that sizes all cached pages, and forces a
	 * re-layout of this page's text views.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The container from onCreateView is treated as the ViewPager itself.
		final ViewPager pager = (ViewPager) container;
		
		// register for layout event on ViewPager to adjust layout of the pages
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN). The older method
			// name is used below that, and the lint warning is suppressed for the version branch.
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				// A listener is added on every resume. Each one removes itself after its first
				// callback, so none keeps firing on later layouts.
				layoutPages(pager);
				
				// remove listener, so the pages are laid out only once
				ViewTreeObserver obs = pager.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		            obs.removeOnGlobalLayoutListener(this);
		        } else {
		            obs.removeGlobalOnLayoutListener(this);
		        }
			}
		});
		
		// force re-layout of the text views
		relayoutView(getView().findViewById(R.id.textViewContentDosage));
		relayoutView(getView().findViewById(R.id.textViewContentIndication));
	}
	
	/*
	 * Forces a re-layout of the view by switching its height to another value and back again,
	 * posted to run after the pending layout pass.
	 */
	private void relayoutView(final View v) {
		// Posted so it runs after the pending layout pass rather than inside it.
		v.post(new Runnable() {
			public void run() {
				int h = v.getLayoutParams().height;
				// The intermediate value always differs from the stored one, so the height really
				// changes and then returns. For example, -2 becomes 0 and then -2 again, while 0
				// becomes 1 and then 0.
				v.getLayoutParams().height = (h == 0 ? 1 : 0);
				v.setLayoutParams(v.getLayoutParams());
				
				v.getLayoutParams().height = h;
				v.setLayoutParams(v.getLayoutParams());
			}
		});
	}

	/**
	 * Display or hide the "More" section and adjust the right margin of the indication/dosage sections.
	 * @param display  True if the section should be shown (further pages follow).
	 * @param v        Reference to the page's root view.
	 */
	private void updateMoreSection(boolean display, ViewGroup v) {
		ViewGroup textViewMoreWrapper = (ViewGroup) v.findViewById(R.id.textViewMoreWrapper);
		ViewGroup linearLayoutIndosSections = (ViewGroup) v.findViewById(R.id.linearLayoutIndosSections);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearLayoutIndosSections.getLayoutParams();
		
		if (display) {
			textViewMoreWrapper.setVisibility(View.VISIBLE);
			
			// The 25 dp right margin leaves room for the visible "More" section.
			lp.setMargins(0, 0, UiUtils.dpToPx(25), 0);
		} else {
			textViewMoreWrapper.setVisibility(View.GONE);
			
			lp.setMargins(0, 0, 0, 0);
		}
	}
	
	/**
	 * Measures the pages stored in the pageViews map, grows the pager to the tallest page (plus the title
	 * strip, if there is more than one page), stretches shorter pages to the pager height and finally
	 * measures the page title strip.
	 * 
	 * @param pager
	 */
	private void layoutPages(ViewPager pager) {
		int width = pager.getMeasuredWidth();
		int stripSize = stripHeight;

		// A single page has no title strip, so no strip height is added to its page height.
		if (pageCount == 1) stripSize = 0;

		// Page numbers in the map need not run 0..n-1, so the code iterates over the stored keys
		// instead of page indexes.
		int[] keys = new int[pageViews.size()]; // convert map to list of keys
		for (int i = 0; i < keys.length; i++) keys[i] = pageViews.keyAt(i);
		
		// measure each page individually, saving max(heights) until final height is known.
		int maxHeight = 0;
		for (int i = 0; i < keys.length; i++) {
			ViewGroup v = pageViews.get(keys[i]);
			// constrain it horizontally according to the width given and allow downwards expansion
			v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			
			// The stored height includes the strip, so it is directly comparable to the pager
			// height below. For example, content of 420 px plus a 56 px strip gives 476 px.
			int measured = v.getMeasuredHeight() + stripSize;
			
			pageHeights.put(keys[i], measured);
			if (measured > maxHeight) {
				maxHeight = measured;
			}
		}
		
		// now that the max height is known, grow the pager to it if necessary
		ViewGroup.LayoutParams lp = pager.getLayoutParams();
		// The pager only grows, never shrinks. A MATCH_PARENT (-1) or WRAP_CONTENT (-2) height is
		// always below maxHeight, so it gets replaced by a pixel value.
		if (lp.height < maxHeight) {
			lp.height = maxHeight;
			pager.setLayoutParams(lp); // pager will do the final layout for itself
		}
		
		int finalPagerHeight = lp.height; // now known, and stored for further restrictions
		
		// size the "More" section of each page and stretch the pages shorter than the pager
		for (int i = 0; i < keys.length; i++) {
			ViewGroup v = pageViews.get(keys[i]);
			
			ViewGroup textViewMoreWrapper = (ViewGroup) v.findViewById(R.id.textViewMoreWrapper);
			ViewGroup.LayoutParams mlp = textViewMoreWrapper.getLayoutParams();
			// Every page's "More" section gets the pager height minus the strip. For example, 476
			// - 56 = 420 px.
			mlp.height = finalPagerHeight - stripSize;
			textViewMoreWrapper.setLayoutParams(mlp);

			// re-layout only for pages which are shorter than the (maximum) pager height
			if (pageHeights.get(keys[i]) < finalPagerHeight) {
				ViewGroup linearLayoutIndosSections = (ViewGroup) v.findViewById(R.id.linearLayoutIndosSections);
				ViewGroup.LayoutParams llp = linearLayoutIndosSections.getLayoutParams();
				
				// stretchy views
				llp.height = finalPagerHeight - stripSize;
				linearLayoutIndosSections.setLayoutParams(llp);
				
				// apply height to page container
				ViewGroup.LayoutParams qlp = v.getLayoutParams();
				qlp.height = finalPagerHeight - stripSize;
				v.setLayoutParams(qlp);
				
				ViewGroup linearLayoutDosageSection = (ViewGroup) v.findViewById(R.id.linearLayoutDosageSection);
				ViewGroup.LayoutParams rllp = linearLayoutDosageSection.getLayoutParams();
				rllp.height = ViewGroup.LayoutParams.MATCH_PARENT; // override XML layout (use all available space)
				linearLayoutDosageSection.setLayoutParams(rllp);
				
				// with content
				View dosageText = linearLayoutDosageSection.findViewById(R.id.textViewContentDosage);
				relayoutView(dosageText);
				
				// The variable is reused here for the indications section.
				linearLayoutIndosSections = (ViewGroup) v.findViewById(R.id.linearLayoutIndicationsSection);
				View indicationsText = linearLayoutIndosSections.findViewById(R.id.textViewContentIndication);
				relayoutView(indicationsText);
			}
		}

		// show and measure the page title strip
		if (stripSize > 0) {
			PatchedPagerTabStrip stripView = (PatchedPagerTabStrip) pager.findViewById(R.id.pagerTitleStrip);
			
			stripView.setVisibility(View.VISIBLE);
			stripView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 
							  View.MeasureSpec.makeMeasureSpec(stripHeight, View.MeasureSpec.EXACTLY));
		}
	}
		
	/**
	 * Clears caches for this class.
	 */
	public static void clearCaches() {
		// initialize per-class caches
		if (pageViews == null) pageViews = new SparseArray<ViewGroup>();
		// After this call both caches exist and are empty.
		if (pageHeights == null) pageHeights = new SparseIntArray();

		if (pageViews != null) pageViews.clear();
		if (pageHeights != null) pageHeights.clear();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("num", pageNumber);
		outState.putInt("of", pageCount);
		outState.putString("indText", indicationText);
		outState.putString("dosText", dosageText);
		
		// Stores the same keys that onCreate reads back.
		super.onSaveInstanceState(outState);
	}
}
