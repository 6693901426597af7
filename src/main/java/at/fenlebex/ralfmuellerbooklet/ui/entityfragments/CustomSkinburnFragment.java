/*
 * Shows a three-page pager for a burn entity: page 0 lists severity degrees, page 1 lets the user
 * tap body parts to total a burned-surface percentage for an age class, and page 2 turns that
 * percentage plus an age and a body weight into two scores. The outer fragment loads the entity,
 * builds the adapter and passes each page a ValueSet under "params". The pages never hold
 * references to each other. They exchange data through static fields: the percentage page writes
 * staticPercentage and selectedAgeClass through the parent, and the scores page reads them through
 * changeSlider. Age, weight, the weight steps group and the chosen age-class button are also
 * static, so they outlive fragment instances until reset() is called.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.entry.ValueSet;
import at.fenlebex.ralfmuellerbooklet.core.logic.StepsGroupLookup;
import at.fenlebex.ralfmuellerbooklet.core.logic.TextStyles;
import at.fenlebex.ralfmuellerbooklet.ui.components.ButtonArray;
import at.fenlebex.ralfmuellerbooklet.ui.components.DiscreteSlider;
import at.fenlebex.ralfmuellerbooklet.ui.components.DoseList;
import at.fenlebex.ralfmuellerbooklet.ui.components.DoseValues;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;
import at.fenlebex.ralfmuellerbooklet.ui.components.PatchedPagerTabStrip;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.ui.UiUtils;
import com.galmerel.lib.util.DecimalFormatter;

import java.math.BigDecimal;

/**
 * Uses rootView and inflater from BaseDisplayEntityFragment, so onCreateView must assign rootView
 * before loadViews runs.
 */
public class CustomSkinburnFragment extends BaseDisplayEntityFragment {
	
	/**
	 * Builds the severity page from the entity parameters alone and keeps no selection state.
	 */
	public static class SeverityFragment extends Fragment {
		/**
		 * Fügt einen Container, der einen unformatiertern Text enthält, zu einem Schweregrad hinzu.
		 * @param parentView Container des Schweregrades.
		 * @param text Text, der der Beschreibung des Schweregrades hinzugefügt werden soll.
		 */
		private void addTextToDegreeBlock(ViewGroup parentView, String text) {
			// Index 1 is the vertical description column that loadNewDegreeBlock adds after the
			// numeral at index 0, so this works only on blocks created by that method.
			ViewGroup descriptionText = (ViewGroup)parentView.getChildAt(1);
			TextView textView = new TextView(getActivity());
			textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
			textView.setText(text);
			
			descriptionText.addView(textView);
		}
		
		/**
		 * Erzeugt einen neuen Container für Schweregrade.
		 * @param degree Schweregrad
		 * @return Neuer Container für den Schweregrad.
		 */
		private ViewGroup loadNewDegreeBlock(int degree) {
			LinearLayout view = new LinearLayout(getActivity());
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			view.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView degreeNumber = new TextView(getActivity());
			degreeNumber.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			degreeNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
			degreeNumber.setPadding(UiUtils.dpToPx(5), 0, UiUtils.dpToPx(5), 0);
			degreeNumber.setMinWidth(UiUtils.dpToPx(50));
			degreeNumber.setTextColor(Color.rgb(230, 0, 0));
			degreeNumber.setText(toRomanDegree(degree));
	
			LinearLayout descriptionText = new LinearLayout(getActivity());
			descriptionText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			descriptionText.setOrientation(LinearLayout.VERTICAL);
			
			view.addView(degreeNumber);
			view.addView(descriptionText);
			
			return view;
		}
		
		/**
		 * Zu einer Ganzzahl den korrespondierenden römischen Schweregrad zurückgeben. 1 wird I°, 2 wird II°, 3 wird III° usw.
		 * @param degree Zu interpretierende Ganzzahl.
		 * @return Schweregrad als römische Zahl. String ist leer, wenn der Wert nicht im Bereich [1,4] liegt.
		 */
		private String toRomanDegree(int degree) {
			switch(degree) {
			case 1:
				return "I°";
			case 2:
				return "II°";
			case 3:
				return "III°";
			case 4:
				return "IV°";
			default:
				return "";
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.entity_custom_skinburn_severity, container, false);
			ViewGroup degreeWrapper = (ViewGroup)rootView.findViewById(R.id.degreeWrapper);
			
			ValueSet values = getArguments().getParcelable("params");
			
			// Builds exactly four rows, I° to IV°, so toRomanDegree never returns its empty
			// default here.
			for(int degree = 1; degree <= 4; degree++) {
				ViewGroup degreeView = loadNewDegreeBlock(degree);
				// Reads "severity_<degree>_1", "_2" and so on, and stops at the first missing
				// index. If severity_2_1 and severity_2_2 exist but severity_2_3 does not, degree
				// II gets two lines and any later severity_2_4 is ignored. A degree with no keys
				// still gets a row holding only its numeral.
				for(int i = 1; values.values.containsKey("severity_" + degree + "_" + i); i++) {
					String text = values.values.getAsString("severity_" + degree + "_" + i);
					addTextToDegreeBlock(degreeView, text);	
				}
				
				degreeWrapper.addView(degreeView);
			}
			
			return rootView;
		}	
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("x", "y");
			super.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Lets the user toggle body-part images and shows the summed percentage. Each change is
	 * reported to the parent CustomSkinburnFragment, so this fragment must be hosted as its child.
	 */
	public static class PercentageFragment extends Fragment {
		/**
		 * Index of the age-class button, kept across instances. -1 means none has been stored yet,
		 * and initViews then falls back to button 2.
		 */
		private static int activatedButtonIndex = -1;
		
