/*
 * Shows phone numbers from a Link's ValueSet, putting entries for the current country first, and
 * in the pro flavor follows the device location to reorder the list and to show coordinates and an
 * address. onStart takes a country from a stored preference or from CountryCodes, feeds it through
 * onLocationChanged, then loads the entity and builds the list. onLocationChanged merges each
 * LocationInfo, reloads the list when the country changes, refreshes the location text and share
 * button, and starts reverse geocoding through getAddress. The LocationClient is created in
 * onCreate once permission is held, or later in update when the permission result arrives; it
 * receives updates between onResume and onPause. onStop saves the last country for the next start.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.entry.ValueSet;
import at.fenlebex.ralfmuellerbooklet.location.CountryCodes;
import at.fenlebex.ralfmuellerbooklet.location.GeocodeTask;
import at.fenlebex.ralfmuellerbooklet.location.LocationCallback;
import at.fenlebex.ralfmuellerbooklet.location.LocationClient;
import at.fenlebex.ralfmuellerbooklet.location.LocationInfo;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomPhoneNumbersFragment extends BaseDisplayEntityFragment implements
		LocationCallback {
	/**
	 * Preference key under which onStop stores currentCountry and from which onStart reads it
	 * back.
	 */
	private static final String PREF_LAST_KNOWN_COUNTRY = "ctry";
	/**
	 * Passed to requestPermissions; update compares the incoming requestCode against it to spot
	 * the permission result.
	 */
	private static final int REQUEST_CODE_LOCATION_PERMISSION = 15;
	
	ListView phoneList;
	List<PhonebookEntry> phonebookEntries;
	LocationInfo locationInfo; // store last location info to apply new values on top 
	/**
	 * Country code used both to order the list in loadData and to decide when to dial
	 * callNumberFromAbroad; null until a country is known.
	 */
	String currentCountry = null;
	String currentAddress = null;
	String currentLatLong = null;
	ImageButton shareButton;

	TextView textViewLocation;
	private LocationClient locationClient;
	private boolean connectedToTheInternet;
	/**
	 * Location sent with the last geocode request; getAddress only geocodes again after the device
	 * has moved more than 7 metres from it.
	 */
	private Location prevLocationForAddress;
	/**
	 * Milliseconds of the last geocode request, 0 meaning none yet; once non-zero it also lets
	 * getAddress skip the Geocoder.isPresent test.
	 */
	long lastAddressCheckTimestamp = 0;
	/**
	 * True once loadData has run for currentCountry during this start; onStart resets it so the
	 * first location info reorders the list even when the country is unchanged.
	 */
	private boolean countrySortOrderUpdated = false;

	/**
	 * Both the general location feature and GPS must be present.
	 */
	private boolean hasLocationFeature() {
		return getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION)
				&& getActivity().getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_LOCATION_GPS);
	}

	/**
	 * The adapter works on an array copied from phonebookEntries, so this must run again after
	 * every change to that list.
	 */
	private void initAdapter() {
		PhonebookAdapter adapter = new PhonebookAdapter(getActivity(),
				phonebookEntries.toArray(new PhonebookEntry[] {}));
		phoneList.setAdapter(adapter);
	}

	private void initLocation() {
		locationClient = new LocationClient(getActivity(), this); 
		locationClient.connectIfNeeded();
	}

	private void initViews() {
		initAdapter();

	}

	/**
	 * When the current country is one of these, entries with country "eu" are placed among the
	 * local entries.
	 */
	private static final String[] EURONUMBER = { "de", "at", "ch", "fr", "it" };

	private boolean isEuronumberCountry(String countryCode) {
		return CollectionUtils.contains(EURONUMBER, countryCode);
	}

	/**
	 * Rebuilds phonebookEntries in order: "eu" entries (for a listed country) and entries matching
	 * countryCode in source order, then all others, then one contacts row. Example: countryCode
	 * "at" and entries [de, eu, at] give [eu, at, de, contacts]. With countryCode "fr" they give
	 * [eu, de, at, contacts].
	 */
	private void loadData(Link link, String countryCode) {
		// The list object is kept and cleared rather than replaced, so the click handler, which
		// reads this field, sees the new order.
		if (phonebookEntries == null) {
			phonebookEntries = new ArrayList<PhonebookEntry>();
		} else {
			phonebookEntries.clear();
		}

		ValueSet valueSet = link.getClassRef();

		ArrayList<PhonebookEntry> otherEntries = new ArrayList<PhonebookEntry>();

		for (int i = 0, len = valueSet.extraValues.size(); i < len; i++) {
			ContentValues cv = valueSet.extraValues.get(i);
			String title = cv.getAsString("title");
			String country = cv.getAsString("country");

			String displayNumber = cv.getAsString("displayNumber");
			String callNumber = cv.getAsString("callNumber");
			String callNumberFromAbroad = cv.getAsString("callNumberFromAbroad");

			PhonebookEntry entry = new PhonebookEntry(PhonebookEntry.TYPE_NUMBER);
			entry.title = title;
			entry.country = country;
			entry.displayNumber = displayNumber;
			entry.callNumber = callNumber;
			entry.callNumberFromAbroad = callNumberFromAbroad;
			if("eu".equals(country) && isEuronumberCountry(countryCode)){
				phonebookEntries.add(entry);
			} else if (country != null && country.equals(countryCode)) {
				phonebookEntries.add(entry);
			} else {
				otherEntries.add(entry);
			}
		}
		phonebookEntries.addAll(otherEntries);
		// The final row is always present; its type decides whether tapping it opens contacts or
		// calls AppFlavor.initialize, and which layout it uses.
		phonebookEntries.add(new PhonebookEntry(AppFlavor.getInstance()
				.getCurrentFlavor().isPro() ? PhonebookEntry.TYPE_OPEN_CONTACTS
						: PhonebookEntry.TYPE_OPEN_CONTACTS_DISABLED, NotfallfibelApp
						.getContext().getString(R.string.lbl_open_contacts)));
		// Needed because the adapter's array is a snapshot of the list built above.
		initAdapter();
	}

	private void loadTextViewLocation() {
		// The check on textViewLocation makes sure the listener is attached only once per view.
		if (rootView != null && textViewLocation != rootView.findViewById(R.id.location)) {
			// The listener is attached only when pro shows the location on a map; otherwise it
			// calls AppFlavor.initialize.
			textViewLocation = (TextView) rootView.findViewById(R.id.location);
			textViewLocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (AppFlavor.getInstance().getCurrentFlavor().isPro()) {
						Location lastLocation = locationClient == null ? null
								: locationClient.getLastLocation();
						if (lastLocation != null) {
							startMapsApp(lastLocation,
									getString(R.string.your_location));
						}
					} else {
						AppFlavor.getInstance().initialize(getContext());
					}
				}
			});
		}
	}

	private void loadViews() {
		phoneList = (ListView) rootView.findViewById(R.id.phoneList);
		shareButton = (ImageButton) rootView.findViewById(R.id.share_location);
		loadTextViewLocation();
	}

	/**
	 * Returns true when the permission is already granted or the device is older than Marshmallow.
	 * Returns false after starting a request; the answer comes back later through update.
	 */
	private boolean requestLocationPermission() {
		// In Marshmallow, request permission programmatically
		boolean res = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(getContext(),
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Show an explanation to the user
				Toast.makeText(getContext(), R.string.permission_location_rationale, Toast.LENGTH_LONG).show();
			}
			ActivityCompat.requestPermissions(getActivity(),
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
			        REQUEST_CODE_LOCATION_PERMISSION);
			res = false;
		}
		return res;
	}

	private void setEventHandlers() {
		phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes phonebookEntries directly, which matches the adapter
				// because initAdapter built its array from this list in the same order.
				final PhonebookEntry entry = phonebookEntries.get(position);

				if (entry.type == PhonebookEntry.TYPE_NUMBER) {
					String phoneNumberUri = "tel:" + entry.callNumber;

					NotfallfibelApp.getInstance().trackAction("calledNumber",
							entry.callNumber);

					// The abroad number is dialed only when the current country is known, differs
					// from the entry's country and the abroad number is not blank. Example:
					// currentCountry "de" and an "at" entry with an abroad number dial that
					// number; an unknown country keeps callNumber.
					if (currentCountry != null
							&& !currentCountry.equals(entry.country)
							&& !StringUtils.isBlank(entry.callNumberFromAbroad)) {
						phoneNumberUri = "tel:" + entry.callNumberFromAbroad;
					}
					// ACTION_DIAL only fills in the dialer and does not place the call.
					Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);

					phoneCallIntent.setData(Uri.parse(phoneNumberUri));
					Logger.logInfo("ACTION_DIAL " + phoneNumberUri);
					try {
						startActivity(phoneCallIntent);
					} catch (android.content.ActivityNotFoundException e) {
						Toast toast = Toast.makeText(getActivity(),
								R.string.toast_dialer_app_not_found,
								Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					// Open Contacts app
					if (AppFlavor.getInstance().getCurrentFlavor().isPro()) {
						// Falls back from the contacts URI to an empty dialer, and to a toast when
						// neither can be started.
						try {
							final Intent viewContacts = new Intent();
							viewContacts.setAction(Intent.ACTION_VIEW);
							viewContacts.setData(Uri
									.parse("content://contacts/people/"));
							startActivity(viewContacts);
						} catch (Exception e) {
							try {
								final Intent viewContacts = new Intent(
										Intent.ACTION_DIAL);
								startActivity(viewContacts);
							} catch (Exception dialerException) {
								Toast toast = Toast
										.makeText(
												getActivity(),
												R.string.toast_contacts_app_not_found,
												Toast.LENGTH_LONG);
								toast.show();
							}
						}
					} else {
						AppFlavor.getInstance().initialize(getContext());
					}
				}
			}
		});

	}

	/**
	 * Builds a geo URI with a labelled query at zoom 16. Example: lat 48.2 and lng 16.37 give
	 * "geo:48.2,16.37?q=" plus the encoded "48.2,16.37(label)" and "&z=16".
	 */
	private void startMapsApp(Location location, String label) {
		final double lat = location.getLatitude();
		final double lng = location.getLongitude();

		// Create a Uri from an intent string. Use the result to create an
		// Intent
		final String uriStr = "geo:" + lat + "," + lng;
		Uri gmmIntentUri = Uri.parse(uriStr
				+ "?q="
				+ Uri.encode(lat + "," + lng + "(" + label + ")") + "&z=16");

		// Create an Intent from gmmIntentUri. Set the action to
		// ACTION_VIEW
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

		// Try to start the activity
		AchievementTracker.recordSuccess("locopenedmaps");
		startActivity(mapIntent);
	}

	@SuppressLint("NewApi")
	public void getAddress() {
		Location lastLocation;
		if (locationClient != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					|| Geocoder.isPresent()
					|| lastAddressCheckTimestamp != 0) {
				// The old connectivity state is kept so that a change from offline to online
				// forces a new lookup.
				final boolean prevConnectedToTheInternet = this.connectedToTheInternet;
				ConnectivityManager cm = (ConnectivityManager) getActivity()
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				this.connectedToTheInternet = activeNetwork != null
						&& activeNetwork.isConnectedOrConnecting();

				boolean forceCheck = !prevConnectedToTheInternet
						&& this.connectedToTheInternet;

				lastLocation = locationClient.getLastLocation();
				boolean intervalPassed = lastAddressCheckTimestamp + 7000 < System
						.currentTimeMillis();
				if (forceCheck
						|| (intervalPassed && CountryCodes
								.isPlayServicesAvailable(getActivity()) && (prevLocationForAddress == null || prevLocationForAddress
								.distanceTo(lastLocation) > 7))) {
					// The timestamp and location are stored when the task starts, so calls during
					// the next 7 seconds do not queue more requests.
					lastAddressCheckTimestamp = System.currentTimeMillis();
					AppUtils.executeTask(new GeocodeTask(getActivity(), this),
							lastLocation);
					prevLocationForAddress = lastLocation;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decide what to do based on the original request code
		switch (requestCode) {
		case CountryCodes.RESOLUTION_REQUEST_CODE:
			switch (resultCode) {
			case Activity.RESULT_OK:
				Logger.logInfo("CONNECTION_FAILURE_RESOLUTION_REQUEST: RESULT_OK");
				super.onActivityResult(requestCode, resultCode, data);
				return;
			default: {
				Logger.logWarning("CONNECTION_FAILURE_RESOLUTION_REQUEST: !RESULT_OK");
				break;
			}
			}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The LocationClient only exists in the pro flavor with location hardware and granted
		// permission; every later use checks it for null.
		if (AppFlavor.getInstance().getCurrentFlavor().isPro() && hasLocationFeature() && requestLocationPermission()) {
			initLocation();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		rootView = inflater.inflate(R.layout.entity_custom_phonenumbers,
				container, false);

		loadViews();
		
		// Non-pro users see the banner text instead of a location, and pro users without hardware
		// see a missing-feature message.
		if(!AppFlavor.getInstance().getCurrentFlavor().isPro()){
			textViewLocation.setText(AppFlavor.getInstance().getBannerResId());
		} else if(!hasLocationFeature()){
			textViewLocation.setText(R.string.location_feature_missing);
		}

		ImageView locationProOnly = (ImageView) rootView
				.findViewById(R.id.locationProOnlyImage);
		locationProOnly.setImageResource(AppFlavor.getInstance()
				.getFeatureLimit(false));
		locationProOnly
				.setVisibility(AppFlavor.getInstance().getCurrentFlavor()
						.isPro() ? View.GONE : View.VISIBLE);
		// Sharing needs a fix from the client; without one the click does nothing.
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Location lastLocation = locationClient == null ? null
						: locationClient.getLastLocation();
				if (lastLocation != null) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// formatLocation's text holds a "((address))" placeholder. It is replaced by
					// the known address, or removed together with the two newlines before it.
					String msg = currentAddress == null ? CountryCodes
							.formatLocation(getActivity(), lastLocation, true)
							.replace("\n\n((address))", "") : CountryCodes
							.formatLocation(getActivity(), lastLocation, true)
							.replace("((address))", currentAddress);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity()
							.getString(R.string.latitude_longitude_message_subject));
					shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					AchievementTracker.recordSuccess("locshared");
					startActivity(Intent.createChooser(shareIntent, getActivity()
							.getString(R.string.latitude_longitude_share_title)));
				}
			}
		});
		// Kept hidden until onLocationChanged has text to show.
		shareButton.setVisibility(View.GONE);
		if(AppFlavor.getInstance().getCurrentFlavor().isPro()){
			displayHelpOverlay(rootView, "phonenumbers");
		}
		

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(locationClient != null){
			locationClient.disconnect();
		}
	}

	@Override
	public void onLocationChanged(LocationInfo newLocationInfo) {
		if(AppFlavor.getInstance().getCurrentFlavor().isPro()){
			try {
				if(locationInfo == null){
					locationInfo = newLocationInfo;
					// A null first update leaves locationInfo null, so the next update is again
					// stored rather than merged.
					if(locationInfo == null){
						return;
					}
				} else {
					locationInfo.merge(newLocationInfo);
				}
				// The list is reloaded when the country changes or has not yet been applied in
				// this start. The flag becomes true only if the entity is already a Link, so an
				// early call leaves it false and a later update retries.
				if (locationInfo.countryCode != null && (!locationInfo.countryCode
						.equals(currentCountry) || !countrySortOrderUpdated)) {
					currentCountry = locationInfo.countryCode;
					countrySortOrderUpdated = false;
	
					if (getEntity() instanceof Link) {
						countrySortOrderUpdated = true;
						loadData((Link) getEntity(), currentCountry);
					}
				}
				if (locationInfo.address != null) {
					currentAddress = locationInfo.address;
				}
				if (locationInfo.coordinates != null) {
					currentLatLong = locationInfo.coordinates;
				}
				if(textViewLocation != null){
					String locationUpdateString = null;
					// With both values the text shows coordinates above the address, with only an
					// address it shows a label before it, with only coordinates just those, and
					// with neither the searching state.
					if (currentLatLong != null && currentAddress != null) {
						locationUpdateString = currentLatLong + "\n" + currentAddress;
					} else if (currentLatLong == null && currentAddress != null) {
						locationUpdateString = getString(R.string.your_location) + ":\n" + currentAddress;
					} else if (currentLatLong != null && currentAddress == null) {
						locationUpdateString = currentLatLong;
					}
					if (locationUpdateString == null) {
						// location unknown:
						textViewLocation.setText(getString(hasLocationFeature() ? R.string.lbl_location_searching : R.string.location_feature_missing));
						shareButton.setVisibility(View.GONE);
						textViewLocation
								.setBackgroundColor(getResources().getColor(
										R.color.bg_location_searching));
						textViewLocation
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_device_access_location_searching,
										0, 0, 0);
					} else {
						textViewLocation.setText(Html.fromHtml(locationUpdateString));
						shareButton.setVisibility(View.VISIBLE);
						textViewLocation.setBackgroundColor(getResources()
								.getColor(R.color.bg_location_found));
						textViewLocation
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_device_access_location_found,
										0, 0, 0);
					}
				}
	
				// Reverse geocoding needs coordinates, so a country-only update does not start it.
				if(locationInfo.coordinates != null){
					getAddress();
				}
			} catch(IllegalStateException e){
				Logger.logException(e);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (locationClient != null) {
			// Updates stop while the fragment is not in the foreground and resume in onResume.
			locationClient.stopUpdates();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (locationClient != null) {
			locationClient.startUpdates();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Forces the next location info to reorder the list even if the country is unchanged.
		this.countrySortOrderUpdated = false;
		try{
            String lastKnownCountry;
            // The stored country is preferred; only without it is CountryCodes asked, with no
            // location.
            if(NotfallfibelApp.containsKey(PREF_LAST_KNOWN_COUNTRY)){
				lastKnownCountry = NotfallfibelApp.getString(PREF_LAST_KNOWN_COUNTRY);
			} else {
				lastKnownCountry = CountryCodes.getCountryCode(null, getActivity());
			}
			if(lastKnownCountry != null){
				onLocationChanged(new LocationInfo(null, null, null, lastKnownCountry));
			}
		} catch(Exception e){
		}

		// The list is built once the entity is available, using the country set above, or null if
		// none is known.
		loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {

			@Override
			public void onEntityLoadFinished(Element entity) {
				loadData((Link) entity, currentCountry);

				initViews();
				setEventHandlers();
			}
		});

	}

	@Override
	public void onStop() {
		// Only a known country is stored, so an earlier value is never overwritten with nothing.
		if(currentCountry != null){
			NotfallfibelApp.putString(PREF_LAST_KNOWN_COUNTRY, currentCountry);
		}
		super.onStop();
	}

	@Override
	public void update(int resultCode, int requestCode, Bundle resultData) {
		if(requestCode == REQUEST_CODE_LOCATION_PERMISSION){
			// permission granted
			if(resultCode == ListDetailBaseActivity.Updatable.RESULT_PERMISSIONS_GRANTED){
				initLocation();
			} else {
				// The view may not have been looked up yet if the result arrives before
				// loadTextViewLocation ran.
				if(textViewLocation == null && rootView != null) {
					textViewLocation = (TextView) rootView.findViewById(R.id.location);
				}
				if(textViewLocation != null){
					textViewLocation.setText(getString(R.string.lbl_location_no_permission));
					// Replaces any map listener so a tap opens the system app settings, where the
					// permission can be granted.
					textViewLocation.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(intent);
						}
					});
				}
			}
		}
	}

	/**
	 * One list row. type picks the row layout and the click behaviour, and only TYPE_NUMBER rows
	 * use the number and country fields.
	 */
	public static class PhonebookEntry {

		public static final int TYPE_NUMBER = 0;
		public static final int TYPE_OPEN_CONTACTS = 1;
		public static final int TYPE_OPEN_CONTACTS_DISABLED = 2;
		public int type;
		public String title;
		public String callNumber;
		public String callNumberFromAbroad;
		public String country;
		public String displayNumber;

		public PhonebookEntry(int type) {
			this.type = type;
		}

		public PhonebookEntry(int type, String title) {
			this.type = type;
			this.title = title;
		}

	}

	/**
	 * Inner class because getItemViewType reads the fragment's phonebookEntries, while getView
	 * reads the data array; both come from the same list and so stay in the same order.
	 */
	public class PhonebookAdapter extends ArrayAdapter<PhonebookEntry> {
		Context context;
		int layoutResourceId;
		PhonebookEntry data[] = null;

		public PhonebookAdapter(Context context,
				PhonebookEntry[] objects) {
			super(context, R.layout.entity_custom_phonenumbers_listitem,
					objects);
			this.context = context;
			this.data = objects;

		}

		/**
		 * Maps a country to a flag drawable; 0 (for example for "fr") means no drawable is set.
		 */
		private int getCountryFlagImageResId(String countryCode) {
			return "at".equals(countryCode) ? R.drawable.call_at : "de"
					.equals(countryCode) ? R.drawable.call_de : "ch"
					.equals(countryCode) ? R.drawable.call_ch : "eu"
					.equals(countryCode) ? R.drawable.call_eu : 0;
		}

		@Override
		public int getItemViewType(int position) {
			return phonebookEntries.get(position).type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;

			// A new row is inflated with the layout for its type. Recycled rows only come from the
			// same type, because getViewTypeCount covers the types 0 to 2.
			if (row == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();

				holder = new ViewHolder();
				if (getItemViewType(position) == PhonebookEntry.TYPE_NUMBER) {
					row = inflater.inflate(
							R.layout.entity_custom_phonenumbers_listitem,
							parent,
							false);
					holder.textViewTitle = (TextView) row
							.findViewById(R.id.textViewTitle);
					holder.textViewDetails = (TextView) row
							.findViewById(R.id.textViewDetails);
				} else if (getItemViewType(position) == PhonebookEntry.TYPE_OPEN_CONTACTS) {
					row = inflater
							.inflate(
									R.layout.entity_custom_phonenumbers_listitem_opencontacts,
									parent, false);

					holder.textViewTitle = (TextView) row
							.findViewById(R.id.textViewTitle);
				} else if (getItemViewType(position) == PhonebookEntry.TYPE_OPEN_CONTACTS_DISABLED) {
					row = inflater
							.inflate(AppFlavor.getInstance().getListItemLayoutResId(), parent, false);

					holder.textViewTitle = (TextView) row
							.findViewById(R.id.textViewTitle);
				}

				// The holder saves the findViewById lookups when this row is recycled.
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			PhonebookEntry entry = data[position];
			holder.textViewTitle.setText(entry.title);

			// Only number rows have a textViewDetails; the other layouts leave that field null.
			if (getItemViewType(position) == PhonebookEntry.TYPE_NUMBER) {
				int flagImageResId = getCountryFlagImageResId(entry.country); 
				holder.textViewDetails.setCompoundDrawablesWithIntrinsicBounds(flagImageResId, 0, 0, 0);
				holder.textViewDetails.setText("Tel.: " + entry.displayNumber);
			}
			return row;

		}

		@Override
		public int getViewTypeCount() {
			// Must stay equal to the number of PhonebookEntry type constants, since those values
			// are returned as view types.
			return 3;
		}

		class ViewHolder {
			TextView textViewTitle;
			TextView textViewDetails;
		}
	}
}
