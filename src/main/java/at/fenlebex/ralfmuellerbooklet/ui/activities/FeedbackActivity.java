/*
 * Collects feedback text and an optional reporter name, then posts them with app, device and
 * install details as a URL-encoded form to a feedback endpoint. onCreate restores an unsent draft
 * and the last reporter name from preferences. The send button checks the input and starts
 * SendFeedbackTask, whose background post uses buildParams, the same builder the info menu shows
 * to the user. Drafts are stored under a page-specific key and a global key: a confirmed send
 * clears them and records sentText, while a failed send, or leaving with unsent text, saves them.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.license.StringCodec;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.lib.ui.dialog.AlertDialogs;
import com.galmerel.lib.ui.dialog.ProgressDialogs;
import com.galmerel.lib.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FeedbackActivity extends ListDetailBaseActivity {

	EditText feedbackText;
	EditText reporterText;
	CheckBox sendLogsBox;
	Button sendButton;
	/**
	 * Comes from the "pageid" entry of the "rd" extra; when it is absent it stays null, so the
	 * draft key becomes "feedback_" and "???" is sent.
	 */
	private String pageId;
	/**
	 * Text the server last answered with "ok"; it is written on the background thread in
	 * postFeedback and read by onBackPressed, so leaving after a successful send clears the draft
	 * instead of saving it again.
	 */
	private String sentText;
	public static final String REPORTER_KEY = "feedbackreporter";


    @Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	setContentView(R.layout.feedback);
	// Must run before setupSendButton, which dereferences sendButton.
	bindViews();
	setupSendButton();

	// pageId is set before loadFeedback because pageKey() reads it.
	SearchParams data = (SearchParams) this.getParcelableExtra("rd");
	if (data != null && data.containsKey("pageid")) {
	    this.pageId = data.getValue("pageid");
	}

	String text = loadFeedback();
	if (!StringUtils.isBlank(text)) {
	    this.feedbackText.setText(text);
	}

	String reporter = PrefsApplication.getString(REPORTER_KEY);
	reporterText.setText((reporter != null) ? reporter : "");

	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	// A failure while building achievement progress is only logged, so it cannot stop the screen
	// from opening.
	try {
	    // Log the current achievement state
	    final AchievementTracker.AchievementProgress progress = AchievementTracker.buildProgress();
	    Logger.logInfo("Achievements: Points: " + progress.getAchievedCount() + " Level: "
		    + progress.currentLevel);
	} catch (Throwable ex) {
	    Logger.logException(ex);
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.feedback, menu);
	AppFlavor.getInstance().hideUpgradeItems(menu);
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	boolean result = true;
	NotfallfibelApp.getInstance().trackCustomView("menu");
	switch (item.getItemId()) {
	case R.id.action_feedback_info: {
	    NotfallfibelApp.getInstance().trackMenuAction("feedback_info");

	    final String feedbackVal = feedbackText.getText().toString();
	    final String reporterVal = reporterText.getText().toString();

	    // Builds the exact list a send would post, so the dialog shows what leaves the device,
	    // including logs when the checkbox is ticked.
	    List<NameValuePair> params = buildParams(this.pageId, feedbackVal, reporterVal);
	    StringBuilder sb = new StringBuilder();
	    sb.append("Folgende Informationen werden über die Feedback-Funktion gesendet:");
	    sb.append("\n\n");
	    for (NameValuePair pair : params) {
		sb.append(pair.getName());
		sb.append(": ");
		sb.append(pair.getValue());
		sb.append("\n");
	    }
	    // Counts the characters appended before this line, so if the header and pairs total 300
	    // characters the dialog ends with "Länge: 300".
	    sb.append("Länge: " + sb.length());
	    AlertDialogs.showDialog("Datenschutz-Informationen", sb.toString(), 0, this);
	}
	    break;
	default:
	    result = super.onOptionsItemSelected(item);
	}
	return result;
    }

    @Override
    public void onStart() {
	super.onStart();
	NotfallfibelApp.getInstance().trackCustomView("Feedback");
    }

    @Override
    public void onBackPressed() {
	final String text = this.feedbackText.getText().toString();
	// Blank text, or text equal to the last successful send, means nothing is unsent, so both
	// draft keys are cleared; otherwise the text is kept as a draft.
	if (StringUtils.isBlank(text) || text.equals(this.sentText)) {
	    clearDraft();
	} else {
	    saveDraft();
	    Toast.makeText(PrefsApplication.getContext(), "Ungesendetes Feedback gespeichert.",
		    Toast.LENGTH_SHORT).show();
	}
	// The reporter name is stored on every exit, whether or not a draft is kept.
	PrefsApplication.putString(REPORTER_KEY, reporterText.getText().toString());
	finish();
    }

    /**
     * Prefers this page's draft and falls back to the global key, which saveDraft also writes, so
     * the last draft from another page appears when this page has none.
     */
    private String loadFeedback() {
	String text = PrefsApplication.getString(pageKey());
	if (text == null) {
	    text = PrefsApplication.getString("feedback");
	}
	return text;
    }

    /**
     * Length caps: pageid 200, text 1000, version 200 before the flavor suffix, device 1000; a
     * 1500-character feedback sends only its first 1000 characters.
     */
    private List<NameValuePair> buildParams(final String pageId, final String feedbackText,
	    final String reporter) {

	List<NameValuePair> params = new ArrayList<NameValuePair>(2);

	String sendPageId = (pageId != null) ? pageId : "???";
	if (sendPageId.length() > 200) {
	    sendPageId = sendPageId.substring(0, 200);
	}
	params.add(new BasicNameValuePair("pageid", sendPageId));

	String sendText = feedbackText != null ? feedbackText : "";
	if (sendText.length() > 1000) {
	    sendText = sendText.substring(0, 1000);
	}
	params.add(new BasicNameValuePair("text", sendText));

	String appVersionStr = "???";
	try {
	    PackageInfo info = null;
	    // A missing package leaves info null, so the version stays "???".
	    try {
		info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException ex) {
	    }
	    if (info != null && info.versionName != null) {
		// For example, versionName "2.1" and versionCode 42 give "2.1 (42)".
		appVersionStr = info.versionName + " (" + info.versionCode + ")";
	    }
	    // shorten
	    if (appVersionStr.length() > 200) {
		appVersionStr = appVersionStr.substring(0, 200);
	    }
	    // The flavor name is appended after the 200-character cap, so truncation never cuts it
	    // off.
	    appVersionStr += " " + AppFlavor.getInstance().getCurrentFlavor().name();
	} catch (Exception ex) {
	    Logger.logException(ex);
	}
	params.add(new BasicNameValuePair("appver", appVersionStr));

	String deviceStr = "???";
	try {
	    deviceStr = "OS: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL
		    + ") / ";
	    deviceStr += "API Level: " + Build.VERSION.SDK_INT + " / ";
	    deviceStr += "Device: " + Build.DEVICE + " / ";
	    deviceStr += "Model: " + Build.MODEL + " / ";
	    deviceStr += "Product: " + Build.PRODUCT;
	} catch (Exception ex) {
	    Logger.logException(ex);
	}
	if (deviceStr.length() > 1000) {
	    deviceStr = deviceStr.substring(0, 1000);
	}
	params.add(new BasicNameValuePair("device", deviceStr));

	// The reporter is trimmed, and the key is left out entirely when nothing remains.
	if (reporter != null) {
	    String sendReporter = reporter.trim();
	    if (sendReporter.length() > 0) {
		params.add(new BasicNameValuePair("reporter", sendReporter));
	    }
	}

	String uid = NotfallfibelApp.getInstance().getInstallId();
	params.add(new BasicNameValuePair("uid", uid));

	// The null check covers a layout without the checkbox; logs are attached only when it is
	// present and ticked.
	if (this.sendLogsBox != null && this.sendLogsBox.isChecked()) {
	    params.add(new BasicNameValuePair("logs", Logger.describeLogListener()));
	}

	return params;
    }

    /**
     * With a null pageId this returns "feedback_", a key distinct from the global "feedback".
     */
    private String pageKey() {
	return "feedback_" + (pageId != null ? pageId : "");
    }

    private void saveDraft() {
	String text = this.feedbackText.getText().toString();
	PrefsApplication.putString(pageKey(), text);

	// will be loaded globally
	PrefsApplication.putString("feedback", text);
    }

    /**
     * Clears both keys, matching the two keys saveDraft writes.
     */
    private void clearDraft() {
	PrefsApplication.putString(pageKey(), null);
	PrefsApplication.putString("feedback", null);
    }

    /**
     * Values are captured on the UI thread when the task is built. The progress dialog opens
     * first, the post runs off the UI thread, and the result is handled back on the UI thread.
     */
    private class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {

	String feedbackText;
	String reporterText;
	String pageId;
	ProgressDialog progressDialog;

	public SendFeedbackTask(String pageId, String feedbackText, String reporterText) {
	    this.pageId = pageId;
	    this.feedbackText = feedbackText;
	    this.reporterText = reporterText;
	}

	@Override
	protected void onPreExecute() {
	    progressDialog = ProgressDialogs.showProgressDialog("Sende Feedback...",
		    "Feedback wird gesendet. Bitte warten.", null, false, 0, FeedbackActivity.this);
	}

	@Override
	protected Boolean doInBackground(Void... vals) {
	    return postFeedback(pageId, feedbackText, reporterText);
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    showResult(result);
	}

	/**
	 * Dismisses the progress dialog first. Success clears the draft and shows a dialog that closes
	 * the screen; failure saves the draft and leaves the form open for a retry.
	 */
	private void showResult(Boolean result) {
	    if (progressDialog != null) {
		progressDialog.dismiss();
	    }
	    if (result) {
		showDialog("Vielen Dank, Ihr Feedback wurde gesendet.", true);
		clearDraft();
	    } else {
		saveDraft();
		showDialog(
			"Ihr Feedback konnte nicht gesendet werden und wurde vorerst auf ihrem Gerät gespeichert. Versuchen Sie es später erneut. (Besteht eine Internetverbindung?)",
			false);
	    }
	}

	/**
	 * Only when finish is true does dismissing the dialog store the reporter name and close the
	 * activity, as onBackPressed does.
	 */
	private void showDialog(String msg, boolean finish) {
	    AlertDialog dialog;
	    dialog = AlertDialogs.showDialog("Feedback", msg, 0, FeedbackActivity.this);
	    if (dialog != null && finish) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog) {
			PrefsApplication.putString(REPORTER_KEY,
				FeedbackActivity.this.reporterText.getText().toString());
			FeedbackActivity.this.finish();
		    }
		});
	    }
	}

	/**
	 * Runs on the background thread. It returns true only when the response body is exactly "ok",
	 * and logs every exception and returns false for it.
	 */
	private boolean postFeedback(String pageId, String feedbackText, String reporterText) {
	    Logger.logInfo("Posting Feedback... (pageid=" + (pageId != null ? pageId : "null")
		    + ")");
	    List<NameValuePair> params = buildParams(pageId, feedbackText, reporterText);

	    HttpClient httpClient = new DefaultHttpClient();
	    HttpResponse response = null;
	    try {
		byte[] decoded = StringCodec
			.decode("aHR0cDovL25vdGZhbGxmaWJlbC5taWNrYml0c29mdHdhcmUuY29tL2ZlZWRiYWNrL2luc2VydC5waHA=");
		// the setting points the feedback at a server of one's own
		String server = PrefsApplication.getString("pref_server_url");
		// A non-blank "pref_server_url" gets "/feedback" appended; otherwise the built-in address
		// from StringCodec is used.
		String url = !StringUtils.isBlank(server) ? server + "/feedback" : new String(decoded);
		HttpPost httpPost = new HttpPost(url);
		// The form is encoded as UTF-8 and the header declares that charset, so non-ASCII text
		// reaches the server intact.
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
		httpPost.setEntity(entity);
		response = httpClient.execute(httpPost);
	    } catch (ClientProtocolException ex) {
		Logger.logException(ex);
		return false;
	    } catch (IOException ex) {
		Logger.logException(ex);
		return false;
	    } catch (Throwable ex) {
		Logger.logException(ex);
		return false;
	    }

	    if (response == null) {
		Logger.logErrorAndThrow("HttpResponse was null.");
		return false;
	    }

	    HttpEntity resEntity = response.getEntity();

	    if (resEntity == null) {
		Logger.logErrorAndThrow("HttpEntity was null.");
		return false;
	    }

	    try {
		String entityStr = EntityUtils.toString(resEntity);
		if (entityStr == null) {
		    Logger.logErrorAndThrow("Response text was null.");
		    return false;
		}

		// Any other body, including an empty one, counts as failure.
		if (entityStr.equals("ok")) {
		    // Recording the sent text here lets onBackPressed tell a sent draft from unsent edits.
		    FeedbackActivity.this.sentText = feedbackText;
		    return true;
		} else {
		    Logger.logErrorAndThrow("Response text was: " + entityStr);
		    return false;
		}
	    } catch (ParseException ex) {
		Logger.logException(ex);
		return false;
	    } catch (IOException ex) {
		Logger.logException(ex);
		return false;
	    } catch (Throwable ex) {
		Logger.logException(ex);
		return false;
	    }
	}
    }

    /**
     * Validation order: blank feedback shows an error, an empty reporter name asks whether to add
     * one, and otherwise the feedback is sent.
     */
    private void setupSendButton() {
	this.sendButton.setOnClickListener(new View.OnClickListener() {

	    // These hold the values from the latest click; sendFeedback reads them later, including
	    // from the reporter dialog's No button.
	    String feedbackText;
	    String reporterText;

	    @Override
	    public void onClick(View v) {
		feedbackText = FeedbackActivity.this.feedbackText.getText().toString();
		reporterText = FeedbackActivity.this.reporterText.getText().toString();
		if (reporterText != null) {
		    reporterText = reporterText.trim();
		}

		if (StringUtils.isBlank(feedbackText)) {
		    AlertDialogs.showDialog(getString(R.string.dlg_feedback_title),
			    getString(R.string.dlg_feedback_missing), 0, FeedbackActivity.this);
		} else if (reporterText.length() == 0) {
		    askForReporter();
		} else {
		    sendFeedback();
		}
	    }

	    // Sending waits for the user's answer, which dialogClickListener handles.
	    private void askForReporter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
		builder.setMessage(getString(R.string.lbl_reporter_missing)).setPositiveButton(
			getString(R.string.lbl_reporter_missing_yes), dialogClickListener).setNegativeButton(
			getString(R.string.lbl_reporter_missing_no), dialogClickListener).show();
	    }

	    private void sendFeedback() {
		new SendFeedbackTask(pageId, feedbackText, reporterText).execute();
	    }

	    // Yes moves focus to the reporter field so a name can be entered before pressing send
	    // again; No sends the feedback without a reporter.
	    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    switch (which) {
		    case DialogInterface.BUTTON_POSITIVE:
			// Yes button clicked
			FeedbackActivity.this.reporterText.requestFocus();
			break;

		    case DialogInterface.BUTTON_NEGATIVE:
			// No button clicked
			sendFeedback();
			break;

		    }
		}
	    };
	});
    }

    /**
     * The views come from R.layout.feedback, so setContentView must already have run.
     */
    private void bindViews() {
	this.feedbackText = (EditText) findViewById(R.id.editTextFeedback);
	this.reporterText = (EditText) findViewById(R.id.editTextReporter);
	this.sendButton = (Button) findViewById(R.id.buttonSendFeedback);
	this.sendLogsBox = (CheckBox) findViewById(R.id.checkBoxSendLogs);
    }

}