		/**
		 * Stored as each body-part button's view tag. current indexes stateDrawableIds and counts
		 * from 0 up to total - 1, and 0 means the part is not selected.
		 */
		private class SelectionState {
			int[] stateDrawableIds;
			int current = 0;
			int total;
			
			public SelectionState(int total, int[] stateDrawableIds) {
				this.total = total;
				this.stateDrawableIds = stateDrawableIds;
			}
		}
		ButtonArray buttonArrayAgeclass;
		TextView textViewPercentageSum;
		
		ImageButton imageButtonHead;
		ImageButton imageButtonLeftarm;
		ImageButton imageButtonBody;
		ImageButton imageButtonRightarm;
		ImageButton imageButtonGenitals;
		
		ImageButton imageButtonLeftleg;
		ImageButton imageButtonRightleg;

		private Bundle savedInstanceState;
		
		/**
		 * Sums the table values of every selected part for the age-class tag, which indexes the
		 * arrays as 0 adult, 1 child and 2 infant. Every part selected at full gives 100 in each
		 * class, for example infant 20+9+30+9+2+15+15. For an adult with the head and the body at
		 * state 2 selected, the sum is 9+36 = 45.
		 */
		private BigDecimal calcSelectedPercentage() {
			float selectedPercentage = 0f;
			int ageClassTag = (int)buttonArrayAgeclass.getActivatedButtonTag();
			float selPercent = 0f;
			
			selPercent = getPercentageForButton(imageButtonHead, 1, ageClassTag, new float[] {9f, 16f, 20f});
			selectedPercentage += selPercent;
	
			selPercent = getPercentageForButton(imageButtonLeftarm, 1, ageClassTag, new float[] {9f, 9f, 9f});
			selectedPercentage += selPercent;
	
			selPercent = getPercentageForButton(imageButtonBody, 1, ageClassTag, new float[] {18f, 16f, 15f});
			selectedPercentage += selPercent;
			// The body has two selected states: state 1 counts one side (18/16/15) and state 2
			// counts both sides (36/32/30). Because current holds one value, at most one of these
			// two calls adds anything.
			selPercent = getPercentageForButton(imageButtonBody, 2, ageClassTag, new float[] {36f, 32f, 30f});
			selectedPercentage += selPercent;
			
			selPercent = getPercentageForButton(imageButtonRightarm, 1, ageClassTag, new float[] {9f, 9f, 9f});
			selectedPercentage += selPercent;
	
			selPercent = getPercentageForButton(imageButtonGenitals, 1, ageClassTag, new float[] {1f, 2f, 2f});
			selectedPercentage += selPercent;
		
			selPercent = getPercentageForButton(imageButtonLeftleg, 1, ageClassTag, new float[] {18f, 16f, 15f});
			selectedPercentage += selPercent;
	
			selPercent = getPercentageForButton(imageButtonRightleg, 1, ageClassTag, new float[] {18f, 16f, 15f});
			selectedPercentage += selPercent;
	
			// Built from the float sum, so the BigDecimal carries the float's binary value rather
			// than a rounded decimal.
			return new BigDecimal(selectedPercentage);
		}
		
		/**
		 * Wenn der ImageButton im Status selectionState ist, wird der Prozentsatz, abhängig von der Altersklasse, zurückgegeben. Anderenfalls wird 0 zurückgegeben.
		 * @param button Zu testende Prozentsatz des Knopfes
		 * @param selectionState Status, der zutreffen muss, damit der Prozentsatz zurückgegeben wird.
		 * @param ageClass Altersklasse, kann sein 0, 1, 2, anderenfalls kommt es zu einer IndexOutOfBoundsException
		 * @param values Prozentsätze, die nacheinander abhängig von "ageClass" ausgewählt werden. Muss gleich 3 Elemente besitzen.
		 * @return Prozentsatz des Knopfes, falls selectionState dem tatsächlichen Status entspricht. Anderenfalls 0.
		 */
		private float getPercentageForButton(ImageButton button, int selectionState, int ageClass, float[] values) {
			// The tag must already be a SelectionState set by initViews, and ageClass must be 0 to
			// 2 to index the three-element array.
			SelectionState selState = (SelectionState)button.getTag();
			return (selState.current == selectionState ? values[ageClass] : 0f);
		}
		
