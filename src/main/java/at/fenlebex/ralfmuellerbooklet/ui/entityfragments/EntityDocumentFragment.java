/*
 * Shows a Sources entity as swipeable pages in a ViewPager, one WebView fragment per Resource,
 * with the tab strip made visible only when there is more than one page. onStart waits for the
 * entity, reads the "rd" search params through loadData, and picks the first tab. It tries the
 * saved selection, then the page matching the requested indication, then the page whose path
 * equals the requested category. If none match it passes -1, and initViews falls back to the
 * sources' sort order. Links tapped inside a page are sent out as VIEW intents instead of loading
 * in the WebView.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.Sources;
import at.fenlebex.ralfmuellerbooklet.entry.Sources.Resource;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.ui.components.PatchedPagerTabStrip;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import com.galmerel.lib.io.AssetLoader;
import com.galmerel.lib.util.StringUtils;

import java.util.List;

public class EntityDocumentFragment extends BaseDisplayEntityFragment {
	private static final String INSTANCESTATE_SELPAGE = "selpage";

	ViewPager viewPagerWebView;

	PatchedPagerTabStrip pagerTitleStrip;

	DocPagerAdapter docPagerAdapter;

	/**
	 * Set by loadData when the search params have grouptype "indication"; it is matched against
	 * indication names.
	 */
	String selectedIndication = null;

	/**
	 * Resource path requested through the "cat" search param.
	 */
	String desiredInitialPage = null;

	private Bundle savedInstanceState;

	/**
	 * Last page reported by the pager listener. When it is 0 or more, it overrides the initial
	 * index in initViews.
	 */
	private int selectedPage = -1;

	@SuppressWarnings("deprecation")
	private void initViews(Sources sources, int initialIndex) {
		docPagerAdapter = new DocPagerAdapter(getChildFragmentManager(), sources.getSources());
		viewPagerWebView.setAdapter(docPagerAdapter);

		viewPagerWebView.setOnPageChangeListener(new OnPageChangeListener() {
			// The first selection only stores its position; a later selection of a different page
			// records the swipe achievement.
			int prevPos = -1;

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pos) {
				if (prevPos == -1) {
					prevPos = pos;
				} else if (prevPos != pos) {
					AchievementTracker.recordSuccess("pagesswiped");
				}

				selectedPage = pos;
			}
		});

		int pagePos = initialIndex;

		// A negative index falls back to the sort order; an index outside the page count leaves
		// the pager's default page.
		if (pagePos < 0)
			pagePos = sources.getSortOrder();

		if (pagePos >= 0 && pagePos < docPagerAdapter.getCount()) {
			viewPagerWebView.setCurrentItem(selectedPage >= 0 ? selectedPage : pagePos);
		}

		if (sources.getSources().size() > 1) {
			pagerTitleStrip.setVisibility(View.VISIBLE);
		}
	}

	private void loadData() {
		if (hasExtra("rd")) {
			final SearchParams rd = (SearchParams) getParcelableExtra("rd");

			if (rd != null) {
				if ("indication".equals(rd.getValue("grouptype"))) {
					selectedIndication = rd.getValue("cattitle");
				}

				if (rd.containsKey("cat")) {
					desiredInitialPage = rd.getValue("cat");
				}
			}
		}
	}

	private void loadViews() {
		viewPagerWebView = (ViewPager) rootView.findViewById(R.id.viewPagerWebView);
		pagerTitleStrip = (PatchedPagerTabStrip) rootView.findViewById(R.id.pagerTitleStrip);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		this.inflater = inflater;

		rootView = inflater.inflate(R.layout.entity_doc, container, false);
		loadViews();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (viewPagerWebView != null) {
			// Read back in onStart as the first choice of tab.
			outState.putInt(INSTANCESTATE_SELPAGE, viewPagerWebView.getCurrentItem());
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {
			@Override
			public void onEntityLoadFinished(Element element) {
				Sources sources = (Sources) element;

				loadData();

				int tabIndex = -1;

				if (savedInstanceState != null && savedInstanceState.containsKey(INSTANCESTATE_SELPAGE)) {
					tabIndex = savedInstanceState.getInt(INSTANCESTATE_SELPAGE);
				}

				// The indication lookup is used only when no saved tab exists, and a -1 result
				// from it is ignored.
				if (tabIndex == -1 && selectedIndication != null) {
					int indexOfName = sources.indexOfIndication(selectedIndication);
					if (indexOfName != -1)
						tabIndex = indexOfName;
				}

				if (tabIndex == -1 && desiredInitialPage != null) {
					for (int i = 0; i < sources.getSources().size(); i++) {
						Resource res = sources.getSources().get(i);
						// The first resource whose path matches wins; initViews runs at once and
						// the handler returns.
						if (desiredInitialPage.equals(res.getPath())) {
							tabIndex = i;
							initViews(sources, tabIndex);
							return;
						}
					}
				}

				initViews(sources, tabIndex);
			}

		});
	}

	@Override
	public void update(int answer, int requestCode, Bundle extras) {
		// do nothing
	}

	public static class DocFragment extends Fragment {

		/**
		 * Builds one page: links are routed out through intents, and the content is chosen by
		 * resource type.
		 */
		private WebView createWebView(Resource resource) {
			WebView wv = new WebView(getActivity());
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					AchievementTracker.recordSuccess("linkfollowed");

					// Links in the custom scheme are rewritten to the version-specific scheme from
					// resources. Every link then goes to the system as a VIEW intent, and
					// returning true stops the WebView from loading it.
					if (url.startsWith("notfallfibel://")) {
						url = url.replace("notfallfibel://", getString(R.string.app_urischeme_version_specific) + "://");
					}

					Intent intent = new Intent();
					intent.setData(Uri.parse(url));
					intent.setAction(Intent.ACTION_VIEW);

					startActivity(intent);
					return true;
				}
			});

			wv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			wv.getSettings().setSupportZoom(true);
			wv.getSettings().setLoadWithOverviewMode(true);

			String data = "";

			final Resource.ResourceType resourceType = resource.getType();
			// IMAGE wraps the path in a full-width img tag. HTML reads the asset under docs/,
			// using an empty string if nothing is read. Any other type loads an empty page.
			if (resourceType.equals(Resource.ResourceType.IMAGE)) {
				data = "<html><body><img style=\"width: 100%\" src=\"" + resource.getPath() + "\" /></body></html>";
			} else if (resourceType.equals(Resource.ResourceType.HTML)) {
				data = StringUtils.nullToEmpty(AssetLoader.readAsset("docs/" + resource.getPath()));
				// JavaScript is turned on only for pages that contain a script tag.
				if (data.indexOf("<script") >= 0) {
					wv.getSettings().setJavaScriptEnabled(true);
				}
			}

			// With the docs asset folder as the base URL, relative paths such as an image src
			// resolve inside it.
			wv.loadDataWithBaseURL("file:///android_asset/docs/",  data, "text/html", "utf-8", null);

			return wv;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The argument is set by DocPagerAdapter.getItem.
			Resource resource = getArguments().getParcelable("docSource");

			return createWebView(resource);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("x", "y");
			super.onSaveInstanceState(outState);
		}
	}

	class DocPagerAdapter extends FragmentPagerAdapter {

		List<Resource> docSourceList;

		public DocPagerAdapter(FragmentManager fm, List<Resource> docSourceList) {
			super(fm);

			this.docSourceList = docSourceList;
		}

		@Override
		public int getCount() {
			return docSourceList.size();
		}

		/**
		 * Each call builds a new DocFragment whose argument is the Resource at idx.
		 */
		@Override
		public Fragment getItem(int idx) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("docSource", docSourceList.get(idx));

			DocFragment df = new DocFragment();
			df.setArguments(bundle);

			return df;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild its pages when the data set changes instead of
			// keeping the old ones.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return docSourceList.get(position).getTitle();
		}
	}
}
