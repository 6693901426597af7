/*
 * Shows one drug monograph. When onStart has loaded the entity, it becomes an Article: its body,
 * warnings and actions fill three link-aware text sections, and its items become the pages of an
 * indications ViewPager. The selected page survives recreation through the saved-state bundle,
 * which onCreateView keeps and displayLayout reads once; later onStart passes reuse selectedPage,
 * which the page listener keeps current. When no valid page is stored, the pager opens the
 * indication group that matches the referrer's category title. DrugPageFragment caches are set up
 * when an adapter is built and cleared in onPause.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.model.Article;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.IndicationGroup;
import at.fenlebex.ralfmuellerbooklet.entry.Monograph;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary;
import at.fenlebex.ralfmuellerbooklet.ui.components.DrugLinkFormatter;
import at.fenlebex.ralfmuellerbooklet.ui.components.DrugPageFragment;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.ui.dialog.AlertDialogs;
import com.galmerel.lib.util.CollectionUtils;

import java.util.List;

public class EntityDrugFragment extends BaseDisplayEntityFragment {

	/**
	 * Bundle key under which the selected pager page is saved and restored.
	 */
	private final static String BUNDLE_VP_SEL_ITEM = "vpselitem";

	/**
	 * Kept from onCreateView until displayLayout reads the saved page; then set to null, so a
	 * later onStart does not bring back the old page over the one the user picked since.
	 */
	private Bundle savedInstanceState;

	/**
	 * Built from the loaded Monograph in onStart before displayLayout runs; displayPortraitLayout
	 * reads all its sections from here.
	 */
	private Article layout;

	/**
	 * Casts the loaded entity and returns null when none is loaded yet.
	 */
	public Monograph getEntityDrug() {
		Element ret = getEntity();
		return ret != null ? (Monograph) ret : null;
	}

	private void displayLayout(Monograph medication, Bundle savedInstanceState) {

		// The saved page is used once, when the bundle holds it; otherwise selectedPage keeps its
		// current value, -1 on first display.
		if(savedInstanceState!=null && savedInstanceState.containsKey(BUNDLE_VP_SEL_ITEM)){
			selectedPage = savedInstanceState.getInt(BUNDLE_VP_SEL_ITEM);
			this.savedInstanceState = null;
		}

		// Any failure while filling the views is logged and shown in an error dialog instead of
		// being thrown further.
		try {
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			displayPortraitLayout(selectedPage);
		} catch (Exception ex) {
			Logger.logException(ex);
			AlertDialogs.showDialogMessageRes(getString(R.string.alert_dialog_error), R.string.alert_dialog_msg_layouterror, 0, getActivity());
		}

	}

	@SuppressWarnings("deprecation")
	private void displayPortraitLayout(int position) {

		/*
		 * Display compounds
		 */
		ViewGroup vCompoundSection = (ViewGroup) rootView.findViewById(R.id.viewGroupCompoundSection);
		final LinkTextView vCompoundContents = (LinkTextView) vCompoundSection.findViewById(R.id.textViewContentCompound);
		vCompoundContents.setText(layout.body);

		/*
		 * Display pages
		 */
		ViewPager vpIndos = (ViewPager) rootView.findViewById(R.id.viewPagerIndosSection);
		// Each Article item becomes one pager page; each display pass sets a new adapter.
		vpIndos.setAdapter(new IndosAdapter(getChildFragmentManager(), layout.items));

		vpIndos.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Position from the first onPageSelected call; it is not changed afterwards.
			private int prevPos = -1;

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The first call only records the position; every later selection of a page other
				// than that first one counts as a swipe.
				if (prevPos == -1)
					prevPos = position;
				else if (prevPos != position) {
					AchievementTracker.recordSuccess("pagesswiped");
				}

				// Kept so that onSaveInstanceState and the next onStart can restore this page.
				selectedPage = position;
			}
		});

		boolean changedPage = false;

		// A restored page in range wins; -1 or an index past the last page falls through to the
		// referrer lookup.
		if (position >= 0 && position < vpIndos.getAdapter().getCount()) {
			vpIndos.setCurrentItem(position);
		} else {

			Monograph monograph = (Monograph) this.getEntity();
			int numIndGroups = monograph.getIndicationGroupCount();

			// only do that if we have more than one indication group
			if (numIndGroups > 1) {
				/* Try to set viewpager to a specific indication section */
				if (referrerData != null) {
					// Only a referral from an indication group brings a category title to match
					// against.
					if (referrerData.containsKey("grouptype") && referrerData.getValue("grouptype").equals("indication")) {

						String catTitle = referrerData.getValue("cattitle");
						if (catTitle != null) {
							List<String> synonyms = SynonymDictionary.getInstance().synonymsOf(catTitle, null, null, null, null, null);
							boolean found = false;
							// stays numIndGroups when no indication matches
							int foundIndGroup = numIndGroups;

							// Groups are scanned in order and the scan stops at the first
							// indication whose words contain a lowercased synonym; for example, a
							// match in group 2 of 4 sets foundIndGroup to 2 and group 3 is never
							// checked.
							for (int indGroup = 0; indGroup < numIndGroups && !found; indGroup++) {
								IndicationGroup curGroup = monograph.getIndicationGroup(indGroup);

								int numIndications = curGroup.getIndicationCount();
								for (int indIndication = 0; indIndication < numIndications; indIndication++) {
									String[] names = curGroup.getIndication(indIndication).splitWords(true);

									for (String synonym : synonyms) {
										if (CollectionUtils.contains(names, synonym.toLowerCase())) {
											found = true;
											foundIndGroup = indGroup;
											break;
										}
									}

									if (found)
										break;
								}
							}

							// The index is checked against the page count so setCurrentItem only
							// gets a page the adapter has; otherwise page 0 is shown below.
							if (foundIndGroup < layout.items.size()) {
								changedPage = true;
								vpIndos.setCurrentItem(foundIndGroup);
							}
						}
					}
				}
			}

			if (!changedPage)
				vpIndos.setCurrentItem(0);
		}

		/*
		 * Display contrainds
		 */
		ViewGroup vContraindsSection = (ViewGroup) rootView.findViewById(R.id.viewGroupContraindsSection);
		final LinkTextView vContraindsContents = (LinkTextView) vContraindsSection.findViewById(R.id.textViewContentContrainds);
		vContraindsContents.setText(layout.warnings);

		/*
		 * Display remarks
		 */
		ViewGroup vRemarksSection = (ViewGroup) rootView.findViewById(R.id.viewGroupRemarksSection);
		final LinkTextView remarksContents = (LinkTextView) vRemarksSection.findViewById(R.id.textViewContentRemarks);
		remarksContents.setText(layout.actions);

		/* EMPHASIZE LINKS */
		DrugLinkFormatter.applyFormatting(getActivity(), getEntity(), vCompoundContents, vContraindsContents, remarksContents);

	}

	/**
	 * Pager page to show, -1 until a page is restored or selected.
	 */
	int selectedPage = -1;

	/**
	 * Provides one DrugPageFragment per Article item, with the item's text and detail and its
	 * place among all pages.
	 */
	public static class IndosAdapter extends FragmentPagerAdapter {

		List<Article.Item> indosSectionsList;

		public IndosAdapter(FragmentManager fm, List<Article.Item> list) {
			super(fm);
			DrugPageFragment.initCaches();
			this.indosSectionsList = list;
		}

		@Override
		public int getCount() {
			return indosSectionsList.size();
		}

		@Override
		public Fragment getItem(int position) {

			return DrugPageFragment.newInstance(position, getCount(), indosSectionsList.get(position).text, indosSectionsList.get(position).detail);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// For example, position 0 of 3 pages gives "Indikationen Seite 1/3".
			return "Indikationen Seite " + (position + 1) + "/" + getCount();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only a non-null bundle replaces the kept one.
		if (savedInstanceState != null) {
			this.savedInstanceState = savedInstanceState;
		}

		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.entity_drug, container, false);

		return rootView;
	}

	@Override
	public void update(int answer, int requestCode, Bundle extras) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// The caches are initialised again when the next display pass builds a new adapter.
		DrugPageFragment.clearCaches();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start reloads the entity and rebuilds the whole layout.
		loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {
			@Override
			public void onEntityLoadFinished(Element entity) {
				layout = Article.create((Monograph) entity);
				displayLayout((Monograph) entity, savedInstanceState);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (rootView != null)
		{
			ViewPager vpIndos = (ViewPager) rootView.findViewById(R.id.viewPagerIndosSection);
			// Falls back to selectedPage when the layout has no pager view.
			if (vpIndos == null)
				outState.putInt(BUNDLE_VP_SEL_ITEM, selectedPage);
			else
				outState.putInt(BUNDLE_VP_SEL_ITEM, vpIndos.getCurrentItem());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AchievementTracker.recordSuccess("drugopened");

	}
}