		private void initViews() {
			buttonArrayAgeclass.setButtonsPerLine(1);
			buttonArrayAgeclass.setValues(new ButtonArray.Item[] {
					new ButtonArray.Item("Säugling\nbis 1 Jahr", AGECLASS_SGL),
					new ButtonArray.Item("Kind\n1-9 Jahre", AGECLASS_CHILD),
					new ButtonArray.Item("Ki. und Erw.\n> 9 Jahre", AGECLASS_ADULT),
			});
			// Items are tagged infant(2), child(1) and adult(0) in display order, so the default
			// index 2 selects the third button, whose tag AGECLASS_ADULT is 0.
			buttonArrayAgeclass.activate(activatedButtonIndex < 0 ? 2 : activatedButtonIndex);
	
			// The tags must be in place before setSelectedPercentage below, because
			// calcSelectedPercentage casts every button tag to SelectionState.
			imageButtonHead.setTag(new SelectionState(2, new int[] {R.drawable.skinburn_head, R.drawable.skinburn_head_selected}));
			imageButtonLeftarm.setTag(new SelectionState(2, new int[] {R.drawable.skinburn_leftarm, R.drawable.skinburn_leftarm_selected}));
			imageButtonBody.setTag(new SelectionState(3, new int[] {R.drawable.skinburn_body, R.drawable.skinburn_body_intermediate, R.drawable.skinburn_body_selected}));
			imageButtonRightarm.setTag(new SelectionState(2, new int[] {R.drawable.skinburn_rightarm, R.drawable.skinburn_rightarm_selected}));
			imageButtonGenitals.setTag(new SelectionState(2, new int[] {R.drawable.skinburn_genitals, R.drawable.skinburn_genitals_selected}));
			imageButtonLeftleg.setTag(new SelectionState(2, new int[] {R.drawable.skinburn_leftleg, R.drawable.skinburn_leftleg_selected}));
			imageButtonRightleg.setTag(new SelectionState(2, new int[] {R.drawable.skinburn_rightleg, R.drawable.skinburn_rightleg_selected}));
			
			setSelectedPercentage();
		}
	
		private void loadViews(View rootView) {
			buttonArrayAgeclass = (ButtonArray)rootView.findViewById(R.id.buttonArrayAgeclass);
			textViewPercentageSum = (TextView)rootView.findViewById(R.id.textViewPercentageSum);
			
			imageButtonHead = (ImageButton)rootView.findViewById(R.id.imageButtonHead);
			imageButtonLeftarm = (ImageButton)rootView.findViewById(R.id.imageButtonLeftarm);
			imageButtonBody = (ImageButton)rootView.findViewById(R.id.imageButtonBody);
			imageButtonRightarm = (ImageButton)rootView.findViewById(R.id.imageButtonRightarm);
			imageButtonGenitals = (ImageButton)rootView.findViewById(R.id.imageButtonGenitals);
			
			imageButtonLeftleg = (ImageButton)rootView.findViewById(R.id.imageButtonLeftleg);
			imageButtonRightleg = (ImageButton)rootView.findViewById(R.id.imageButtonRightleg);
		}
	
		private void restoreInstanceState() {
			// Runs after initViews, so each tag already exists. Only its current index is
			// overwritten, and a missing key leaves that part unselected.
			if(savedInstanceState.containsKey("imageButtonHead")) {
				((SelectionState)imageButtonHead.getTag()).current = savedInstanceState.getInt("imageButtonHead");
			}
			if(savedInstanceState.containsKey("imageButtonLeftarm")) {
				((SelectionState)imageButtonLeftarm.getTag()).current = savedInstanceState.getInt("imageButtonLeftarm");
			}
			if(savedInstanceState.containsKey("imageButtonBody")) {
				((SelectionState)imageButtonBody.getTag()).current = savedInstanceState.getInt("imageButtonBody");
			}
			if(savedInstanceState.containsKey("imageButtonRightarm")) {
				((SelectionState)imageButtonRightarm.getTag()).current = savedInstanceState.getInt("imageButtonRightarm");
			}
			if(savedInstanceState.containsKey("imageButtonGenitals")) {
				((SelectionState)imageButtonGenitals.getTag()).current = savedInstanceState.getInt("imageButtonGenitals");
			}
			if(savedInstanceState.containsKey("imageButtonLeftleg")) {
				((SelectionState)imageButtonLeftleg.getTag()).current = savedInstanceState.getInt("imageButtonLeftleg");
			}
			if(savedInstanceState.containsKey("imageButtonRightleg")) {
				((SelectionState)imageButtonRightleg.getTag()).current = savedInstanceState.getInt("imageButtonRightleg");
			}
			
			// The images are refreshed after all states are set, because initViews left every
			// button showing its index-0 drawable.
			updateBodypartDrawable(imageButtonHead);
			updateBodypartDrawable(imageButtonLeftarm);
			updateBodypartDrawable(imageButtonBody);
			updateBodypartDrawable(imageButtonRightarm);
			updateBodypartDrawable(imageButtonGenitals);
			updateBodypartDrawable(imageButtonLeftleg);
			updateBodypartDrawable(imageButtonRightleg);
			
			// Reactivates the saved age-class button and pushes its class to the parent with
			// userChanged false, so the scores page keeps its stored weight while switching steps
			// group.
			if(savedInstanceState.containsKey("activatedButtonIndex")) {
				buttonArrayAgeclass.activate(savedInstanceState.getInt("activatedButtonIndex"));
				setSliders(false);
			}
			
			// Recomputes the percentage, since the one computed in initViews used the unrestored
			// states.
			setSelectedPercentage();
		}
		
