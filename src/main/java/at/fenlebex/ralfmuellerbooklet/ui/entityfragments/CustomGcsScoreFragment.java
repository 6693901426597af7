/*
 * Shows a GCS score screen whose option blocks come from a linked entity and whose result text and
 * colour follow the computed score. Views and the optional SearchParams extra are read in
 * onCreateView, but the option blocks, the child/adult selector and its listener are built only
 * after the entity load started in onStart finishes. The selector position lives in
 * selectedButtonIndex, is saved with the instance state, and is otherwise preselected from the
 * referrer's category flags.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.options.Topic;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.ui.components.ButtonArray;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import java.math.BigDecimal;

public class CustomGcsScoreFragment extends CustomScoreBaseFragment {
	SearchParams						referrerData;
	
	// Views und sonstiges...
	private ButtonArray					buttonArrayAge;
	private TextView					textViewGcsResult;
	private TextView					textViewGcsResultText;
	private TextView					textViewGcsInfoText;
	private ViewGroup					viewGroupOptionBlocksWrapper;
	/**
	 * -1 means no choice yet; any value of 0 or more is kept when initViews runs again on a later
	 * start.
	 */
	private int							selectedButtonIndex = -1;
	
	
	private void initViews() {
		// Buttonarray Alter...
		buttonArrayAge.setValues(new ButtonArray.Item[] {
				new ButtonArray.Item("Kleinkind"),
				new ButtonArray.Item("Erwachsener")
			});
		
		this.createUiOptionBlocks(viewGroupOptionBlocksWrapper);
		
		// Vorauswahl Alter aufgrund des SearchParam-Objektes
		boolean isForChildren = false;
		// Only a catflags value equal to the CHILDREN topic id selects the child button; missing
		// referrer data or any other flag means adult.
		if (null != referrerData) {
			if (referrerData.containsKey("catflags")) {
				if (referrerData.getValue("catflags").equals(Topic.TopicId.CHILDREN.toString())) {
					isForChildren = true;
				}
			}
		}
		
		// The bundle is consulted only while no index is set, so a selection already made in this
		// fragment instance outranks it.
		if (null != savedInstanceState && selectedButtonIndex < 0) {
			if (savedInstanceState.containsKey("selectedButtonIndex")) {
				selectedButtonIndex = savedInstanceState.getInt("selectedButtonIndex");
			}
		}
		
		if (selectedButtonIndex < 0) {
			// Index 0 is the child item and 1 the adult item, matching the order given to
			// setValues above.
			selectedButtonIndex = isForChildren ? 0 : 1;
		}
		
		// The captions are updated directly here because the selection listener is attached only
		// later, in setEventHandlers.
		buttonArrayAge.activate(selectedButtonIndex);
		setOptionCaptions(buttonArrayAge.getActivatedButtonIndex());

		// Infos zum GCS-Score...
		textViewGcsInfoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Opens the entity with xmlId glos_sht in a new entity scene.
		        Bundle arguments = new Bundle();
		        arguments.putString("xmlId", "glos_sht");
		        SceneLauncher.startScene(getActivity(), "entity", arguments);
			}
		});
	}
	
	
	private void loadExtras() {
		if (this.hasExtra("rd")) {
			referrerData = (SearchParams) this.getParcelableExtra("rd");
		}
	}
	
	
	private void loadViews() {
		buttonArrayAge = (ButtonArray) rootView.findViewById(R.id.buttonArraySex);
		textViewGcsResult = (TextView) rootView.findViewById(R.id.textViewGcsResult);
		textViewGcsResultText = (TextView) rootView.findViewById(R.id.textViewGcsResultText);
		viewGroupOptionBlocksWrapper = (ViewGroup) rootView.findViewById(R.id.viewGroupOptionBlocksWrapper);
		textViewGcsInfoText = (TextView) rootView.findViewById(R.id.textViewGcsInfoText);
	}

	
	private void setEventHandlers() {
		buttonArrayAge.setOnSelectedListener(new ButtonArray.OnSelectedListener() {
			@Override
			public void onSelected(int index, String title, Object tag) {
				// Stored so that onSaveInstanceState and a repeated initViews keep the user's
				// choice.
				selectedButtonIndex = index;
				setOptionCaptions(index);
			}
		});
	}
	

	@Override
	public void calcAndDisplayScore() {
		BigDecimal score = getScore();
		
		// Text fuers Ergebnis...
		if (null == score) {
			// With no score yet, the result shows a dark grey question mark and an empty text.
			textViewGcsResult.setText("?");
			textViewGcsResultText.setText("");
			textViewGcsResult.setTextColor(Color.DKGRAY);
		}
		else {
			textViewGcsResult.setText(String.valueOf(score));
			
			// Scores below 8 pick lbl_gcs_ind, and 8 or above pick lbl_gcs_noind; for example, 7
			// gives the first text and 8 the second.
			if (score.compareTo(new BigDecimal(8)) < 0) {
				textViewGcsResultText.setText(R.string.lbl_gcs_ind);
			}
			else {
				textViewGcsResultText.setText(R.string.lbl_gcs_noind);
			}
			
			// The colour is set by setOptionsColor from the integer score together with the bounds
			// 3 and 15.
			setOptionsColor(null, textViewGcsResult, 3, 15, score.intValue());
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.init(true, false);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		// Read back in initViews while no index is set.
		instanceState.putInt("selectedButtonIndex", selectedButtonIndex);
		super.onSaveInstanceState(instanceState);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.entity_custom_score_gcs, container, false);
		
		// Extras are read here so that referrerData is ready before initViews runs after the
		// entity load.
		this.loadExtras();
		this.loadViews();
		
		return rootView;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();

		// The options, the preselection and the listeners depend on the loaded Link, so they are
		// set up in the completion handler. This load is started on each onStart.
		loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {
			@Override
			public void onEntityLoadFinished(Element e) {
				loadOptions((Link)e);
				initViews();
				setEventHandlers();
			}
		});
	}


	@Override
	public void update(int answer, int requestCode, Bundle extras) {
	}
}
