package at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase;

import android.os.Bundle;
import android.widget.Toast;

import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.database.EntityDatabase;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.BaseDisplayEntityFragment;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.EntityAlgoFragment;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.EntityDocumentFragment;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.EntityDrugFragment;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.EntityGlossaryFragment;
import at.fenlebex.ralfmuellerbooklet.ui.search.SearchFragment;

import com.galmerel.lib.Logger;

public class DetailFragmentFactory {
	public static final String XML_ID_EXTRA = "xmlId";
	public static final String XML_INDEX_EXTRA = "xmlIndex";

	public static final String REFERRER_DATA_EXTRA = "rd";
	public static final int LIST_ACTION = 100;
	public static final int DETAIL_ACTION = 200;

	private static final String CUSTOM_PREFIX = "Custom";
	private static final String FRAGMENT_SUFFIX = "Fragment";

	/**
	 * Creates a fragment for a given entity id.
	 */
	private static ListDetailBaseFragment createFragmentForEntity(int id, SearchParams referrerData, Bundle args) {
		ListDetailBaseFragment result = null;
		String type = EntityDatabase.getInstance().getEntityType(id);
		if("drug".equals(type)) {
			result = new EntityDrugFragment();
		}
		else if("doc".equals(type)) {
			result = new EntityDocumentFragment();
		}
		else if("algo".equals(type)) {
			result = new EntityAlgoFragment();
		}
		else if("glos".equals(type)) {
			result = new EntityGlossaryFragment();
		}
		else if("custom".equals(type)) {
			try {
				String packageName = BaseDisplayEntityFragment.class.getPackage().getName();
				String className = EntityDatabase.getInstance().getParam1(id);
				if (!className.startsWith(CUSTOM_PREFIX)) {
					className = CUSTOM_PREFIX + className;
				}
					if (!className.endsWith(FRAGMENT_SUFFIX)) {
					className = className + FRAGMENT_SUFFIX;
				}
				Class<?> customFragmentClass = Class.forName(packageName + "." + className);
				try {

					result = (ListDetailBaseFragment) customFragmentClass.newInstance();
				}
				catch (InstantiationException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		}
		else {
			Logger.logErrorAndThrow("getFragmentForEntity(): Referenced entity not found or invalid entity type.");
			Toast.makeText(NotfallfibelApp.getContext(), "Dieser Eintrag kann nicht angezeigt werden. Bitte l\u00f6schen Sie die App-Daten und starten Sie die App neu. \nFalls das Problem weiterhin besteht, senden Sie uns bitte eine E-Mail oder verwenden Sie die App-interne Feedbackfunktion.", Toast.LENGTH_LONG).show();
		}

		if (result == null) {
			Logger.logErrorAndThrow("getFragmentForEntity(): No fragment created.");
		}
		else {
			result.setArguments(args);
		}

		return result;
	}

	public static ListDetailBaseFragment createFragmentFromBundle(Bundle args) {
		ListDetailBaseFragment result = null;

		if(args.containsKey(XML_ID_EXTRA)) {
			result = createFragmentForXmlId(args.getString(XML_ID_EXTRA), (SearchParams)args.getParcelable(REFERRER_DATA_EXTRA), args);
		}
		else if(args.containsKey(XML_INDEX_EXTRA)) {
			result = createFragmentForEntity(args.getInt(XML_INDEX_EXTRA), (SearchParams)args.getParcelable(REFERRER_DATA_EXTRA), args);
		}
		else {
			throw new IllegalArgumentException("Neither xml id nor xml index was provided.");
		}

		return result;
	}

	/**
	 * Creates a fragment for a given xml id.
	 */
	private static ListDetailBaseFragment createFragmentForXmlId(String xmlId, SearchParams referrerData, Bundle args) {
		return createFragmentForEntity(EntityDatabase.getInstance().getEntityId(xmlId), referrerData, args);
	}

	public static ListDetailBaseFragment createDefaultFragment(Bundle args) {
		ListDetailBaseFragment fragment = new SearchFragment();
		fragment.setArguments(args);

		return fragment;
	}
}
