package at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;

import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;

public abstract class ListDetailBaseFragment extends Fragment implements ListDetailBaseActivity.Updatable {
	private String title;
	private boolean isMaster;

	public void closeSearch() {
		if(getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).collapseSearchView();
		}
	}

	
	protected ActionBar getActionBar() {
		ActionBar actionBar = null;
		FragmentActivity activity = getActivity();
		if (activity instanceof android.support.v7.app.AppCompatActivity) {
			actionBar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
		}
		return actionBar;
	}

	public PrefsApplication getApplication() {
		return (PrefsApplication) getActivity().getApplication();
	}

    protected int getArgumentAsInt(String key) {
        Bundle args = getArguments();
        int toReturn = 0;
        if(args != null) {
            toReturn = args.getInt(key);
        }

        return toReturn;
    }
    protected String getArgumentAsString(String key) {
        Bundle args = getArguments();
        String toReturn = null;
        if(args != null) {
            toReturn = args.getString(key);
        }

        return toReturn;
    }

	public ListDetailBaseActivity getBaseActivity() {
		FragmentActivity activity = getActivity();
		ListDetailBaseActivity baseActivity = null;
		if (activity instanceof ListDetailBaseActivity) {
			baseActivity = (ListDetailBaseActivity) activity;
		}
		return baseActivity;
	}
	
	protected boolean getBooleanExtra(String key) {
		boolean toReturn = false;
		Bundle extras = getExtras();
		if (extras != null) {
			toReturn = extras.getBoolean(key);
		}
		return toReturn;
	}
	
	protected Bundle getExtras() {
		return getArguments();
	}
	
	protected int getIntExtra(String key) {
		int toReturn = 0;
		Bundle extras = getExtras();
		if (extras != null) {
			toReturn = extras.getInt(key);
		}
		return toReturn;
	}
	
	protected Parcelable getParcelableExtra(String key) {
		Parcelable toReturn = null;
		Bundle extras = getExtras();
		if (extras != null) {
			toReturn = extras.getParcelable(key);
		}
		return toReturn;
	}
	
	protected String getStringExtra(String key) {
		String toReturn = null;
		Bundle extras = getExtras();
		if (extras != null) {
			toReturn = extras.getString(key);
		}
		return toReturn;
	}
	
	protected boolean hasExtra(String key) {
		boolean toReturn = false;
		Bundle extras = getExtras();
		if (extras != null) {
			toReturn = extras.containsKey(key);
		}
		return toReturn;
	}

	public void ignoreNextQueryTextChangeToEmptyString(boolean shouldSkipNext) {
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setPendingSearchSkip(shouldSkipNext);
        }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ListDetailBaseActivity) {
			((ListDetailBaseActivity) activity).addUpdatable(this);
		}
	}

    public boolean onBackPressed() {
        return false;
    }

	@Override
	public void onDetach() {
		FragmentActivity activity = getActivity();
		if (activity instanceof ListDetailBaseActivity) {
			((ListDetailBaseActivity) activity).removeUpdatable(this);
		}
		super.onDetach();
	}

    @Override
    public void onStart() {
        super.onStart();

        Logger.logInfo("Starting BaseFragment " + getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.logInfo("Stopping BaseFragment " + getClass().getSimpleName());
    }

	public void requestOpenSearch() {
		if(getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).requestOpenSearch();
		}
	}

	public void setIsMasterFragment(boolean isMaster) {
		this.isMaster = isMaster;
	}

    public void setTitle(int titleId) {
        title = PrefsApplication.getContext().getString(titleId);
    }

	public void setTitle(String newTitle) {
		title = Element.stripStars(newTitle);
		Activity activity = getActivity();
        if(activity != null) {
            activity.setTitle(title);
        }
    }
	
	public void trackSearch() {
		if(getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).reportSearchTerm();
		}
	}
}
