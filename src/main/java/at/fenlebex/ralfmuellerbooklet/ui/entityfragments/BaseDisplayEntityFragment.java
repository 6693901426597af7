/*
 * Base for fragments that show a single Element entry and its shared screen chrome. Subclasses set
 * rootView and inflater in onCreateView, then call loadEntityFromExtras from onStart. That call
 * reuses an entity restored from saved state, or starts LoadEntityTask using the host's "xmlIndex"
 * or "xmlId" extra. On the main thread, onPostExecute stores the result in the shared entity field
 * and sets the title, assist data and tracking. It then hands the result to the subclass through
 * OnEntityLoadFinishedHandler, which finally removes the loading overlay. The entity field also
 * drives the favourite, pin and comment menu items, while a help overlay and an agreement banner
 * are layered onto rootView only when it is a FrameLayout.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.CrashReporter;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.ProFlavor;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.Monograph;
import at.fenlebex.ralfmuellerbooklet.entry.Note;
import at.fenlebex.ralfmuellerbooklet.model.EntityLink;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.parser.EntityLoader;
import at.fenlebex.ralfmuellerbooklet.ui.activities.CommentActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;

import java.util.List;

public abstract class BaseDisplayEntityFragment extends FlavorSpecificBaseDisplayEntityFragment {
    /**
     * Per-tag preference key prefix; once "hlpovly_" plus a tag is true, that tag's help overlay
     * is treated as dismissed and displayHelpOverlay no longer shows it.
     */
    private static final String HELP_OVERLAY_KEY_PREFIX = "hlpovly_";
    /**
     * Matches the CommentActivity result in onActivityResult with the request started from the
     * comment menu item.
     */
    private static final int REQUEST_CODE_COMMENT = 3272;
    protected LayoutInflater inflater;
    protected View rootView;
    private Element entity;
    private Menu menu;
    /**
     * Child position in rootView of the loading view added by showEntityLoading, or -1 while none
     * is recorded; hideEntityLoading removes the view at this position.
     */
    private int entityLoadingIndex = -1;
    /**
     * Shared by the agreement banner and its close button: the close button only hides the banner
     * (it stays in the hierarchy as GONE), while a tap on the banner opens the "agreement" scene.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.closeAgreementInfo:
                    showHideAcceptAgreement(false);
                    break;
                case R.id.acceptAgreement:
                    SceneLauncher.openScene(getContext(), "agreement");
                    break;
            }
        }
    };
    /**
     * Search parameters passed in the "rd" extra; if they contain "selecteditemtitle", that value
     * is used as the title instead of the entry's own name.
     */
    SearchParams referrerData;

    /**
     * Both the overlay and its close button carry the overlay's tag, so whichever is tapped, the
     * tag is saved as seen before the overlay is hidden and detached from rootView.
     */
    private View.OnClickListener helpOverlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Object obj = view.getTag();
            if (obj instanceof String) {
                String id = (String) obj;
                NotfallfibelApp.putBoolean(HELP_OVERLAY_KEY_PREFIX + id, true);
                NotfallfibelApp.getInstance().trackAction("help_overlay_closed", id);
            }
            if (rootView instanceof FrameLayout) {
                ViewGroup helpOverlay = (ViewGroup) rootView.findViewById(ProFlavor.getInstance().getHelpOverlayId());
                if (helpOverlay != null) {
                    helpOverlay.setVisibility(View.GONE);
                }
                ((FrameLayout) rootView).removeView(helpOverlay);
            }
        }
    };
    private static final String KEY_ENTITY = "entity";

    /**
     * Returns true when the tag's overlay has not been dismissed yet, but only for a FrameLayout
     * in portrait (read from the application context's configuration) with a non-null tag. It
     * still returns true when v holds no overlay view, so a true result does not by itself mean
     * anything was made visible.
     */
    protected boolean displayHelpOverlay(View v, String tag) {
        if (v instanceof FrameLayout) {
            if (NotfallfibelApp.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                return false;
            }
            if (tag == null) {
                return false;
            }
            if (!NotfallfibelApp.getBooleanFlag(HELP_OVERLAY_KEY_PREFIX + tag)) {
                ViewGroup helpOverlay = (ViewGroup) v.findViewById(ProFlavor.getInstance().getHelpOverlayId());
                if (helpOverlay != null) {
                    helpOverlay.setVisibility(View.VISIBLE);
                    helpOverlay.setTag(tag);
                    helpOverlay.setOnClickListener(helpOverlayClickListener);

                    Button closeHelpOverlay = (Button) helpOverlay.findViewById(ProFlavor.getInstance().getHelpOverlayCloseId());
                    if (closeHelpOverlay != null) {
                        closeHelpOverlay.setTag(tag);
                        closeHelpOverlay.setOnClickListener(helpOverlayClickListener);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Used to put error text in the loading overlay. If no loading view exists yet, one is added
     * first; when rootView is not a FrameLayout nothing can be added and the text goes nowhere.
     */
    private synchronized void showEntityLoading(CharSequence text) {

        TextView entityLoading = (TextView) rootView.findViewById(R.id.entityLoading);

        if (entityLoading == null) {
            showEntityLoading();
            entityLoading = (TextView) rootView.findViewById(R.id.entityLoading);
        }

        if (entityLoading != null) {
            entityLoading.setText(text);
        }

    }

    /**
     * The loading view is appended as the last child so it draws above the content in the
     * FrameLayout, and its position is remembered for hideEntityLoading.
     */
    private synchronized void showEntityLoading() {
        if (rootView instanceof FrameLayout) {

            // Falls back to the activity's inflater when a subclass has not stored one.
            if (inflater == null) {
                inflater = getActivity().getLayoutInflater();
            }


            View loading = inflater.inflate(R.layout.entity_loading, null, false);
            FrameLayout parent = (FrameLayout) rootView;
            parent.addView(loading);
            entityLoadingIndex = parent.getChildCount() - 1;

        }
    }

    /**
     * The banner is inflated only when show is true and it is not already in rootView. Later calls
     * find it by the acceptAgreement id and just switch its visibility.
     */
    private synchronized void showHideAcceptAgreement(boolean show) {
        if (rootView instanceof FrameLayout) {

            if (inflater == null) {
                inflater = getActivity().getLayoutInflater();
            }

            FrameLayout parent = (FrameLayout) rootView;

            View agreementInfo = parent.findViewById(R.id.acceptAgreement);

            if (agreementInfo == null) {
                if (show) {
                    agreementInfo = inflater.inflate(R.layout.accept_agreement, null, false);
                    // Full width, wrapped height, anchored to the bottom edge of the FrameLayout
                    // so it sits over the content.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                    agreementInfo.setLayoutParams(params);
                    parent.addView(agreementInfo);
                    agreementInfo.setOnClickListener(onClickListener);
                    View agreementInfoClose = agreementInfo.findViewById(R.id.closeAgreementInfo);

                    if (agreementInfoClose != null) {
                        agreementInfoClose.setOnClickListener(onClickListener);
                    }
                }
            } else {
                agreementInfo.setVisibility(show ? View.VISIBLE : View.GONE);
            }

        }
    }

    private synchronized void hideEntityLoading() {
        if (this.entityLoadingIndex > 0) {
            int entityLoadingIndexFinal = entityLoadingIndex;
            // The field is reset before the removal, so a second call (for example from another
            // delayed runnable) finds -1 and does not remove an unrelated child.
            this.entityLoadingIndex = -1;

            final FrameLayout parent = (FrameLayout) rootView;

            if (parent != null) {
                parent.removeViewAt(entityLoadingIndexFinal);
            }
        }
    }

    protected Element getEntity() {
        return this.entity;
    }

    /**
     * Reads only the referrer extras; the entity itself comes later from loadEntityFromExtras or
     * from saved state.
     */
    private void loadExtrasExceptEntity() {
        if (hasExtra("rd")) {
            referrerData = (SearchParams) getParcelableExtra("rd");
            if (referrerData != null) {
                if (referrerData.containsKey("selecteditemtitle")) {
                    setTitle(referrerData.getValue("selecteditemtitle"));
                }
            }
        }
    }

    /**
     * Asks the launcher for a shortcut by broadcasting the legacy INSTALL_SHORTCUT intent. The
     * shortcut wraps an ACTION_VIEW intent for the versioned scheme plus "://entity/" and the
     * entry's xmlId, and "duplicate" false asks the launcher not to add a second copy. The
     * broadcast returns no result, so the success toast only means it was sent. Any Throwable is
     * logged, tracked and shown as an unsupported-device toast. The achievement is recorded before
     * the try, so it counts even when the attempt fails.
     */
    private void createHomescreenIcon(Element entry) {
        if (entry != null) {
            AchievementTracker.recordSuccess("pinnedtodesktop");

            try {

                Intent shortcutIntent = new Intent();
                shortcutIntent.setAction(Intent.ACTION_VIEW);
                shortcutIntent.setData(Uri.parse(AppUtils.uriSchemeVersioned + "://entity/" + entry.getXmlId()));

                Intent addIntent = new Intent();
                String eName = entry.getPrimaryName();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, eName);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(NotfallfibelApp.getContext(),
                        R.drawable.ic_launcher_bw));
                addIntent.putExtra("duplicate", false);
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                NotfallfibelApp.getContext().sendBroadcast(addIntent);

                NotfallfibelApp.getInstance().trackAction("homescreenShortcut", entry.getXmlId());

                Toast.makeText(getContext(), "Home Screen-Verknüpfung mit dem Namen \"" + eName + "\" wurde erstellt.", Toast.LENGTH_LONG)
                        .show();
            } catch (Throwable t) {
                Logger.logException(t);
                NotfallfibelApp.getInstance().trackAction("homescreenShortcutFailed", entry.getXmlId());
                // Installing shortcuts is not supported on the current device
                Toast.makeText(getContext(), "Das Erstellen von Home Screen-Verknüpfungen wird auf Ihrem Gerät leider nicht unterstützt.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An entity restored here is non-null, so loadEntityFromExtras skips the background load
        // and calls back at once.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.entity = savedInstanceState.getParcelable(KEY_ENTITY);
        }

        loadExtrasExceptEntity();
        AchievementTracker.recordSuccess("entityopened");
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only an entity restored from saved state is available this early; on a fresh start the
        // load task sets the title and the last viewed entry itself.
        Element entity = getEntity();
        if (entity != null) {
            NotfallfibelApp.getInstance().setLastViewedEntry(entity);
            setTitle(entity.getStrippedName());
        }
        Logger.logInfo("Starting BaseDisplayEntityFragment " + this.getClass().getSimpleName());
        CrashReporter.sendPendingReport();
    }

    @Override
    public void onStop() {
        super.onStop();
        Element e = getEntity();
        Logger.logInfo("Stopping BaseDisplayEntityFragment " + this.getClass().getSimpleName() + " "
                + "Entity: " + (e == null ? "<null>" : e.getXmlId()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the parcelable entity lets a recreated fragment (for example after rotation) skip
        // reloading it.
        outState.putParcelable(KEY_ENTITY, this.entity);
    }

    private int getPinToStartStrRes() {
        // Free flavors always get the "pro" label. In the pro flavor, an entry counts as pinned
        // when the app's pinned id equals its xmlId, and the label then offers unpinning.
        if (!(AppFlavor.getInstance().getCurrentFlavor().isPro())) {
            return R.string.menu_pin_to_start_pro;
        } else {
            if (entity == null) {
                return R.drawable.ic_action_pin_not_pinned;
            } else {
                String lastRequestedEntityId = NotfallfibelApp.getInstance().getPinnedId();
                boolean isPinned = lastRequestedEntityId != null && lastRequestedEntityId.equals(entity.getXmlId());
                return isPinned ? R.string.menu_unpin_from_start : R.string.menu_pin_to_start;
            }
        }
    }

    private int getPinToDesktopStrRes() {
        if (!(AppFlavor.getInstance().getCurrentFlavor().isPro())) {
            return R.string.menu_pin_to_desktop_pro;
        } else {
            return R.string.menu_pin_to_desktop;
        }
    }

    /**
     * Inner (non-static) task, so onPostExecute writes straight into the enclosing fragment's
     * entity and title on the UI thread.
     */
    private class LoadEntityTask extends AsyncTask<Object, Void, Element> {

        OnEntityLoadFinishedHandler onEntityLoadFinishedHandler;

        public LoadEntityTask(OnEntityLoadFinishedHandler onEntityLoadFinishedHandler) {
            this.onEntityLoadFinishedHandler = onEntityLoadFinishedHandler;
        }

        /**
         * Builds an EntityLink from the entry's id, the shown title with "®" removed, and the
         * role. For a Monograph, type becomes the star-stripped primary name when it differs from
         * the title; otherwise the loop keeps overwriting type, so the last alternate name that
         * differs wins. Example: title "A", primary "A", alternates ["B","C"] gives type "C".
         * Nothing is passed on unless the host is a ListDetailBaseActivity and both the title and
         * the entry are non-null.
         */
        private void setAssistData(String searchedFor, Element entry) {
            Activity a = getActivity();
            if (a instanceof ListDetailBaseActivity) {
                if (entry != null) {
                    if (searchedFor != null) {

                        searchedFor = searchedFor.replace("®", "");

                        EntityLink el = new EntityLink(entry.getXmlId(), searchedFor, entry.getRole());

                        if (entry instanceof Monograph) {
                            Monograph monograph = (Monograph) entry;
                            String strippedEntryName = Element.stripStars(entry.getPrimaryName());
                            if (strippedEntryName != null) {

                                strippedEntryName = strippedEntryName.replace("®", "");

                                if (!searchedFor.equals(strippedEntryName)) {
                                    el.type = strippedEntryName;
                                }
                            }
                            if (el.type == null) {
                                List<String> alternateNames = monograph.getAlternateNames();
                                for (int i = 0; i < alternateNames.size(); i++) {
                                    String s = alternateNames.get(i);

                                    s = s.replace("®", "");
                                    if (!searchedFor.equals(s)) {
                                        el.type = s;
                                    }
                                }
                            }
                        }

                        ((ListDetailBaseActivity) a).setAssistData(el);
                    }
                }
            }
        }

        @Override
        protected Element doInBackground(Object... params) {

            Element result = null;

            // Exactly one parameter is expected: an Integer selects by index, a String fetches by
            // name, and any other type yields null.
            if (params[0] instanceof Integer) {
                result = EntityLoader.getInstance().getEntry((Integer) params[0]);
            } else if (params[0] instanceof String) {
                result = EntityLoader.getInstance().fetchByName((String) params[0]);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Element result) {

            // The result is stored even when it is null, so getEntity and the menu reflect a
            // failed load too.
            BaseDisplayEntityFragment.this.entity = result;

            if (result == null) {
                Logger.logWarning("LoadEntityTask.onPostExecute: Loaded entity was null.");
            } else {
                // Static field shared through AppUtils; it holds the xmlId of the last
                // successfully loaded entry.
                AppUtils.pendingLink = result.getXmlId();

                Logger.logInfo("Last requested entity ID: " + AppUtils.pendingLink);

                String title;

                // Title priority: the referrer's "selecteditemtitle" if present, otherwise the
                // primary name with stars stripped. The same title is also used as the
                // searched-for text in the assist data.
                if (referrerData != null) {
                    if (referrerData.containsKey("selecteditemtitle")) {
                        title = referrerData.getValue("selecteditemtitle");
                    } else {
                        title = Element.stripStars(result.getPrimaryName());
                    }
                } else {
                    title = Element.stripStars(result.getPrimaryName());
                }

                setTitle(title);
                setAssistData(title, result);
                NotfallfibelApp.getInstance().trackPageView(result.getXmlId());
                NotfallfibelApp.getInstance().setLastViewedEntry(result);
            }

            // The handler runs after the title is set, so the subclass callback sees a fully
            // initialised fragment state.
            if (onEntityLoadFinishedHandler != null) {
                onEntityLoadFinishedHandler.onEntityLoadFinishedInternal(result);
            }

            // The fragment may have been detached while the task ran, leaving getActivity() null.
            try {
                ActivityCompat.invalidateOptionsMenu(BaseDisplayEntityFragment.this.getActivity());
            } catch (NullPointerException npe) {
                // Ignored: the activity may be null here
            }

            // Passes the stored field, which can be null after a failed load.
            entityAvailable(BaseDisplayEntityFragment.this.entity);
        }
    }

    /**
     * Static so that it can be subclassed anonymously while holding the fragment explicitly; the
     * fields it reaches (rootView, inflater) must already be set by onCreateView.
     */
    public static abstract class OnEntityLoadFinishedHandler {
        private BaseDisplayEntityFragment baseDisplayEntityFragment;

        public OnEntityLoadFinishedHandler(BaseDisplayEntityFragment baseDisplayEntityFragment) {
            this.baseDisplayEntityFragment = baseDisplayEntityFragment;
        }

        public abstract void onEntityLoadFinished(Element result);

        public final void onEntityLoadFinishedInternal(Element e) {
            // The Handler binds to the calling thread's Looper; both callers run on the main
            // thread, so the delayed runnables touch views there.
            Handler h = new Handler();
            if (e != null) {
                String eid = e.getXmlId();
                Logger.logInfo("onEntityLoadFinishedInternal: Loaded entity: " + (eid == null ? "<null>" : eid));
                // For an unlocked entry, the entry, rootView and inflater are passed to disable
                // before the subclass callback runs.
                if (e.isUnlocked()) {
                    baseDisplayEntityFragment.disable(e, baseDisplayEntityFragment.rootView, baseDisplayEntityFragment.inflater);
                }
                onEntityLoadFinished(e);
                // The overlay is removed 150 ms after the subclass callback has run, so it covers
                // the screen while the views are being filled.
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        baseDisplayEntityFragment.hideEntityLoading();
                    }
                }, 150L);
            } else {
                Logger.logErrorAndThrow("loaded entity was null");
                // On a null entity, the loading overlay is kept and its text is switched to the
                // error message instead of being removed.
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        baseDisplayEntityFragment.showEntityLoading(NotfallfibelApp.getContext().getText(R.string.error_loading_entity));
                    }
                }, 150L);
            }
        }
    }

    /**
     * Three cases: an already loaded entity calls the handler synchronously; otherwise an
     * "xmlIndex" extra is preferred over "xmlId" and loaded asynchronously behind the loading
     * overlay; with neither extra, the handler receives null. rootView must be set beforehand for
     * the overlay to appear.
     */
    protected void loadEntityFromExtras(OnEntityLoadFinishedHandler onEntityLoadFinishedHandler) {
        if (entity == null) {
            showEntityLoading();
            if (hasExtra("xmlIndex")) {
                int index = getIntExtra("xmlIndex");
                AppUtils.executeTask(new LoadEntityTask(onEntityLoadFinishedHandler), index);
            } else if (hasExtra("xmlId")) {
                String xmlId = getStringExtra("xmlId");
                AppUtils.executeTask(new LoadEntityTask(onEntityLoadFinishedHandler), xmlId);
            } else {
                Logger.logErrorAndThrow("No entity information available.");
                if (onEntityLoadFinishedHandler != null) {
                    onEntityLoadFinishedHandler.onEntityLoadFinishedInternal(null);
                }
            }
        } else {
            String eid = entity.getXmlId();
            Logger.logInfo("Entity was already loaded: " + (eid == null ? "<null>" : eid));
            if (onEntityLoadFinishedHandler != null) {
                onEntityLoadFinishedHandler.onEntityLoadFinishedInternal(entity);
            }
            entityAvailable(entity);
        }
        // Refreshes the menu now; the async path refreshes it again once the entity arrives.
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    private void entityAvailable(Element entry) {
        // Lets the current flavor adjust itself for the shown entry; entry may be null.
        AppFlavor.getInstance().configure(getContext(), entry);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the banner disappears after the "agreed4" flag is set in the
        // agreement scene and the user returns.
        showHideAcceptAgreement(!PrefsApplication.getBooleanFlag("agreed4"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_COMMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK, the edited Note is expected under the "comment" extra; the menu
                // is refreshed so the comment icon reflects whether text is present.
                Note note = data.getParcelableExtra("comment");

                if (entity != null) {
                    entity.setComment(note);
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.entity, menu);
        // Kept so that pre-Honeycomb devices can update the icons directly in
        // onOptionsItemSelected.
        this.menu = menu;
        updateMenuDrawablesAndTexts(menu);
    }

    private int getFavouriteDrawable() {
        return entity != null && entity.isMarked() ? R.drawable.ic_action_fav : R.drawable.ic_action_nonfav;
    }

    private int getCommentDrawable() {
        // Uses createComment().hasText() to choose the icon variant that marks an existing
        // comment.
        return (entity != null && entity.createComment().hasText()) ? R.drawable.ic_action_commentpresent : R.drawable.ic_action_comment;
    }

    private int getPinDrawable() {
        if (entity == null) {
            return R.drawable.ic_action_pin_not_pinned;
        } else {
            String lastRequestedEntityId = NotfallfibelApp.getInstance().getPinnedId();
            boolean isPinned = lastRequestedEntityId != null && lastRequestedEntityId.equals(entity.getXmlId());
            return isPinned ? R.drawable.ic_action_pin_pinned : R.drawable.ic_action_pin_not_pinned;
        }
    }

    /**
     * Does nothing until an entity is loaded; any of the three items may be missing from the
     * inflated menu and is then skipped.
     */
    private void updateMenuDrawablesAndTexts(Menu menu) {
        if (entity != null && menu != null) {

            MenuItem favMenuItem = menu.findItem(R.id.action_fav);
            if (favMenuItem != null) {
                favMenuItem.setIcon(getFavouriteDrawable());
            }

            MenuItem pinToStartItem = menu.findItem(R.id.action_pin_to_start);

            if (pinToStartItem != null) {
                pinToStartItem.setIcon(getPinDrawable());
                pinToStartItem.setTitle(getPinToStartStrRes());
            }

            MenuItem commentMenuItem = menu.findItem(R.id.action_comment);
            if (commentMenuItem != null) {
                commentMenuItem.setIcon(getCommentDrawable());
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenuDrawablesAndTexts(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item selection is tracked as a "menu" view before the item is handled.
        NotfallfibelApp.getInstance().trackCustomView("menu");

        switch (item.getItemId()) {
        case R.id.action_pin_to_start:

            NotfallfibelApp.getInstance().trackMenuAction("pin_to_start");

            // In a locked flavor, the pin action initialises the flavor instead of changing the
            // pinned entry.
            if (AppFlavor.getInstance().getCurrentFlavor().isLocked()) {
                AppFlavor.getInstance().initialize(getContext());
            } else {
                if (entity != null) {
                    String lastRequestedEntityId = NotfallfibelApp.getInstance().getPinnedId();
                    boolean isPinned = lastRequestedEntityId != null && lastRequestedEntityId.equals(entity.getXmlId());

                    if (isPinned) {
                        NotfallfibelApp.getInstance().trackAction("unpinFromStart", entity.getXmlId());
                        NotfallfibelApp.getInstance().clearPinnedEntry();
                        Toast.makeText(getContext(), "Es wird nun wieder die zuletzt besuchte Seite am Startbildschirm angezeigt.", Toast.LENGTH_LONG).show();
                    } else {
                        AchievementTracker.recordSuccess("pinnedtostart");
                        NotfallfibelApp.getInstance().trackAction("pinToStart", entity.getXmlId());
                        NotfallfibelApp.getInstance().setPinnedEntry(entity);
                        Toast.makeText(getContext(), "Diese Seite wird nun dauerhaft am Startbildschirm angezeigt.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case R.id.action_fav:

            if (entity != null) {
                NotfallfibelApp.getInstance().trackMenuAction("bookmark");

                AchievementTracker.recordSuccess("favadded");
                // The tracking label is chosen before the toggle. Example: isMarked false gives
                // "addToBookmarks", the flag becomes true, and the "added" toast follows. The
                // "favadded" achievement is recorded on removal as well.
                NotfallfibelApp.getInstance().trackAction(entity.isMarked() ? "removeFromBookmarks" : "addToBookmarks", entity.getXmlId());
                entity.setMarked(!entity.isMarked());

                if (entity.isMarked()) {
                    Toast.makeText(getContext(), "Diese Seite wurde den Lesezeichen hinzugefügt.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "Diese Seite wurde von den Lesezeichen entfernt.", Toast.LENGTH_LONG).show();
                }
            }

            break;
        case R.id.action_comment:

            if (entity != null) {
                NotfallfibelApp.getInstance().trackMenuAction("comment");
                NotfallfibelApp.getInstance().trackAction("openComments", entity.getXmlId());
                // The current comment goes to CommentActivity; the edited one returns through
                // onActivityResult with REQUEST_CODE_COMMENT.
                Intent intent = new Intent(getActivity(), CommentActivity.class);
                intent.putExtra("comment", entity.createComment());
                startActivityForResult(intent, REQUEST_CODE_COMMENT);
            }
            break;
        }

        // On Honeycomb and later, invalidating leads to onPrepareOptionsMenu, which updates the
        // icons; older versions update the stored menu directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityCompat.invalidateOptionsMenu(getActivity());
        } else {
            updateMenuDrawablesAndTexts(menu);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update(int answer, int requestCode, Bundle extras) {
    }
}
