package at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.ui.activities.OptionsMenuActions;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

public class DetailActivity extends ListDetailBaseActivity {

    public static final String ACTION_EXTRA = "_action";

    private Menu menu;

    /**
     * @param arguments the arguments to use to show the fragment
     */
    private boolean showFragmentFromArguments(Bundle arguments) {
        boolean foundFragment = false;

        ListDetailBaseFragment fragment = DetailFragmentFactory.createFragmentFromBundle(arguments);
        if (fragment != null) {
            if (arguments != null) {
                fragment.setArguments(arguments);
            }

            fragment.setIsMasterFragment(false);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_frame, fragment)
                    .commit();
            foundFragment = true;
        }

        return foundFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        if ((savedInstanceState != null &&
                    savedInstanceState.containsKey("restored") &&
                    savedInstanceState.getBoolean("restored")) ||
                showFragmentFromArguments(getIntent().getExtras())) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_wo_search, menu);
        AppFlavor.getInstance().hideUpgradeItems(menu);

        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NotfallfibelApp.getInstance().trackCustomView("menu");

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                if(!OptionsMenuActions.handleMenuItem(item, this)) {
                    return super.onOptionsItemSelected(item);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("restored", true);
        super.onSaveInstanceState(outState);
    }
}
