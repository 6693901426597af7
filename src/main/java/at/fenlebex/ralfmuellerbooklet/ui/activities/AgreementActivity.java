/*
 * Shows the usage agreement with a checkbox until the agreed4 preference is true, then an agreed
 * text instead. Checking or unchecking writes the flag at once, and onPause writes true again
 * while the box is checked. The checkbox and text are switched only in onCreate, so after a fresh
 * check the box stays visible until the screen is created again.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.PrefsApplication;

public class AgreementActivity extends ListDetailBaseActivity implements CompoundButton.OnCheckedChangeListener{

	CheckBox agreeCheckBox;
	TextView agreedText;

	private void updateAgreement() {
		if (PrefsApplication.getBooleanFlag("agreed4")) {
			agreeCheckBox.setVisibility(View.GONE);
			agreedText.setVisibility(View.VISIBLE);
		} else {
			agreeCheckBox.setVisibility(View.VISIBLE);
			agreedText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);
		setTitle(R.string.agreement_title);
		agreeCheckBox = (CheckBox) findViewById(R.id.checkBoxAgree);
		agreedText = (TextView) findViewById(R.id.textViewAgreed);
		updateAgreement();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		agreeCheckBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking writes false, which withdraws an agreement given earlier on this screen.
		PrefsApplication.putBoolean("agreed4", isChecked);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Store the agreement again when leaving with the box checked
		if (agreeCheckBox.isChecked()) {
			PrefsApplication.putBoolean("agreed4", true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		NotfallfibelApp.getInstance().trackCustomView("Agreement");
	}
}
