/*
 * Screen that computes and shows an Apgar score for a newborn from options defined by the loaded
 * entry. onCreateView inflates the layout and caches its views, so the cached views exist before
 * onStart starts the entity load. Once the entry arrives, it is cast to Link; its options are
 * loaded and turned into option blocks, and the heading and info text come from its class
 * reference values. calcAndDisplayScore turns the current sum into a number, a category text and a
 * color on a 0 to 10 scale.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import java.math.BigDecimal;

public class CustomApgarScoreFragment extends CustomScoreBaseFragment {
	
	private TextView textViewApgarResult;
	private TextView textViewApgarResultText;
	private TextView textViewApgarInfoHeading;
	private TextView textViewApgarInfo;
	private ViewGroup viewGroupOptionBlocksWrapper;
	
	private void loadViews()
	{
		textViewApgarResult = (TextView) rootView.findViewById(R.id.textViewApgarResult);
		textViewApgarResultText = (TextView) rootView.findViewById(R.id.textViewApgarResultText);
		this.viewGroupOptionBlocksWrapper = (ViewGroup) rootView.findViewById(R.id.viewGroupOptionBlocksWrapper);
		
		this.textViewApgarInfoHeading = (TextView) rootView.findViewById(R.id.textViewApgarInfoHeading);		
		this.textViewApgarInfo = (TextView) rootView.findViewById(R.id.textViewApgarInfo);
	}

	/**
	 * Builds the option blocks into the wrapper and fills the info heading and text from the
	 * "heading" and "info" values of the link's class reference.
	 */
	private void initViews(Link apgarLink)
	{
		createUiOptionBlocks(viewGroupOptionBlocksWrapper);
		
		setOptionCaptions(0);
		
		String heading = apgarLink.getClassRef().values.getAsString("heading");		
		this.textViewApgarInfoHeading.setText(heading);
		
		String info = apgarLink.getClassRef().values.getAsString("info");		
		this.textViewApgarInfo.setText(info);
	}

	@Override
	public void calcAndDisplayScore() {
		
		BigDecimal sum = getScore();
		
		// A null score shows "?" in dark grey with an empty category text.
		if (sum == null)
		{
			textViewApgarResult.setText("?");
			textViewApgarResultText.setText("");
			textViewApgarResult.setTextColor(Color.DKGRAY);
		}
		else
		{
			textViewApgarResult.setText(String.valueOf(sum));

			// Bands are checked from the top down: 8 or more, 5 to 7, 3 to 4, and below 3.
			// Example: a sum of 6 fails the first check, passes the second, and shows "Leichte
			// NG-Depression".
			if (sum.compareTo(new BigDecimal(8)) >= 0) { // between 8 and 10
				textViewApgarResultText.setText("Lebensfrisches Neugeborenes");
			} else if (sum.compareTo(new BigDecimal(5)) >= 0) { // between 5 and 7
				textViewApgarResultText.setText("Leichte NG-Depression");
			}
			else if (sum.compareTo(new BigDecimal(3)) >= 0) { // between 3 and 4
				textViewApgarResultText.setText("Mäßige NG-Depression");
			} else {
				textViewApgarResultText.setText("Schwere NG-Depression");
			}
	
			// Colors the result on a 0 to 10 scale using intValue, which drops any fractional part
			// of the sum.
			setOptionsColor(null, textViewApgarResult, 0,
					10, sum.intValue());
		}
	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init(true, true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.inflater = inflater;
		
		this.rootView = inflater.inflate(R.layout.entity_custom_score_apgar, container, false);
		
		loadViews();
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreateView, so rootView and the cached views already exist for the loading
		// overlay and initViews. The entry must be a Link, or the cast fails.
		loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {
			@Override
			public void onEntityLoadFinished(Element result) {
				Link apgarLink = (Link) result;
				
				loadOptions(apgarLink);
				initViews(apgarLink);
			}
		});
	}

	@Override
	public void update(int answer, int requestCode, Bundle extras) {
	}

}
