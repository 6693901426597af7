/*
 * Shows a scenario from a Page one section at a time inside algoWrapper. displayAlgoSection
 * follows StyledText steps through getNext() until a step has no next id or a TextBlock of choices
 * is reached, and builds coloured blocks and arrows with loadStepBlock, addArrows and
 * loadChoiceBlock. Tapping a choice pushes a PreviousData record (section start, choice block id,
 * chosen index) onto previousDataStack and shows the section that choice leads to. The back key
 * and the "previous" block pop that stack, and the "start" block clears it. The stack and
 * currentStartId are saved in onSaveInstanceState and read back in onCreate and in onStart once
 * the Page has loaded.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.Page;
import at.fenlebex.ralfmuellerbooklet.entry.Scenario;
import at.fenlebex.ralfmuellerbooklet.entry.Scenario.Step;
import at.fenlebex.ralfmuellerbooklet.entry.Scenario.StyledText;
import at.fenlebex.ralfmuellerbooklet.entry.Scenario.TextBlock;
import at.fenlebex.ralfmuellerbooklet.ui.components.DrugLinkFormatter;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.ui.UiUtils;
import com.galmerel.parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class EntityAlgoFragment extends BaseDisplayEntityFragment {

	/**
	 * Bundle key for the PreviousData array; onStart restores state only when this key and the
	 * currstep key are both present.
	 */
	private static final String INSTANCESTATE_STACK = "stack";

	private static final String INSTANCESTATE_CURRSTEP = "currstep";

	/**
	 * Holds the views of the section being shown; displayAlgoSection empties it before each
	 * redraw.
	 */
	LinearLayout algoWrapper;

	ScrollView scrollView;
	
	private Scenario algorithm;

	/**
	 * Step id the shown section starts at. It is saved as currstep, and a tapped choice records it
	 * as the section to return to.
	 */
	String currentStartId;

	/**
	 * One entry per choice taken, with the most recent on top; an empty stack means the first
	 * section is shown.
	 */
	private Stack<PreviousData> previousDataStack = new Stack<PreviousData>();

	/**
	 * Recreated by each displayAlgoSection call and filled by loadStepBlock and loadChoiceBlock,
	 * so it must be set before either of them runs.
	 */
	private List<LinkTextView> ltvList;

	/**
	 * Kept from onCreateView so onStart can read it after the entity loads; onStart clears it
	 * after its first use.
	 */
	private Bundle savedInstanceState;

	/**
	 * With neither arrow requested, the view is returned unchanged. Otherwise it is wrapped in a
	 * vertical column with weight 1 and arrow images above and/or below it. center=true gives the
	 * column width 0, so several columns share a horizontal row evenly by weight; false makes it
	 * full width.
	 */
	private View addArrows(View view, boolean topArrow, boolean bottomArrow, boolean center) {
		if (topArrow || bottomArrow) {
			LinearLayout column = new LinearLayout(getActivity());
			LayoutParams columnParams = new LayoutParams(center?0:LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			columnParams.weight = 1;
			column.setLayoutParams(columnParams);
			column.setOrientation(LinearLayout.VERTICAL);


			if (topArrow) {
				ImageView iv = new ImageView(getActivity());
				LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				arrowParams.gravity = Gravity.CENTER;
				
				iv.setImageResource(R.drawable.algo_arrowdown);
				column.addView(iv);
			}

			// The view must already have layout params; loadStepBlock and loadChoiceBlock always
			// set them.
			view.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			column.addView(view);


			if (bottomArrow) {
				ImageView iv = new ImageView(getActivity());
				LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				arrowParams.gravity = Gravity.CENTER;

				iv.setImageResource(R.drawable.algo_arrowdown);
				column.addView(iv);
			}

			view = column;
		}
		return view;
	}

	/**
	 * Adds a gray, right-aligned footer holding the page name; returns null and adds nothing when
	 * the name is null.
	 */
	private LinkTextView addInfoTextView(ViewGroup vg, Page data) {
		String footerText = data.getName();

		LinkTextView ltv = null;

		if (footerText != null) {
			ltv = new LinkTextView(getActivity());
			ltv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			ltv.setTextColor(Color.GRAY);
			ltv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			ltv.setGravity(Gravity.RIGHT);
			ltv.setLineSpacing(0, 1.6f);
			ltv.setPadding(0, UiUtils.dpToPx(8), UiUtils.dpToPx(5), UiUtils.dpToPx(12));
			ltv.setText(footerText);

			vg.addView(ltv);
		}
		return ltv;
	}

	/**
	 * @param algoStartId null indicates finished
	 */
	@SuppressLint("NewApi")
	private void displayAlgoSection(final Page data, String algoStartId) {
		// A null id leaves the current views untouched.
		if (algoStartId != null) {
			scrollView.fullScroll(ScrollView.FOCUS_UP);

			ltvList = new ArrayList<LinkTextView>();

			// Hidden while it is rebuilt, then shown with a 200 ms fade-in after the last block is
			// added.
			algoWrapper.setVisibility(View.INVISIBLE);
			algoWrapper.removeAllViews();

			// restorePrevDataStack returns null when the bundle lacks the stack, so the stack is
			// recreated here.
			if (previousDataStack == null)
				previousDataStack = new Stack<PreviousData>();

			// When a choice led to this section, the top entry names the choice block and the
			// tapped line, which are shown as a header.
			if (!previousDataStack.isEmpty()) {
				PreviousData pd = previousDataStack.peek();

				if (pd != null) {
					Step endS = algorithm.getStep(pd.endId);
					if (endS instanceof TextBlock) {
						TextBlock endTB = (TextBlock) endS;

						if (pd.endIndex >= 0) {
							// The start block clears the whole stack and redraws from the scenario
							// title, which serves as the id of the first step.
							LinkTextView block = loadStepBlock("Berühren, um zum Beginn zurückzukehren", "white", "white", "center");

							block.getLayoutParams().width = LayoutParams.MATCH_PARENT;
							block.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (!previousDataStack.isEmpty()) {
										previousDataStack.clear();

										displayAlgoSection(data, algorithm.getTitle());
									}
								}
							});

							algoWrapper.addView(addArrows(block, false, true, false));

							// The previous-section block is added only when more than one choice
							// has been taken.
							if(previousDataStack.size()>1){
								block = loadStepBlock("Berühren, um zum vorherigen Teil zurückzukehren", "white", "white", "center");

								block.getLayoutParams().width = LayoutParams.MATCH_PARENT;
								block.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										goBackToPreviousSection();
									}
								});

								algoWrapper.addView(addArrows(block, false, true, false));
							}

							StyledText stOfEndBlock = endTB.getLines().get(pd.endIndex);

							LinkTextView resultBlock = loadStepBlock(stOfEndBlock.getText(), stOfEndBlock.getColor(), "gray", stOfEndBlock.getGravity());

							algoWrapper.addView(resultBlock);
						}
					}
				}
			}

			// Walk the chain of steps. The value from getNext() of a StyledText is the id of the
			// next step, and null ends the section. A TextBlock is a row of choices and also ends
			// the section. Block colours are green for an end, yellow when the next step is a
			// choice, and blue otherwise.
			boolean isFirst = true;
			// Stored here so that a choice tapped in this section records where to return to.
			currentStartId = algoStartId;
			String stepId = currentStartId;

			// Each pass handles one step. Only a StyledText with a next id continues; every other
			// path adds the footer, shows the section and breaks out.
			all: while (true) {
				Step step = algorithm.getStep(stepId);

				if (step instanceof StyledText) {
					StyledText st = (StyledText) step;
					
					stepId = st.getNext();

					boolean isEndBlock = stepId == null;
					// Same as !isFirst || !previousDataStack.isEmpty(): the first block gets an
					// incoming arrow only when header blocks sit above it.
					boolean upArrow = !isFirst || (isFirst && !previousDataStack.isEmpty());
					boolean downArrow = !isEndBlock;
					boolean nextIsChoice = isEndBlock ? false : algorithm.getStep(stepId) instanceof TextBlock;

					LinkTextView linkTextViewContent = loadStepBlock(st.getText(), st.getColor(),
							isEndBlock ? "green" : nextIsChoice ? "yellow" : "blue", st.getGravity());

					// Down arrows are never requested here; each following block's up arrow draws
					// the link between blocks.
					algoWrapper.addView(addArrows(linkTextViewContent, upArrow, false, false));

					// next
					if (downArrow) {
						isFirst = false;
						continue all;
					}
				} else if (step instanceof TextBlock) {
					TextBlock tb = (TextBlock) step;
					final List<StyledText> linesInBlock = tb.getLines();

					// Choices end the section, and their click listeners drive any further
					// navigation.
					algoWrapper.addView(loadChoiceBlock(data, stepId, linesInBlock, isFirst));
				} else {
					// no displayable step for this id: the section ends here
				}

				LinkTextView ltv = addInfoTextView(algoWrapper, data);
				if (ltv != null) ltvList.add(ltv);

				// Formats every view collected for this section in a single call, including the
				// header, the choices and the footer.
				DrugLinkFormatter.applyFormatting(getActivity(), data, ltvList.toArray(new LinkTextView[0]));
				algoWrapper.setVisibility(View.VISIBLE);

				final AlphaAnimation animation = new AlphaAnimation(0.f, 1.f);
				animation.setDuration(200);
				algoWrapper.startAnimation(animation);
				
				break all;
			}
		}
	}

	/**
	 * Pops the top record and redraws from its startId. It returns false and changes nothing when
	 * the stack is empty or the entity is not a Page, so onBackPressed can fall back to super.
	 */
	private boolean goBackToPreviousSection() {
		boolean res = false;

		if ((!previousDataStack.isEmpty() && getEntity() instanceof Page)) {
			res = true;

			PreviousData pd;
			pd = previousDataStack.pop();

			displayAlgoSection((Page) getEntity(), pd.startId);
		}
		return res;
	}

	/**
	 * Builds a horizontal row with one equal-weight column per line. Each column has the choice
	 * text, arrows, and, when the line has a next id, a tap block that records navigation and
	 * opens that section.
	 */
	private LinearLayout loadChoiceBlock(final Page data, final String blockStepId, final List<StyledText> linesInBlock, boolean isFirst) {
		LinearLayout horiz = new LinearLayout(getActivity());
		horiz.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		horiz.setOrientation(LinearLayout.HORIZONTAL);

		int numChoices = linesInBlock.size();
		// With three or more choices the text is squeezed to 90% width; for example, four columns
		// each get about a quarter of the row.
		float fScaleX = numChoices >= 3 ? .9f : 1.f;

		for (int i = 0; i < numChoices; i++) {
			StyledText st = linesInBlock.get(i);
			final String txt = st.getText();
			final String nextStartId = st.getNext();

			final LinkTextView tv = new LinkTextView(getActivity());
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			ll.weight = 1;
			int dpPadding = UiUtils.dpToPx(3);
			ll.setMargins(dpPadding, dpPadding, dpPadding, dpPadding);
			tv.setLayoutParams(ll);
			tv.setText(txt);
			setViewColors(tv, st.getColor(), "yellow");
			setTextGravity(tv, st.getGravity());
			tv.setTextScaleX(fScaleX);

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setMinHeight(UiUtils.dpToPx(50));

			boolean upArrow = !isFirst || (isFirst && !previousDataStack.isEmpty());
			// A choice with a null next id gets no down arrow and no tap block, so it is an end
			// point.
			boolean downArrow = nextStartId != null;

			View vgChoice = addArrows(tv, upArrow, downArrow, true);

			ltvList.add(tv);

			if (nextStartId != null) {
				ViewGroup choiceColumn = (ViewGroup) vgChoice;

				LinkTextView askToClick = loadStepBlock("Berühren, um hier fortzusetzen", "white", "white", "center");

				askToClick.setTextScaleX(fScaleX);
				askToClick.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				choiceColumn.addView(askToClick);

				// Copied to a final local so the listener captures this column's index, not the
				// loop variable.
				final int selectedIndex = i;
				askToClick.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AchievementTracker.recordSuccess("algostepclicked");

						// The record links the section being left (startId) to the block and line
						// that were tapped (endId, endIndex); the redraw that follows reads it
						// back for the header.
						PreviousData pd = new PreviousData();
						pd.endId = blockStepId;
						pd.endIndex = selectedIndex;
						pd.startId = currentStartId;
						previousDataStack.push(pd);

						displayAlgoSection(data, nextStartId);
					}
				});
			}

			horiz.addView(vgChoice);
		}
		return horiz;
	}

	/**
	 * The alignment "left" widens the left padding to 8dp, "right" widens the right, and
	 * everything else gets 3dp. The view is appended to ltvList, so ltvList must be set first.
	 */
	private LinkTextView loadStepBlock(String txt, String colorName, String defaultColor, String alignment) {
		LinkTextView linkTextViewContent = new LinkTextView(getActivity());

		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		int dpPaddingDefault = UiUtils.dpToPx(5);
		// Outer margins are 5dp on every side; inner padding is 6dp top and bottom, with the sides
		// set by alignment.
		ll.setMargins(dpPaddingDefault, dpPaddingDefault, dpPaddingDefault, dpPaddingDefault);
		int dpPaddingVertical = UiUtils.dpToPx(6);
		int dpPaddingLeft = UiUtils.dpToPx("left".equals(alignment) ? 8 : 3);
		int dpPaddingRight = UiUtils.dpToPx("right".equals(alignment) ? 8 : 3);
		linkTextViewContent.setLayoutParams(ll);
		linkTextViewContent.setText(txt);
		setViewColors(linkTextViewContent, colorName, defaultColor);

		setTextGravity(linkTextViewContent, alignment);

		linkTextViewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		linkTextViewContent.setMinHeight(UiUtils.dpToPx(50));
		linkTextViewContent.setPadding(dpPaddingLeft, dpPaddingVertical, dpPaddingRight, dpPaddingVertical);

		ltvList.add(linkTextViewContent);
		return linkTextViewContent;
	}

	private void loadViews() {
		algoWrapper = (LinearLayout) rootView.findViewById(R.id.algoWrapper);
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
	}

	/**
	 * Returns null when the bundle is null or lacks the key. Elements are added in array order, so
	 * the first saved element ends up back at the bottom of the stack.
	 */
	private Stack<PreviousData> restorePrevDataStack(Bundle instanceState) {
		Stack<PreviousData> ret = null;
		if (instanceState != null && instanceState.containsKey(INSTANCESTATE_STACK)) {
			Parcelable[] prevDataArr = instanceState.getParcelableArray(INSTANCESTATE_STACK);
			ret = new Stack<PreviousData>();
			for (Parcelable parcelable : prevDataArr) {
				ret.add((PreviousData) parcelable);
			}
		}
		return ret;
	}

	/**
	 * Any alignment other than "left" or "right", null included, is centered.
	 */
	private void setTextGravity(LinkTextView linkTextViewContent, String alignment) {
		if ("left".equals(alignment)) {
			linkTextViewContent.setGravity(Gravity.LEFT);
		} else if ("right".equals(alignment)) {
			linkTextViewContent.setGravity(Gravity.RIGHT);
		} else {
			linkTextViewContent.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * A null or blank colorName falls back to defaultColor. Unknown colour names get a red background
	 * with white text.
	 */
	private void setViewColors(LinkTextView tv, String colorName, String defaultColor) {
		String color;
		if (colorName == null || "".equals(colorName.trim())) {
			color = defaultColor;
		} else {
			color = colorName;
		}

		if("yellow".equals(color)){
			tv.setBackgroundResource(R.drawable.algobg_yellow);
			tv.setTextColor(Color.BLACK);
		}else if ("green".equals(color)) {
			tv.setBackgroundResource(R.drawable.algobg_green);
			tv.setTextColor(Color.WHITE);
		} else if ("blue".equals(color)) {
			tv.setBackgroundResource(R.drawable.algobg_blue);
			tv.setTextColor(Color.WHITE);
		} else if ("gray".equals(color)) {
			tv.setBackgroundResource(R.drawable.algobg_gray);
			tv.setTextColor(Color.BLACK);
		} else if ("white".equals(color)) {
			tv.setBackgroundResource(R.drawable.algobg_white);
			tv.setTextColor(Color.BLACK);
		} else {
			tv.setBackgroundResource(R.drawable.algobg_red);
			tv.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Back first unwinds one choice; only with an empty stack does the base class handle it.
	 */
	@Override
	public boolean onBackPressed() {
		// first, go back previous algo chapter
		if (!goBackToPreviousSection()) {
			return super.onBackPressed();
		} else {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores early from the bundle. onStart restores again from the bundle it got in
			// onCreateView once the Page is available.
			currentStartId = savedInstanceState.getString(INSTANCESTATE_CURRSTEP);
			previousDataStack = restorePrevDataStack(savedInstanceState);
		}

		AchievementTracker.recordSuccess("algoopened");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		this.inflater = inflater;

		rootView = inflater.inflate(R.layout.entity_algo, container, false);
		loadViews();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both keys are written together, and only when the stack exists, because onStart needs
		// both to restore.
		if (previousDataStack != null) {
			outState.putString(INSTANCESTATE_CURRSTEP, currentStartId);
			outState.putParcelableArray(INSTANCESTATE_STACK, previousDataStack.toArray(new PreviousData[0]));
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Everything that needs the scenario waits for the entity to load.
		loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {

			@Override
			public void onEntityLoadFinished(Element pEntity) {
				final Page data = (Page) pEntity;
				algorithm = data.getScenario();

				String onStartCurrentStep = null;

				String startId = algorithm.getTitle();

				// Start id precedence: saved bundle state first, then a currentStartId already
				// held, then the scenario title.
				if (savedInstanceState != null && savedInstanceState.containsKey(INSTANCESTATE_CURRSTEP) && savedInstanceState.containsKey(INSTANCESTATE_STACK)) {
					startId = savedInstanceState.getString(INSTANCESTATE_CURRSTEP);
					previousDataStack = restorePrevDataStack(savedInstanceState);
					onStartCurrentStep = startId;
					// used once: a later onStart keeps the steps taken since
					savedInstanceState = null;
				} else if (currentStartId != null) {
					onStartCurrentStep = currentStartId;
				} else {
					onStartCurrentStep = startId;
				}

				// if startId is still null, then script is finished, no next
				// steps to show
				if (onStartCurrentStep == null) {
				}

				// A non-null currentStartId overrides the chosen id, so the section last shown in
				// this instance is redrawn.
				displayAlgoSection(data, currentStartId != null ? currentStartId : onStartCurrentStep);
			}
		});
	}

	@Override
	public void update(int answer, int requestCode, Bundle extras) {
		// do nothing
	}

	/**
	 * One navigation record. It is Parcelable so the stack can be stored as an array in the
	 * instance-state bundle.
	 */
	private static class PreviousData implements Parcelable {
		public static final Parcelable.Creator<PreviousData> CREATOR = ParcelUtils.creatorFor(PreviousData.class);

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Fields are read in the same order writeToParcel writes them: startId, endId, endIndex.
		 */
		public PreviousData(Parcel source) {
			// Parcelable implementation
			startId = source.readString();
			endId = source.readString();
			endIndex = source.readInt();
		}

		public PreviousData() {
		}

		String startId;
		String endId;
		int endIndex;

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Parcelable implementation
			dest.writeString(startId);
			dest.writeString(endId);
			dest.writeInt(endIndex);
		}
	}
}
