/*
 * Shows a child dosing table: rows loaded from a Link entity's ValueSet are grouped by category,
 * and each category becomes a ViewPager page whose row results are computed from the current age
 * and body weight. onCreateView restores age and weight from SessionStore, or from saved state.
 * onStart then loads the entity and runs loadData, loadViews, initViews and setEventHandlers, in
 * that order. Each PageFragment reads the parent's current values in updateResults, and builds its
 * rows on a posted task behind a busy view. New values come back from the selection activity and
 * are also stored in SessionStore, so later onResume and onCreateView calls read them back.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.model.FormulaEvaluator;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.model.SessionStore;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.entry.ValueSet;
import at.fenlebex.ralfmuellerbooklet.core.logic.TextStyles;
import at.fenlebex.ralfmuellerbooklet.ui.activities.Resettable;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.ui.components.DoseValues;
import at.fenlebex.ralfmuellerbooklet.ui.components.DrugLinkFormatter;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.lib.ui.UiUtils;
import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomChildGuidelinesFragment extends BaseDisplayEntityFragment implements Resettable {
    /**
     * Fallback age of 10, used by reset and by setRecalledValues when no usable recalled values
     * exist.
     */
    public static final DoseValues.DoseValue defaultAge = new DoseValues.DoseValue(new BigDecimal(10));
    /**
     * Fallback weight is one more than AppUtils.childWeightForAge gives for the default age. It is
     * computed once when the class loads.
     */
    public static final DoseValues.DoseValue defaultWeight = new DoseValues.DoseValue(AppUtils.childWeightForAge(defaultAge.getValue()).add(new BigDecimal(1)));
    
    @Override
    public void update(int answer, int requestCode, Bundle extras) {
        
    }
    
    @Override
    public void reset() {
        if (defaultAge != null && defaultWeight != null) {
            setAndDisplayNewValues(defaultAge, defaultWeight);
        }
    }
    
    /**
     * Per-category settings taken from the ValueSet: info text, disclaimer text and a row color
     * name. They are parceled into each page's arguments under "catProps".
     */
    static class CategoryProperties implements Parcelable {
        public static final Creator<CategoryProperties> CREATOR = ParcelUtils.creatorFor(CategoryProperties.class);
        String infoText;
        String disclaimerText;
        String color;
        
        public CategoryProperties() {
            
        }
        
        /**
         * Reads the fields in the same order writeToParcel writes them, so the two methods must be
         * changed together.
         */
        public CategoryProperties(Parcel in) {
            infoText = in.readString();
            disclaimerText = in.readString();
            color = in.readString();
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(infoText);
            dest.writeString(disclaimerText);
            dest.writeString(color);
        }
    }
    
    /**
     * One table row. It holds a display title, an optional show condition, the category name, a
     * term whose bracketed parts are evaluated for age and weight, an optional comment and an
     * optional link. Rows are parceled into page arguments and used as viewCache keys.
     */
    static class CalcLine implements Parcelable {
        public static final Creator<CalcLine> CREATOR = ParcelUtils.creatorFor(CalcLine.class);
        
        public String title, showif, cat, term, comment, href;
        
        public CalcLine() {
            
        }
        
        /**
         * Field order must match writeToParcel exactly, or values land in the wrong fields after a
         * round trip.
         */
        public CalcLine(Parcel in) {
            title = in.readString();
            showif = in.readString();
            cat = in.readString();
            term = in.readString();
            comment = in.readString();
            href = in.readString();
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(showif);
            dest.writeString(cat);
            dest.writeString(term);
            dest.writeString(comment);
            dest.writeString(href);
        }
        
        @Override
        public int hashCode() {
            // Joins all six fields with a separator, so ("ab","c") and ("a","bc") give different
            // strings; a null field contributes the text "null".
            return (title + "#-#" + showif + "#-#" + cat + "#-#" + term + "#-#" + comment + "#-#" + href + "#-#").hashCode();
        }
    }
    
    /**
     * One pager page. It lists the rows of one category in a ScrollView, with an optional letter
     * bar for quick jumps and an info text under the rows.
     */
    public static class PageFragment extends Fragment {
        /**
         * Suffix of the keys in savedScrollPos; the page index is put in front, so page 2 uses
         * "2scrollpos".
         */
        private static final String INSTANCESTATE_SCROLLPOS = "scrollpos";
        /**
         * Toggled for each visible row in updateResults to alternate row backgrounds.
         */
        private boolean currentRowcolorDefault;
        private ScrollView rootScrollView;
        /**
         * Scroll offset to apply once after the rows are ready; 0 means nothing to restore.
         */
        private int lastScrollPos;
        /**
         * Vertical container that holds the rows and the info text; it becomes the ScrollView's
         * only child once rendering finishes.
         */
        private LinearLayout vgItemWrapper;
        private LinearLayout quickScrollPosSelContainer;
        private ViewGroup root;
        /**
         * Static, so the positions are shared by all pages and outlive any single fragment
         * instance; keys are page index plus suffix.
         */
        private static Map<String, Integer> savedScrollPos;
        /**
         * Row views keyed by their CalcLine, kept for the life of this page fragment across view
         * re-creation.
         */
        private HashMap<CalcLine, ViewGroup> viewCache = new HashMap<>();
        /**
         * Loaded lazily from the "catProps" argument by whichever of renderCalcLines or
         * updateResults needs it first.
         */
        private CategoryProperties catProps;
        private boolean inited = false;
        private boolean initing = false;
        
        /**
         * Handles touches on the letter labels: it scrolls to the first row whose plain title
         * starts with the touched letter. Every touch event, including down, move and up, counts
         * toward the "all" tracking action. The per-session action and the achievement fire only
         * once per listener instance, through the touched flag.
         */
        private View.OnTouchListener quickScrollPosSelTouchListener = new View.OnTouchListener() {
            private boolean touched = false;
            
            @SuppressWarnings("Duplicates")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The tag is the upper-case letter set by initQuickScrollPosSelBar.
                final String firstAlphaPos = ((TextView) v).getTag().toString();
                NotfallfibelApp.getInstance().trackAction("childguidelines_quickjump", "all");
                if (!touched) {
                    NotfallfibelApp.getInstance().trackAction("childguidelines_quickjump", "per_session");
                    AchievementTracker.recordSuccess("chdlgdlquickjumpused");
                    touched = true;
                }
                if (vgItemWrapper != null) {
                    int len = vgItemWrapper.getChildCount();
                    View currentRow;
                    View lastRow = null;
                    for (int i = 0; i < len; i++) {
                        currentRow = vgItemWrapper.getChildAt(i);
                        // Children without a CalcLine tag, such as the info text view, are not
                        // rows and are passed over.
                        if (!(currentRow.getTag() instanceof CustomChildGuidelinesFragment.CalcLine)) {
                            continue;
                        }
                        String title = StringUtils.stripTags(((CalcLine) currentRow.getTag()).title);
                        // Tags are stripped and the title upper-cased before comparing, so
                        // touching "A" matches a title "<b>alpha</b>". Rows hidden by
                        // updateResults are matched too.
                        if (title != null && title.toUpperCase().startsWith(firstAlphaPos)) {
                            // The previous row is passed so that scrollToView can use its bottom
                            // when the target has not been laid out yet.
                            scrollToView(currentRow, lastRow);
                            return true;
                        }
                        lastRow = currentRow;
                    }
                }
                // Returns true in every case, so the label consumes the touch even when no row
                // matches.
                return true;
            }
        };
        
        /**
         * Adds a text view only when at least one of the two texts exists. With info "X" and no
         * disclaimer the text is "X". With both it is "X", a blank line, then the disclaimer
         * wrapped in <i> tags.
         */
        private void addInfoTextView(ViewGroup container, CategoryProperties lcCatProps) {
            if (lcCatProps.infoText != null || lcCatProps.disclaimerText != null) {
                String br = (lcCatProps.infoText == null || lcCatProps.disclaimerText == null) ? "" : "\n\n";
                String txt = ((lcCatProps.infoText == null) ? "" : lcCatProps.infoText) + br + ((lcCatProps.disclaimerText == null) ? "" : "<i>" + lcCatProps.disclaimerText + "</i>");
                LinkTextView ltv = new LinkTextView(getActivity());
                ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ltv.setLayoutParams(p);
                ltv.setText(txt);
                ltv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                int vPadding = UiUtils.dpToPx(7);
                int hPadding = UiUtils.dpToPx(5);
                ltv.setPadding(hPadding, vPadding, hPadding, vPadding);
                // The markup tags are turned into styles: links become clickable, <b> bold, and
                // <i> gets the "gray" style.
                DrugLinkFormatter.applyTag("a", "clickable", getActivity(), ltv);
                DrugLinkFormatter.applyTag("b", "bold", getActivity(), ltv);
                DrugLinkFormatter.applyTag("i", "gray", getActivity(), ltv);
                container.addView(ltv);
            }
        }
        
        /**
         * Returns the row view for one line, reusing the cached view when there is one. Otherwise
         * it inflates a layout chosen by comment presence and line length, fills title and
         * comment, and caches it. In both cases it sets the CalcLine as the row's tag, which
         * updateResults and the letter jump rely on.
         */
        private ViewGroup createUiCalcLine(LayoutInflater inflater, final CalcLine calcLine) {
            ViewGroup row;
            // viewCache belongs to the page, so a row built for one view of the page is reused when
            // the view is built anew. A cached row may still sit in the old view's wrapper; addView
            // throws if the child already has a parent, so the old parent is emptied first.
            if (viewCache.containsKey(calcLine)) {
                row = viewCache.get(calcLine);
                ViewParent oldViewParent = row.getParent();
                if (oldViewParent != null && oldViewParent != vgItemWrapper) {
                    ((ViewGroup) oldViewParent).removeAllViews();
                }
                // drop a click listener left over from an earlier use of the cached row
                row.setOnClickListener(null);
            } else {
                // Layout choice: a comment with long lines uses the _long layout, a short comment
                // the normal one, and no comment the nocomment layout. hasLongLines is consulted
                // only when there is a comment.
                boolean hasComment = !StringUtils.isBlank(calcLine.comment);
                boolean longLines = hasLongLines(calcLine);
                if (hasComment) {
                    if (longLines) {
                        row = (ViewGroup) inflater.inflate(R.layout.entity_custom_chgdltbl_item_long, null, false);
                    } else {
                        row = (ViewGroup) inflater.inflate(R.layout.entity_custom_chgdltbl_item, null, false);
                    }
                } else {
                    row = (ViewGroup) inflater.inflate(R.layout.entity_custom_chgdltbl_item_nocomment, null, false);
                }
                
                LinkTextView title = (LinkTextView) row.findViewById(R.id.textViewTitle);
                title.setText(calcLine.title);
                title.highlightTag("b", TextStyles.get("bold"), null);
                DrugLinkFormatter.highlightChar('\u00AE', title);
                TextView result = (TextView) row.findViewById(R.id.textViewResult);
                // Placeholder until updateResults writes the evaluated term.
                result.setText("-");
                if (hasComment) {
                    LinkTextView comment = (LinkTextView) row.findViewById(R.id.textViewComment);
                    comment.setText(calcLine.comment);
                    DrugLinkFormatter.applyTag("a", "clickable", getActivity(), comment);
                    DrugLinkFormatter.applyTag("b", "bold", getActivity(), comment);
                    comment.setVisibility(View.VISIBLE);
                }
                viewCache.put(calcLine, row);
            }
            row.setTag(calcLine);
            
            // Only rows with a non-blank href get a click listener. Cached rows had their old
            // listener cleared above, so a row never keeps a link that its line no longer has.
            if (!StringUtils.isBlank(calcLine.href)) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AchievementTracker.recordSuccess("chdlgdlentryclicked");
                        SceneLauncher.displayUrlString(getActivity(), calcLine.href);
                    }
                });
            }
            return row;
        }
        
        /**
         * Looks the ScrollView up in the page root, so it may be called only after onCreateView
         * has set root.
         */
        private ScrollView getViewPagerRootScrollView() {
            return (ScrollView) root.findViewById(R.id.scrollView);
        }
        
        /**
         * Estimates the width the row needs. Each bracketed formula counts as five characters,
         * since it is replaced by its evaluated value, and "[a] + [b]" becomes "xxxxx + xxxxx"
         * because of the non-greedy match. Then the longest term line is taken. Example: term
         * "[weight*2] mg" counts as 8; with a comment whose longest line is 30, 8 + 30 = 38 > 35,
         * so the row is long. Without a comment the limit is 20 for the term alone.
         */
        private boolean hasLongLines(CalcLine row) {
            String[] lines = row.term.replaceAll("\\[.*?\\]", "xxxxx").split("\\n");
            int maxLineLenTerm = 0, maxLineLenComment = 0;
            int len;
            for (String line : lines) {
                len = line.length();
                if (len > maxLineLenTerm) {
                    maxLineLenTerm = len;
                }
            }
            if (!StringUtils.isBlank(row.comment)) {
                lines = row.comment.split("\\n");
                for (String line : lines) {
                    len = line.length();
                    if (len > maxLineLenComment) {
                        maxLineLenComment = len;
                    }
                }
                return maxLineLenTerm + maxLineLenComment > 35;
            } else {
                return maxLineLenTerm > 20;
            }
        }
        
        /**
         * Fills the letter bar above the rows. When asRequested is false the bar is hidden first,
         * but it is still filled afterwards.
         */
        private void initQuickScrollPosSelBar(LayoutInflater inflater, final ArrayList<CalcLine> calcLines, boolean asRequested) {
            if (!asRequested) {
                if (quickScrollPosSelContainer != null) {
                    quickScrollPosSelContainer.setVisibility(View.GONE);
                }
            }
            // Nothing more to do when the page layout has no bar or no lines were passed.
            if (quickScrollPosSelContainer == null || calcLines == null) {
                return;
            }
            int len = calcLines.size();
            String lastLetter = null;
            // Full version: one label per run of equal first letters. The list is not
            // deduplicated, so titles "Alpha", "Beta", "Apex" give labels A, B, A.
            if (AppFlavor.getInstance().getCurrentFlavor().isFullVersion()) {
                quickScrollPosSelContainer.removeAllViews();
                for (int i = 0; i < len; i++) {
                    String title = StringUtils.stripTags(calcLines.get(i).title);
                    String letter = null;
                    if (title != null && title.length() > 0) {
                        letter = (title.charAt(0) + "").toUpperCase();
                    }
                    if (letter != null && !letter.equals(lastLetter)) {
                        TextView letterLabel = (TextView) inflater.inflate(R.layout.entity_custom_chgdltbl_quickscrollposselector, null);
                        letterLabel.setText(letter);
                        letterLabel.setTag(letter);
                        // Zero width with weight 1 makes the labels share the bar's width equally.
                        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        letterLabel.setLayoutParams(rp);
                        letterLabel.setOnTouchListener(quickScrollPosSelTouchListener);
                        quickScrollPosSelContainer.addView(letterLabel);
                        lastLetter = letter;
                    }
                }
            } else {
                // Otherwise the bar shows the image from AppFlavor.getFeatureLimit, selects the
                // text, and on click calls AppFlavor's initialize with this context.
                ImageView proIcon = (ImageView) quickScrollPosSelContainer.findViewById(R.id.quickScrollPro);
                if (proIcon != null) {
                    proIcon.setImageResource(AppFlavor.getInstance().getFeatureLimit(true));
                }
                TextView titleText = (TextView) quickScrollPosSelContainer.findViewById(R.id.quickScrollProText);
                if (titleText != null) {
                    titleText.setSelected(true);
                }
                quickScrollPosSelContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppFlavor.getInstance().initialize(getContext());
                    }
                });
            }
        }
        
        /**
         * Starts the row build for the current view, or only refreshes results when the rows are
         * already there. A null root is resolved through the page root.
         */
        private void initViews(final LayoutInflater inflater, ScrollView root) {
            // The initing flag stops a second build while one is still running. It is cleared in
            // updateCalcLinesAndFinalize, and in onCreateView for a new view.
            synchronized (this) {
                if (initing) {
                    return;
                } else {
                    initing = true;
                }
            }
            if (root == null) {
                root = getViewPagerRootScrollView();
            }
            if (root == null) {
                // Returns while initing is still set, so a later call is let through only after
                // onCreateView resets the flag.
                return;
            }
            ScrollView rootLocal = root;
            // An empty ScrollView means this view has no rows yet. A busy view is shown, and
            // rendering is posted to the Handler's queue on the calling thread, so the busy view
            // can be drawn before the rows are built.
            if (rootLocal.getChildCount() == 0) {
                vgItemWrapper = new LinearLayout(getActivity());
                ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                vgItemWrapper.setLayoutParams(p);
                vgItemWrapper.setOrientation(LinearLayout.VERTICAL);
                
                View busy = inflater.inflate(R.layout.entity_custom_chgdltbl_busy, null, false);
                
                final ArrayList<CalcLine> calcLines = getArguments().getParcelableArrayList("calcLines");
                rootLocal.addView(busy);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        renderCalcLines(calcLines, rootLocal, inflater);
                    }
                });
                
                // Runs right away, before the posted rendering. The bar is shown only for pages
                // with more than 20 lines.
                initQuickScrollPosSelBar(inflater, calcLines, calcLines.size() > 20);
            } else {
                // Rows already exist, so only the results and the scroll position are refreshed.
                updateCalcLinesAndFinalize(rootLocal);
            }
        }
        
        private void renderCalcLines(final ArrayList<CalcLine> calcLines, ScrollView root, LayoutInflater inflater) {
            // The posted task may run after the fragment has been detached or its view re-created,
            // so it stops when there is no activity or the ScrollView is no longer this page's.
            // inited makes sure the rows are added to each view's vgItemWrapper only once.
            synchronized (this) {
                if (getActivity() == null || root != rootScrollView) {
                    return;
                }
                if (inited) {
                    return;
                } else {
                    inited = true;
                }
            }
            int len = calcLines.size();
            for (int i = 0; i < len; i++) {
                final CalcLine calcLine = calcLines.get(i);
                ViewGroup row = createUiCalcLine(inflater, calcLine);
                vgItemWrapper.addView(row);
            }
            // Category properties are read from the arguments the first time they are needed.
            if (catProps == null) {
                catProps = getArguments().getParcelable("catProps");
            }
            addInfoTextView(vgItemWrapper, catProps);
            // Removes the busy view. The wrapper must be the ScrollView's first child, because
            // updateResults reads child 0 as the row container.
            root.removeAllViews();
            root.addView(vgItemWrapper);
            // Fills the results for the current values, restores the scroll position and ends the
            // build by clearing initing.
            updateCalcLinesAndFinalize(root);
        }
        
        /**
         * Copies this page's saved offset into lastScrollPos, keyed by the "index" argument.
         * Without arguments or a saved entry the old value stays.
         */
        private void restoreLastScrollPos() {
            int index;
            if (getArguments() != null) {
                index = getArguments().getInt("index");
                if (savedScrollPos != null && savedScrollPos.containsKey(index + INSTANCESTATE_SCROLLPOS)) {
                    lastScrollPos = savedScrollPos.get(index + INSTANCESTATE_SCROLLPOS);
                }
            }
        }
        
        /**
         * Stores the current scrollY under this page's key. It writes when no entry exists yet,
         * when the view is scrolled, or when it has been measured, so an unmeasured view at offset
         * 0 does not wipe an earlier position.
         */
        private void saveLastScrollPosition() {
            Bundle args = getArguments();
            if (args != null) {
                int index = args.getInt("index");
                ScrollView sv = getViewPagerRootScrollView();
                if (sv == null) {
                    return;
                }
                int sy = sv.getScrollY();
                if (savedScrollPos == null) {
                    savedScrollPos = new HashMap<>();
                }
                if (savedScrollPos.get(index + INSTANCESTATE_SCROLLPOS) == null
                        || savedScrollPos.get(index + INSTANCESTATE_SCROLLPOS) == null
                        || sy > 0
                        || sv.getMeasuredHeight() > 0) {
                    savedScrollPos.put(index + INSTANCESTATE_SCROLLPOS, sy);
                }
            }
        }
        
        /**
         * Posted so that the scroll happens after the rows are laid out. lastScrollPos is reset
         * afterwards, so each saved position is applied only once.
         */
        private void scrollToLastPos() {
            if (rootScrollView != null && lastScrollPos > 0) {
                rootScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        rootScrollView.scrollTo(0, lastScrollPos);
                        lastScrollPos = 0;
                    }
                });
            }
        }
        
        /**
         * Also posted, to wait for layout. When the target still reports top 0 and a previous row
         * exists, that row's bottom is used instead.
         */
        private void scrollToView(final View view, final View lastViewBeforeThat) {
            if (rootScrollView != null) {
                rootScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        int top = view.getTop();
                        if (top == 0 && lastViewBeforeThat != null) {
                            top = lastViewBeforeThat.getBottom();
                        }
                        rootScrollView.scrollTo(0, top);
                    }
                });
            }
        }
        
        /**
         * Called at the end of both build paths. Clearing initing here is what allows the next
         * initViews call to proceed.
         */
        private void updateCalcLinesAndFinalize(ScrollView root) {
            updateResults(root);
            scrollToLastPos();
            initing = false;
        }
        
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The saved offset is loaded before initViews, so scrollToLastPos has it when the
            // build finishes.
            restoreLastScrollPos();
            // a new view gets its rows built anew, also while a build for the old view is pending
            inited = false;
            initing = false;
            // Each call inflates a fresh page layout, which starts with an empty ScrollView and
            // therefore triggers a new row build in initViews.
            root = (ViewGroup) inflater.inflate(R.layout.entity_custom_chgdltbl_page, null);
            rootScrollView = (ScrollView) root.findViewById(R.id.scrollView);
            quickScrollPosSelContainer = (LinearLayout) root.findViewById(R.id.quickScrollPosSelContainer);
            initViews(inflater, rootScrollView);
            return root;
        }
        
        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString("x", "y");
            super.onSaveInstanceState(outState);
            // The position is saved both here and in onStop, so it is kept whichever of the two
            // runs.
            saveLastScrollPosition();
        }
        
        @Override
        public void onStop() {
            super.onStop();
            saveLastScrollPosition();
        }
        
        /**
         * Shows or hides each row and writes its result from the parent's current age and weight.
         * It relies on the parent fragment being CustomChildGuidelinesFragment, and reads its
         * private fields directly. Nothing changes when either value is null.
         */
        public void updateResults(ScrollView root) {
            if (root == null) {
                root = getViewPagerRootScrollView();
            }
            if (root != null) {
                LinearLayout wrapper = (LinearLayout) root.getChildAt(0);
                DoseValues.DoseValue currentStepBodyweight = ((CustomChildGuidelinesFragment) getParentFragment()).currentStepBodyweight;
                DoseValues.DoseValue currentStepAge = ((CustomChildGuidelinesFragment) getParentFragment()).currentStepAge;
                if (catProps == null) {
                    catProps = getArguments().getParcelable("catProps");
                }
                if (currentStepBodyweight != null && currentStepAge != null) {
                    BigDecimal weight = currentStepBodyweight.getValue();
                    BigDecimal age = currentStepAge.getValue();
                    // FormulaEvaluator sees the values under the names "age" and "weight", which
                    // are the names the showif and term texts use.
                    Map<String, BigDecimal> valueMap = new HashMap<>();
                    valueMap.put("age", age);
                    valueMap.put("weight", weight);
                    int count = wrapper.getChildCount();
                    CalcLine row;
                    String rowcolor = catProps.color;
                    // The toggle restarts for each update, and hidden rows do not flip it. So the
                    // 2nd, 4th, 6th and further visible rows get the category's colored
                    // background, and the rest are left as they are.
                    currentRowcolorDefault = false;
                    for (int i = 0; i < count; i++) {
                        // Only tagged ViewGroup children are rows; the untagged info text is
                        // skipped.
                        if (wrapper.getChildAt(i) instanceof ViewGroup && wrapper.getChildAt(i).getTag() != null) {
                            ViewGroup vgRow = (ViewGroup) wrapper.getChildAt(i);
                            row = (CalcLine) vgRow.getTag();
                            
                            if (FormulaEvaluator.isConditionMet(row.showif, valueMap)) {
                                // a cached row hidden for earlier values is shown again
                                vgRow.setVisibility(View.VISIBLE);
                                currentRowcolorDefault = !currentRowcolorDefault;
                                if (!currentRowcolorDefault) {
                                    UiUtils.setBackgroundCompat(vgRow, getRowDrawable(rowcolor));
                                }
                                String strval = FormulaEvaluator.evaluateBrackets(row.term, valueMap);
                                
                                LinkTextView targetView = (LinkTextView) vgRow.findViewById(R.id.textViewResult);
                                targetView.setText(strval);
                                // When the result carries <b> markup, the base face is normal and
                                // only the tagged parts become bold. A plain result is shown
                                // entirely in bold.
                                if (strval.contains("<b>")) {
                                    targetView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                                    DrugLinkFormatter.applyTag("b", "bold", getActivity(), targetView);
                                } else {
                                    targetView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                }
                            } else {
                                // Rows whose condition fails are hidden rather than removed, so
                                // they can return on the next update.
                                vgRow.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * One page per category, in the order of categoryList. getCount uses the categories map, which
     * loadData fills together with the list, so both have the same size.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount() {
            return categories.size();
        }
        
        @Override
        public Fragment getItem(int position) {
            // Reuses a page fragment found through UiUtils.findSwitcherFragment for this position.
            // Otherwise a new page gets its category's lines, its properties and its position; the
            // position serves as the scroll key.
            Fragment page = UiUtils.findSwitcherFragment(getActivity(), R.id.viewPagerCategory, position);
            if (page == null) {
                page = new PageFragment();
                String category = getPageTitle(position).toString();
                ArrayList<CalcLine> pageCalcLines = getCalcLinesForCategory(category);
                Bundle args = new Bundle();
                args.putParcelableArrayList("calcLines", pageCalcLines);
                args.putParcelable("catProps", categories.get(getPageTitle(position).toString()));
                args.putInt("index", position);
                page.setArguments(args);
            }
            return page;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // let the pager recreate every page on a data change
            return POSITION_NONE;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return categoryList.get(position);
        }
    }
    
    /**
     * SessionStore keys for the last chosen age and weight, read by setRecalledValues.
     */
    private static final String RECALL_AGE_KEY = "childgdlns_recallage";
    private static final String RECALL_BW_KEY = "childgdlns_recallbw";
    
    /**
     * Matched in onActivityResult to recognize the selection activity's result.
     */
    private static final int REQUEST_CODE_SELECTION = 12;
    /**
     * Bundle keys for the selected page and the current values, written in onSaveInstanceState and
     * read in onStart and onCreateView.
     */
    private static final String INSTANCESTATE_SELPAGE = "selpage";
    private static final String INSTANCESTATE_AGE = "age";
    private static final String INSTANCESTATE_WEIGHT = "weight";
    
    ViewPagerAdapter viewPagerAdapter;
    /**
     * Set by the first initViews(int). Until then onResume does not touch the pager, because the
     * views and data are not loaded yet.
     */
    private boolean essentialInitFinished = false;
    List<String> categoryList = new ArrayList<>();
    /**
     * Kept from onCreateView so the entity load callback in onStart can read the saved page.
     */
    private Bundle savedInstanceState;
    
    ViewPager viewPagerCategory;
    ImageButton buttonChangeSelection;
    LinkTextView textViewSelectedValues;
    
    /**
     * All lines of the entity, in ValueSet order; filled once by loadData.
     */
    ArrayList<CalcLine> calcLines = new ArrayList<>();
    /**
     * Category name to properties; categoryList holds the same names in order of first appearance
     * and defines the page order.
     */
    HashMap<String, CategoryProperties> categories = new HashMap<>();
    private DoseValues.DoseValue currentStepAge;
    private DoseValues.DoseValue currentStepBodyweight;
    String selectedIndication;
    String defaultCategory;
    String requestedInitialCategoryTitle;
    
    /**
     * Accepts only an OK result from the selection request with extras present. Age or weight may
     * be null when the extras lack them, and displayCurrentValues then shows empty text. Nothing
     * is redrawn here; onResume, which follows the return from the activity, reads the stored
     * values and refreshes the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECTION && resultCode == Activity.RESULT_OK && data != null) {
            Bundle fromActivity = data.getExtras();
            if (fromActivity != null) {
                DoseValues.DoseValue age, bodyweight;
                age = fromActivity.getParcelable("age");
                bodyweight = fromActivity.getParcelable("bodyweight");
                setAndDisplayNewValues(age, bodyweight);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AchievementTracker.recordSuccess("chdlgdlopened");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept because pages are initialized later from onResume, initViews and
        // the page listener.
        this.inflater = inflater;
        this.savedInstanceState = savedInstanceState;
        // Recalled or default values come first; values from saved state, when both are present,
        // override them.
        setRecalledValues();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(INSTANCESTATE_AGE) && savedInstanceState.containsKey(INSTANCESTATE_WEIGHT)) {
                DoseValues.DoseValue savedAge = savedInstanceState.getParcelable(INSTANCESTATE_AGE),
                        savedBodyweight = savedInstanceState.getParcelable(INSTANCESTATE_WEIGHT);
                if (savedAge != null && savedBodyweight != null) {
                    setCurrentValues(savedAge, savedBodyweight);
                }
            }
        }
        rootView = inflater.inflate(R.layout.entity_custom_chgdltbl, container, false);
        displayHelpOverlay(rootView, "childguidelines");
        return rootView;
    }
    
    /**
     * Writes the age and weight summary. An age of 0 or less uses the value's own label. Exactly 1
     * uses the singular year string, and anything else the plural, so 1 gives "1 " plus lbl_year
     * and 2.5 gives "2.5 " plus lbl_years. compareTo ignores scale, so 1.0 also counts as one.
     */
    private void displayCurrentValues() {
        String ageStr = "";
        if (currentStepAge != null && currentStepBodyweight != null) {
            BigDecimal age = currentStepAge.getValue();
            BigDecimal zero = new BigDecimal(0);
            BigDecimal one = new BigDecimal(1);
            if (age.compareTo(zero) <= 0) {
                ageStr = currentStepAge.getLabel();
            } else if (age.compareTo(one) == 0) {
                ageStr = age + " " + getString(R.string.lbl_year);
            } else {
                ageStr = age + " " + getString(R.string.lbl_years);
            }
            if (textViewSelectedValues != null) {
                textViewSelectedValues.setText("Gewähltes Alter: <b>" + ageStr + "</b>\n" +
                                              "Gewähltes Gewicht: <b>" + currentStepBodyweight.getLabel() + " kg</b>");
                DrugLinkFormatter.applyTag("b", "bold", getActivity(), textViewSelectedValues);
            }
        } else {
            if (textViewSelectedValues != null) {
                textViewSelectedValues.setText("");
            }
        }
    }
    
    /**
     * Builds a line from one extra value set. title, cat and term must be present, because they
     * are trimmed without a check. showif and comment are optional and become null when the key is
     * missing. href is taken as is and may be null.
     */
    private CalcLine getCalcLine(ContentValues vs) {
        CalcLine calcLine = new CalcLine();
        calcLine.title = vs.getAsString("title").trim();
        calcLine.showif = vs.containsKey("showif") ? vs.getAsString("showif").trim() : null;
        calcLine.cat = vs.getAsString("cat").trim();
        calcLine.term = vs.getAsString("term").trim();
        calcLine.comment = vs.containsKey("comment") ? vs.getAsString("comment").trim() : null;
        calcLine.href = vs.getAsString("href");
        return calcLine;
    }
    
    /**
     * Keeps the lines of one category in their original order, by exact name comparison.
     */
    private ArrayList<CalcLine> getCalcLinesForCategory(String category) {
        CalcLine row;
        int len = calcLines.size();
        ArrayList<CalcLine> rows = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            row = calcLines.get(i);
            if (category.equals(row.cat)) {
                rows.add(row);
            }
        }
        return rows;
    }
    
    /**
     * Returns the page index of a category, or -1 with a logged warning when the name is null or
     * unknown. The list has no duplicates, so searching from the end gives the same index as
     * searching from the start.
     */
    private int getPageNumberFromCategoryName(String category) {
        if (category != null) {
            for (int i = categoryList.size() - 1; i >= 0; i--) {
                if (categoryList.get(i).equals(category)) {
                    return i;
                }
            }
            Logger.logWarning("Child Guidelines: category " + category + " not found.");
            return -1;
        } else {
            Logger.logWarning("Child Guidelines: category name was null.");
            return -1;
        }
    }
    
    /**
     * Row background for a category color. "blue" and "red" have their own drawables, and any
     * other value, including null, gets the default list item.
     */
    private static Drawable getRowDrawable(String rowcolor) {
        if ("blue".equals(rowcolor)) {
            return PrefsApplication.getContext().getResources().getDrawable(R.drawable.listitemblue);
        } else if ("red".equals(rowcolor)) {
            return PrefsApplication.getContext().getResources().getDrawable(R.drawable.listitemred);
        } else {
            return PrefsApplication.getContext().getResources().getDrawable(R.drawable.listitem);
        }
    }
    
    /**
     * Installs a fresh adapter and selects the initial page. A negative page falls back to the
     * default category, and then to page 0. A page fragment that already exists is initialized
     * directly, so its rows are shown with the current values.
     */
    private void initViews(int initialPage) {
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPagerCategory.setAdapter(viewPagerAdapter);
        if (initialPage < 0) {
            initialPage = getPageNumberFromCategoryName(defaultCategory);
            if (initialPage < 0) {
                initialPage = 0;
            }
        }
        
        essentialInitFinished = true;
        // An index past the last page, such as a saved page after the category list shrank, leaves
        // the pager's selection as the adapter set it.
        if (initialPage >= 0 && initialPage < viewPagerAdapter.getCount()) {
            viewPagerCategory.setCurrentItem(initialPage);
            PageFragment frm = (PageFragment) UiUtils.findSwitcherFragment(getActivity(), R.id.viewPagerCategory, initialPage);
            if (frm != null) {
                displayCurrentValues();
                frm.initViews(inflater, null);
            }
        }
        displayCurrentValues();
    }
    
    /**
     * Fills the lines and categories only while calcLines is empty, so a repeated onStart does not
     * add them twice. Category properties come from keys built from the category name: category
     * "K" reads "catinfo_K", "catdisclaimer_K" and "catcolor_K".
     */
    private void loadData(Link link) {
        ValueSet vs = link.getClassRef();
        if (calcLines.size() == 0) {
            int len = vs.extraValues.size();
            for (int i = 0; i < len; i++) {
                CalcLine calcLine = getCalcLine(vs.extraValues.get(i));
                calcLines.add(calcLine);
                if (!categories.containsKey(calcLine.cat)) {
                    CategoryProperties lcProps = new CategoryProperties();
                    lcProps.infoText = vs.values.getAsString("catinfo_" + calcLine.cat);
                    lcProps.disclaimerText = vs.values.getAsString("catdisclaimer_" + calcLine.cat);
                    lcProps.color = vs.values.getAsString("catcolor_" + calcLine.cat);
                    categories.put(calcLine.cat, lcProps);
                    categoryList.add(calcLine.cat);
                }
            }
        }
        
        // The default category and the request parameters are read again on every call, even when
        // the lines are already loaded.
        defaultCategory = vs.values.getAsString("defaultcat");
        SearchParams searchParams;
        // Search parameters from the "rd" extra can pick the initial page, either by indication
        // title when the group type is "indication" or by category name under "cat".
        if (hasExtra("rd")) {
            searchParams = (SearchParams) getParcelableExtra("rd");
            if (searchParams != null && "indication".equals(searchParams.getValue("grouptype"))) {
                selectedIndication = searchParams.getValue("cattitle");
            }
            if (searchParams != null && searchParams.containsKey("cat")) {
                requestedInitialCategoryTitle = searchParams.getValue("cat");
            }
        }
    }
    
    /**
     * Needs rootView from onCreateView, and must run before setEventHandlers and initViews, which
     * use these views.
     */
    private void loadViews() {
        viewPagerCategory = (ViewPager) rootView.findViewById(R.id.viewPagerCategory);
        buttonChangeSelection = (ImageButton) rootView.findViewById(R.id.buttonChangeSelection);
        textViewSelectedValues = (LinkTextView) rootView.findViewById(R.id.textViewSelectedValues);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Recalls values again, since the selection activity or reset may have stored new ones
        // while this fragment was paused.
        setRecalledValues();
        
        if (essentialInitFinished) {
            // After the first full init, the adapter is rebuilt at the current page, and that page
            // is refreshed with the recalled values.
            int currentItem = viewPagerCategory.getCurrentItem();
            initViews(currentItem);
            PageFragment frm = (PageFragment) UiUtils.findSwitcherFragment(getActivity(), R.id.viewPagerCategory, currentItem);
            if (frm != null) {
                displayCurrentValues();
                frm.initViews(inflater, null);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only once the pager exists; before that there is no page selection to keep.
        if (viewPagerCategory != null) {
            outState.putInt(INSTANCESTATE_SELPAGE, viewPagerCategory.getCurrentItem());
            outState.putParcelable(INSTANCESTATE_AGE, currentStepAge);
            outState.putParcelable(INSTANCESTATE_WEIGHT, currentStepBodyweight);
        }
    }
    
    /**
     * Values are also put into SessionStore, because setRecalledValues in onResume would otherwise
     * replace them with the older stored pair.
     */
    private void setAndDisplayNewValues(DoseValues.DoseValue age, DoseValues.DoseValue bw) {
        setCurrentValues(age, bw);
        SessionStore.getInstance().putComponent(RECALL_AGE_KEY, age);
        SessionStore.getInstance().putComponent(RECALL_BW_KEY, bw);
    }
    
    /**
     * Only assigns the fields; callers handle display and storage.
     */
    private void setCurrentValues(DoseValues.DoseValue age, DoseValues.DoseValue bw) {
        currentStepAge = age;
        currentStepBodyweight = bw;
    }
    
    /**
     * Both the button and the values text open the selection activity. Each page selection
     * refreshes the values text and initializes the selected page.
     */
    private void setEventHandlers() {
        buttonChangeSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectionActivity();
            }
        });
        textViewSelectedValues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectionActivity();
            }
        });
        viewPagerCategory.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            // Holds the first selected position. Every later selection of a different page counts
            // as a swipe.
            private int prevPos = -1;
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
            }
            
            @Override
            public void onPageSelected(int pos) {
                if (prevPos == -1) {
                    prevPos = pos;
                } else if (prevPos != pos) {
                    AchievementTracker.recordSuccess("pagesswiped");
                }
                PageFragment frm = (PageFragment) UiUtils.findSwitcherFragment(getActivity(), R.id.viewPagerCategory, pos);
                if (frm != null) {
                    displayCurrentValues();
                    frm.initViews(inflater, null);
                }
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            
            }
        });
    }
    
    /**
     * Takes the stored age and weight as a pair. If either is missing, or the age is above 18 or
     * the weight above 90, both fall back to the defaults. So age 18 with weight 90 is kept, while
     * age 19 resets both.
     */
    private void setRecalledValues() {
        DoseValues.DoseValue age = (DoseValues.DoseValue) SessionStore.getInstance().getComponent(RECALL_AGE_KEY),
                bodyweight = (DoseValues.DoseValue) SessionStore.getInstance().getComponent(RECALL_BW_KEY);
        BigDecimal maxAge = new BigDecimal(18),
                maxBodyweight = new BigDecimal(90);
        if (age == null || bodyweight == null) {
            age = defaultAge;
            bodyweight = defaultWeight;
        }
        if (age.getValue().compareTo(maxAge) > 0 || bodyweight.getValue().compareTo(maxBodyweight) > 0) {
            age = defaultAge;
            bodyweight = defaultWeight;
        }
        setCurrentValues(age, bodyweight);
    }
    
    /**
     * Passes the current values so the selection activity can start from them. The result comes
     * back through onActivityResult with REQUEST_CODE_SELECTION.
     */
    private void startSelectionActivity() {
        Intent i = new Intent(getActivity(), CustomChildGuidelinesSelectionActivity.class);
        i.putExtra("age", currentStepAge);
        i.putExtra("bodyweight", currentStepBodyweight);
        startActivityForResult(i, REQUEST_CODE_SELECTION);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // When the entity has loaded, the data must be read first, so the adapter sees the
        // categories. The initial page is then picked: the saved page first, else the index that
        // Link.indexOfIndication returns for the selected indication, else the requested category.
        // A remaining -1 lets initViews use the default category.
        loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {
            @Override
            public void onEntityLoadFinished(Element element) {
                Link link = (Link) element;
                loadData(link);
                int selectItem = -1;
                if (savedInstanceState != null && savedInstanceState.containsKey(INSTANCESTATE_SELPAGE)) {
                    selectItem = savedInstanceState.getInt(INSTANCESTATE_SELPAGE);
                }
                if (selectItem == -1) {
                    if (selectedIndication != null) {
                        selectItem = link.indexOfIndication(selectedIndication);
                    } else if (requestedInitialCategoryTitle != null) {
                        selectItem = getPageNumberFromCategoryName(requestedInitialCategoryTitle);
                    }
                }
                loadViews();
                initViews(selectItem);
                setEventHandlers();
                displayCurrentValues();
            }
        });
    }
}