		private void setEventHandlers() {
			// Choosing an age class recomputes the percentage, because the table column changes,
			// and then asks the parent to switch the weight slider as a user change.
			buttonArrayAgeclass.setOnSelectedListener(new ButtonArray.OnSelectedListener() {
				@Override
				public void onSelected(int index, String label, Object tag) {
					setSelectedPercentage();
					setSliders(true);
				}
			});
			
			setImageButtonOnClickHandler(imageButtonHead);
			setImageButtonOnClickHandler(imageButtonLeftarm);
			setImageButtonOnClickHandler(imageButtonBody);
			setImageButtonOnClickHandler(imageButtonRightarm);
			setImageButtonOnClickHandler(imageButtonGenitals);
			setImageButtonOnClickHandler(imageButtonLeftleg);
			setImageButtonOnClickHandler(imageButtonRightleg);
		}
		
		/**
		 * Aktiviert das entsprechende Image zum auf den Button zu, je nachdem welches Bild gerade angezeigt wird.
		 * @param button Button, auf den Click-Event gesetzt werden soll.
		 */
		private void setImageButtonOnClickHandler(ImageButton button) {
			// Each tap advances to the next state and wraps to 0 at total. The head cycles 0→1→0
			// and the body cycles 0→1→2→0. The image, the sum and the parent's shared percentage
			// are then updated.
			button.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					SelectionState selState = (SelectionState)v.getTag();

					selState.current++;
					if(selState.current >= selState.total) {
						selState.current = 0;
					}
					
					updateBodypartDrawable((ImageButton)v);
					setSelectedPercentage();
					
					AchievementTracker.recordSuccess("skinburnpercentchanged");
				}
			});
		}
		
		/**
		 * Updates both the on-screen total, suffixed " %", and the parent's staticPercentage,
		 * which the scores page reads.
		 */
		private void setSelectedPercentage() {
			BigDecimal sel = calcSelectedPercentage();
			textViewPercentageSum.setText(DecimalFormatter.formatBigDecimal(sel, 1) + " %");
			
			((CustomSkinburnFragment)getParentFragment()).onPercentageChanged(sel);
		}
		
		/**
		 * Benachrichtigt den jeweiligen Parent Fragment, dass sich die Slider ändern sollen.
		 */
		private void setSliders(boolean userChanged) {
			((CustomSkinburnFragment)getParentFragment()).requestSliderChange(
					(Integer)buttonArrayAgeclass.getActivatedButtonTag(),
					userChanged
			);
		}
		
		/**
		 * Aktualisiert den gesichteten Körperteil auf dem Bildknopf basierend auf dem Anzeigenstatus.
		 * @param button Button, der zu aktualisieren ist.
		 */
		private void updateBodypartDrawable(ImageButton button) {
			// Chooses the drawable for the current state, so current must stay below
			// stateDrawableIds.length, which the click wrap-around keeps true.
			SelectionState selState = (SelectionState)button.getTag();
			button.setImageResource(selState.stateDrawableIds[selState.current]);
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Order matters: views are looked up, then tagged and given defaults, then restored
			// from the bundle, and only after that do the listeners get attached.
			this.savedInstanceState = savedInstanceState;
			View rootView = inflater.inflate(R.layout.entity_custom_skinburn_percentage, container, false);
			loadViews(rootView);
			initViews();
			if(savedInstanceState != null) {
				restoreInstanceState();
			}
			
			setEventHandlers();
			
			return rootView;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("x", "y");
			
			// The view may never have been created when state is saved, for example for a pager
			// page that was not built, so the view-based entries are skipped in that case.
			if(imageButtonHead != null && buttonArrayAgeclass != null) {
				outState.putInt("imageButtonHead", ((SelectionState)imageButtonHead.getTag()).current);
				outState.putInt("imageButtonLeftarm", ((SelectionState)imageButtonLeftarm.getTag()).current);
				outState.putInt("imageButtonBody", ((SelectionState)imageButtonBody.getTag()).current);
				outState.putInt("imageButtonRightarm", ((SelectionState)imageButtonRightarm.getTag()).current);
				outState.putInt("imageButtonGenitals", ((SelectionState)imageButtonGenitals.getTag()).current);
				outState.putInt("imageButtonLeftleg", ((SelectionState)imageButtonLeftleg.getTag()).current);
				outState.putInt("imageButtonRightleg", ((SelectionState)imageButtonRightleg.getTag()).current);
				outState.putInt("activatedButtonIndex", buttonArrayAgeclass.getActivatedButtonIndex());
			}
			
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onStop() {
			super.onStop();
			// Keeps the active button index for the next instance, which initViews reactivates
			// when no bundle value is used.
			activatedButtonIndex = buttonArrayAgeclass.getActivatedButtonIndex();
		}
	}

	/**
	 * Shows the age and body-weight sliders and the two scores derived from them and the shared
	 * percentage. Age and weight live in static fields so the values carry over between instances.
	 */
	public static class ScoresFragment extends Fragment {
		TextView textViewAge;
		DiscreteSlider sliderAge;
		TextView textViewBodyweight;
		DiscreteSlider sliderBodyweight;
		TextView textViewVipResult;
		TextView textViewVipHeader;
		LinkTextView textViewVipDesc;
		TextView textViewBaxterHeader;
		LinkTextView textViewBaxterDesc;
		TextView textViewBaxterResult;
		TextView textViewBaxterPercentInfo;
		TextView textViewVipPercentInfo;

		/**
		 * Written by updateAge and updateBodyweight on every slider change, and restored from the
		 * bundle in onCreate. null means no value yet, and the sliders then start at 40 and 70.
		 */
		private static BigDecimal weight = null;
		private static BigDecimal age = null;
		
		private void initViews() {
			ValueSet params = getArguments().getParcelable("params");
			
			textViewBaxterHeader.setText(params.values.getAsString("scores_baxter_header"));
			textViewBaxterDesc.setText(params.values.getAsString("scores_baxter_desc"));
			// Text inside "c" tags in the description gets the "red" style.
			textViewBaxterDesc.highlightTag("c", TextStyles.get("red"), null);
			textViewVipHeader.setText(params.values.getAsString("scores_vip_header"));
			textViewVipDesc.setText(params.values.getAsString("scores_vip_desc"));
			textViewVipDesc.highlightTag("c", TextStyles.get("red"), null);
			
			sliderAge.setStepsGroup(StepsGroupLookup.getStepsGroup("age_15to65"));
			
			if(age == null) {
				// default
				sliderAge.selectClosest(new BigDecimal(40));
			} else {
				// Gespeichert, also so wählen
				sliderAge.selectClosest(age);
			}
			
			updateAge(sliderAge.getValue().getValue());
	
			// Uses the steps group last applied by changeSlider, so a recreated page opens with
			// the weight range of the last age class.
			sliderBodyweight.setStepsGroup(StepsGroupLookup.getStepsGroup(stepsPoolName));
			if(weight == null) {
				// default
				sliderBodyweight.selectClosest(new BigDecimal(70));
			} else {
				// Gespeichert, also so wählen
				sliderBodyweight.selectClosest(weight);
			}
			
			updateBodyweight(sliderBodyweight.getValue().getValue());
		}
	
		private void loadViews(View rootView) {
			textViewAge = (TextView)rootView.findViewById(R.id.textViewAge);
			sliderAge = (DiscreteSlider)rootView.findViewById(R.id.sliderAge);
			textViewBodyweight = (TextView)rootView.findViewById(R.id.textViewBodyweight);
			sliderBodyweight = (DiscreteSlider)rootView.findViewById(R.id.sliderBodyweight);
			textViewVipResult = ((TextView)rootView.findViewById(R.id.textViewVipResult));	
			textViewVipHeader = ((TextView)rootView.findViewById(R.id.textViewVipHeader));
			textViewVipDesc = ((LinkTextView)rootView.findViewById(R.id.textViewVipDesc));
			textViewBaxterHeader = ((TextView)rootView.findViewById(R.id.textViewBaxterHeader));
			textViewBaxterDesc = ((LinkTextView)rootView.findViewById(R.id.textViewBaxterDesc));
			textViewBaxterResult = ((TextView)rootView.findViewById(R.id.textViewBaxterResult));
			textViewBaxterPercentInfo = ((TextView)rootView.findViewById(R.id.textViewBaxterPercentInfo));
			textViewVipPercentInfo = ((TextView)rootView.findViewById(R.id.textViewVipPercentInfo));
		}
	
		private void setEventHandlers() {
			sliderAge.setOnChangedListener(new DiscreteSlider.OnChangedListener() {						
				@Override
				public void onChanged(int index, DoseValues.DoseValue value) {
					updateAge(value.getValue());
				}
			});
	
			sliderBodyweight.setOnChangedListener(new DiscreteSlider.OnChangedListener() {						
				@Override
				public void onChanged(int index, DoseValues.DoseValue value) {
					updateBodyweight(value.getValue());
				}
			});
		}
		
		/**
		 * Does nothing until both the percentage and a weight exist. For 70 kg and 20 %, the
		 * result is 70 × 2 × 20 = 2800, shown with the ml label.
		 */
		private void updateBaxterResults() {
			if(staticPercentage != null && weight != null) {
				BigDecimal baxterSum = weight.multiply(new BigDecimal(2)).multiply(staticPercentage);
				
				String resultBaxter = getString(R.string.lbl_result) + ": " + DecimalFormatter.formatBigDecimal(baxterSum, 1) + " " + getString(R.string.lbl_ml);
				textViewBaxterResult.setText(resultBaxter);
			}
		}
		
		/**
		 * Adds the percentage to the age: age 40 with 20 % gives 60, shown with the points label.
		 * Nothing changes while either value is null.
		 */
		private void updateVipResults() {
			if(staticPercentage != null && age != null) {
				BigDecimal vipSum = age.add(staticPercentage);
				
				String resultVip = getString(R.string.lbl_result) + ": " + DecimalFormatter.formatBigDecimal(vipSum, 1) + " " + getString(R.string.lbl_points);
				textViewVipResult.setText(resultVip);
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Stored as plain strings by onSaveInstanceState and parsed back here, before
			// onCreateView reads the static fields.
			if(savedInstanceState != null) {
				if(savedInstanceState.containsKey("weight")) {
					weight = new BigDecimal(savedInstanceState.getString("weight"));
				}
				
				if(savedInstanceState.containsKey("age")) {
					age = new BigDecimal(savedInstanceState.getString("age"));
				}
			}
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.entity_custom_skinburn_scores, container, false);
			loadViews(rootView);
			initViews();
			
			setEventHandlers();
			
			return rootView;
		}
	
		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("x", "y");
			
			if(weight != null) {
				outState.putString("weight", weight.toPlainString());
			}
			
			if(age != null) {
				outState.putString("age", age.toPlainString());
			}
			
			super.onSaveInstanceState(outState);
		}
		
		@Override
		public void onStart() {
			super.onStart();
			
			// Re-applies the weight steps group if the age class changed while this page was
			// stopped, and refreshes the percentage notice.
			changeSlider(this, false);
		}
	
		@Override
		public void onStop() {
			super.onStop();
			
			// Erzwingt, dass der Gewichts-Slider beim nächsten changeSlider neu gesetzt wird.
			prevSelectedAgeClass = -1;
		}
		
		/**
		 * Returns false until onCreateView has run. changeSlider then leaves prevSelectedAgeClass
		 * unchanged, so the switch is tried again on a later call.
		 */
		public boolean setBaxterSlider(DoseList newStepsGroup, boolean userChanged) {
			if(sliderBodyweight == null) {
				return false;
			}
			
			// When the switch is not user-made, the weight from before setStepsGroup is written
			// back afterwards. A non-null weight is then snapped to the closest step of the new
			// group, and updateBodyweight stores whatever value the slider shows.
			BigDecimal prevWeight = (!userChanged ? weight : null);
			
			sliderBodyweight.setStepsGroup(newStepsGroup);
			
			if(!userChanged) {
				weight = prevWeight;
			}
			
			if(weight != null) {
				sliderBodyweight.selectClosest(weight);
			}
			
			updateBodyweight(sliderBodyweight.getValue().getValue());
			
			return true;
		}
		
		public void setPercentageInfo(BigDecimal percent) {
			if(textViewBaxterPercentInfo == null || textViewVipPercentInfo == null) {
				return;
			}
			
			// Returns silently if the views do not exist yet. The percent is truncated to an int,
			// so 45.7 shows as 45 and anything below 1 counts as 0. The null check on
			// staticPercentage also keeps intValue from being called on null.
			int newPercent = (staticPercentage != null ? percent.intValue() : 0);
			
			String percentageText;
			if(newPercent == 0) {
				percentageText = getString(R.string.skinburn_select_first);
			} else {
				percentageText = getString(R.string.skinburn_based_on_percentage, newPercent);
			}
			
			// A zero percentage shows the "select first" text in the warning colour on both info
			// lines; otherwise both lines show the percentage in the common colour.
			int color = getResources().getColor(newPercent == 0 ? R.color.text_warning_red : R.color.text_common);
			textViewBaxterPercentInfo.setTextColor(color);
			textViewBaxterPercentInfo.setText(percentageText);
			textViewVipPercentInfo.setTextColor(color);
			textViewVipPercentInfo.setText(percentageText);
		}
		
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			
			// Switching to this page applies any age-class change and recomputes both results from
			// the current shared percentage.
			if(isVisibleToUser) {
				changeSlider(this, false);
				updateBaxterResults();
				updateVipResults();
			}
		}
		
		public void updateAge(BigDecimal age) {
			// The parameter shadows the static field, so the field has to be qualified with the
			// class name. The age is shown with no decimals, in bold through Html.fromHtml.
			ScoresFragment.age = age;
			String htmlText = getString(R.string.lbl_age) + ": <b>" +
					DecimalFormatter.formatBigDecimal(age, 0) + " " + getString(R.string.lbl_years) + "</b>";
			textViewAge.setText(Html.fromHtml(htmlText));
	
			updateVipResults();
		}
		
		public void updateBodyweight(BigDecimal weight) {
			ScoresFragment.weight = weight;
			String htmlText = getString(R.string.lbl_bodyweight) + ": <b>" +
					DecimalFormatter.formatBigDecimal(weight, 0) + " " + getString(R.string.lbl_kg) + "</b>";
			textViewBodyweight.setText(Html.fromHtml(htmlText));
	
			updateBaxterResults();
		}
	}

	/**
	 * An inner, non-static class because it reads the entity parameters of the enclosing fragment.
	 * Instances are cached per position in fragments, and arguments are attached only when an
	 * instance is first created.
	 */
	class SkinburnPagerAdapter extends FragmentPagerAdapter {
		private Fragment[] fragments = new Fragment[] {
				null,
				null,
				null
		};
		
		public SkinburnPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int i) {
			boolean fragmentCreated = false;
			// Positions 0, 1 and 2 map to the severity, percentage and scores pages.
			// requestSliderChange also calls this method to reach the cached ScoresFragment, which
			// may create it before the pager attaches it.
			if(fragments[i] == null) {
				switch(i) {
				case 0:
					fragments[i] = new SeverityFragment();
					break;
				case 1:
					fragments[i] = new PercentageFragment();
					break;
				case 2:
					fragments[i] = new ScoresFragment();
					break;
				}
				
				fragmentCreated = true;
			}
			
			if(fragmentCreated) {
				ValueSet params = getEntityParameters();
				Bundle args = new Bundle();
				args.putParcelable("params", params);
				fragments[i].setArguments(args);
			}
			
			return fragments[i];
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager treat every item as changed whenever the adapter's
			// data set changes.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			ValueSet params = getEntityParameters();
			
			String id = null;
			switch(position) {
			case 0:
				id = "severity";
				break;
			case 1:
				id = "percentage";
				break;
			case 2:
				id = "scores";
				break;
			}
			
			// Looks up "severity_title", "percentage_title" or "scores_title" in the entity
			// parameters.
			return params.values.getAsString(id + "_title");
		}
	}
	
	/**
	 * Name of the weight steps group currently applied to the scores slider. It changes only after
	 * setBaxterSlider succeeds.
	 */
	private static String stepsPoolName = "bodyweight_child9toadult";
	
	/**
	 * These values are the tags of the age-class buttons and the column indexes into the
	 * percentage tables.
	 */
	protected static final int AGECLASS_ADULT = 0;
	protected static final int AGECLASS_CHILD = 1;
	protected static final int AGECLASS_SGL = 2;
	
	/**
	 * The age class whose steps group was last applied. -1 matches no class, which forces the next
	 * changeSlider call to apply a group.
	 */
	static int prevSelectedAgeClass = AGECLASS_ADULT;
	static int selectedAgeClass = AGECLASS_ADULT;
	
	/**
	 * Latest total from the percentage page. It stays null until that page first computes a value,
	 * and both score results wait for it.
	 */
	private static BigDecimal staticPercentage = null;
	
	private static final String INSTANCESTATE_SELPAGE = "selpage"; 
	
	public static void changeSlider(ScoresFragment scores, boolean userChanged) {
		// Switches the weight range only when the age class differs from the last one applied. For
		// example, tapping "Kind" sets class 1, and with 0 applied before, the pool becomes
		// "bodyweight_child1to9".
		if(prevSelectedAgeClass != selectedAgeClass) {
			String newStepsPoolName = stepsPoolName;
			switch(selectedAgeClass) {
			case AGECLASS_ADULT:
				newStepsPoolName = "bodyweight_child9toadult";
				break;
			case AGECLASS_CHILD:
				newStepsPoolName = "bodyweight_child1to9";
				break;
			case AGECLASS_SGL:
				newStepsPoolName = "bodyweight_sgl";
				break;
			}
			
			// The new pool and class are recorded only on success, so a scores page without views
			// leaves the change pending.
			boolean success = scores.setBaxterSlider(StepsGroupLookup.getStepsGroup(newStepsPoolName), userChanged);
			if(success) {
				stepsPoolName = newStepsPoolName;
				prevSelectedAgeClass = selectedAgeClass;
			}
		}
		
		// The percentage notice is refreshed whether or not the age class changed.
		scores.setPercentageInfo(staticPercentage);
	}
	
	private Bundle savedInstanceState;
	ViewPager viewPagerSkinburn;
	PatchedPagerTabStrip pagerTitleStrip;
	SkinburnPagerAdapter skinburnPagerAdapter;
	
	private void initViews(int selectedPage) {
		skinburnPagerAdapter = new SkinburnPagerAdapter(getChildFragmentManager());
		viewPagerSkinburn.setAdapter(skinburnPagerAdapter);
		
		// No saved page, or a saved scores page (2), opens on the percentage page. Only pages 0
		// and 1 are restored as saved.
		if(selectedPage < 0) {
			this.viewPagerSkinburn.setCurrentItem(1);
		} else {
			if(selectedPage > 1) {
				this.viewPagerSkinburn.setCurrentItem(1);
			} else {
				this.viewPagerSkinburn.setCurrentItem(selectedPage);
			}
		}
	}
	
	private void loadViews() {
		// Depends on rootView having been inflated in onCreateView.
		viewPagerSkinburn = (ViewPager)rootView.findViewById(R.id.viewPagerSkinburn);
		pagerTitleStrip = (PatchedPagerTabStrip)rootView.findViewById(R.id.pagerTitleStrip);
	}
	
	/**
	 * Restores every static default and sets prevSelectedAgeClass to -1 so the next changeSlider
	 * call reapplies the adult weight range. Button index 2 selects the adult class.
	 */
	public static void reset() {
		stepsPoolName = "bodyweight_child9toadult";
		prevSelectedAgeClass = -1;
		selectedAgeClass = AGECLASS_ADULT;
		PercentageFragment.activatedButtonIndex = 2;
		ScoresFragment.weight = null;
		ScoresFragment.age = null;
	}
	
	public ValueSet getEntityParameters() {
		// The entity must be a Link. Its class reference supplies every text key the pages read.
		return ((Link)getEntity()).getClassRef();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AchievementTracker.recordSuccess("skinburnopened");
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Kept for onStart, where the saved page is read once the entity has loaded.
    	this.inflater = inflater;
    	this.savedInstanceState = savedInstanceState;
    	
    	rootView = inflater.inflate(R.layout.entity_custom_skinburn, container, false);
    	loadViews();
    	
    	displayHelpOverlay(rootView, "skinburn");
    	
    	return rootView;
    }
    
	public void onPercentageChanged(BigDecimal newPercent) {
		// Called by PercentageFragment on every recomputation, and read later by the scores page
		// through changeSlider.
		staticPercentage = newPercent;
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
    	outState.putString("x", "y");
		super.onSaveInstanceState(outState);
		
		// The pager does not exist yet if saving happens before the inflated view was looked up.
		if(viewPagerSkinburn != null) {
			outState.putInt(INSTANCESTATE_SELPAGE, viewPagerSkinburn.getCurrentItem());
		}
	}
    
	@Override
	public void onStart() {
		super.onStart();
		// The adapter and pager are set up only after the entity has loaded, because
		// getEntityParameters needs it. A new adapter is built on each start.
		loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {	
			@Override
			public void onEntityLoadFinished(Element entity) {
				int selectedPage;
				// Uses the bundle stored in onCreateView. -1 stands for "no saved page" and lets
				// initViews choose the percentage page.
				if(savedInstanceState != null && savedInstanceState.containsKey(INSTANCESTATE_SELPAGE)) {
					selectedPage = savedInstanceState.getInt(INSTANCESTATE_SELPAGE);
				} else {
					selectedPage = -1;
				}
				
				initViews(selectedPage);
			}
		});
	}

	public void requestSliderChange(Integer selectedAgeClass, boolean userChanged) {
		// A null age class is ignored. A non-null one is stored even before the adapter exists and
		// is applied when the scores page next calls changeSlider.
		if(selectedAgeClass != null) {
			CustomSkinburnFragment.selectedAgeClass = selectedAgeClass;

			if(skinburnPagerAdapter != null) {
				ScoresFragment scores = (ScoresFragment)skinburnPagerAdapter.getItem(2);
				if(scores != null) {
					changeSlider(scores, userChanged);
				}
			}
		}
	}
	
	/**
	 * Empty implementation: this fragment does not react to update callbacks.
	 */
	@Override
	public void update(int answer, int requestCode, Bundle extras) {}
}
