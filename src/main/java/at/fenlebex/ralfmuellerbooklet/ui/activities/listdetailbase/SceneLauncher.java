package at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.model.Dosage;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.model.Section;
import at.fenlebex.ralfmuellerbooklet.entry.LinkTarget;
import at.fenlebex.ralfmuellerbooklet.core.logic.ActionDispatcher;
import at.fenlebex.ralfmuellerbooklet.options.ReferenceSet;
import at.fenlebex.ralfmuellerbooklet.options.Topic;
import at.fenlebex.ralfmuellerbooklet.ui.activities.AchievementsActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.AgreementActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.CustomCalcActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.DosageCalcActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.FeedbackActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;
import at.fenlebex.ralfmuellerbooklet.ui.preferences.PreferencesActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.lib.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public final class SceneLauncher {

    private static Bundle lastListArgs = null;                      // stores data of the last list action

    private static Pattern braceSplitPattern;                       // a precompiled pattern to split on "} {" for the custom calculation parsing

    private SceneLauncher() {}

    // parses "caption\value" into caption and value
    private static Section.Table.Row parseCaptionValue(String captionValue) {
        // The regex matches one literal backslash. Exactly two parts are required. For example,
        // "mg\2.5" gives label "mg" and amount 2.5. String.split drops trailing empty parts, so
        // "mg\" yields one part and throws. A non-numeric amount throws NumberFormatException from
        // BigDecimal.
        String[] parts = captionValue.split("\\\\");
        if (parts.length != 2)
            throw new AppException("There must be a caption and a number separated by a backslash.");

        Section.Table.Row row = new Section.Table.Row();
        row.label = parts[0];
        row.amount = new BigDecimal(parts[1]);

        return row;
    }

    // -------------------------------------- public calls --------------------------------------

    /**
     * Starts or returns to the StartActivity
     * @param activity The Activity that issues the call.
     */
    public static void openStart(Activity activity) {
        Intent intent = new Intent(activity, StartActivity.class);
        // CLEAR_TOP brings an existing StartActivity forward and finishes the activities above it
        // in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Interprets a Uri and starts the corresponding scene.
     * @param activity The Activity that issues the call.
     * @param uri A Uri with an extended scheme part.
     */
    public static void displayUrl(Activity activity, Uri uri) {
        Logger.logInfo("displayUrl(" + uri.toString() + ")");

        // Both the general scheme and the version-specific scheme are handled here. Any other
        // scheme goes to the system as a plain view intent.
        if (!uri.getScheme().equals(AppUtils.uriScheme) && !uri.getScheme().equals(PrefsApplication.getContext().getString(R.string.app_urischeme_version_specific))) {
            // not one of our schemes: let the system handle it
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            activity.startActivity(intent);
        } else {
            LinkTarget.TargetInfo targetInfo = LinkTarget.parseTarget(uri);

            // When the app is flagged, the scene opens directly from this call. Otherwise, every
            // target except Run is rewrapped as a Run link.
            if (NotfallfibelApp.getInstance().isDataPrepared()) {
                // try to immediately start the scene

                // stays set if the query could not be read
                boolean startFallback = true;
                String referrerQuery;
                try {
                    // getQueryParameter throws UnsupportedOperationException for a
                    // non-hierarchical URI. In that case startFallback stays true, and the start
                    // screen is launched after the target scene.
                    referrerQuery = uri.getQueryParameter("ref");
                    startFallback = false;
                } catch (UnsupportedOperationException e) {
                    referrerQuery = null;
                }

                SearchParams searchParams = null;
                if (!StringUtils.isBlank(referrerQuery))
                    searchParams = SearchParams.parse(referrerQuery);

                if (targetInfo.getType() == LinkTarget.TargetType.Entity) {
                    Bundle bundle = new Bundle();
                    bundle.putString("xmlId", targetInfo.getInfo());
                    bundle.putParcelable("rd", searchParams);
                    // Pure detail request: no list (0), detail action 200 and primary action 2.
                    // This is the same call the "entity" keyword makes. The entity id travels as
                    // "xmlId" and the parsed search params as "rd", which may be null.
                    startListDetail(activity, 0, null, DetailFragmentFactory.DETAIL_ACTION, bundle, MainActivity.PRIMARY_DETAIL);
                } else if (targetInfo.getType() == LinkTarget.TargetType.CustomCalc) {
                    displayCustomCalcFromUri(activity, uri, searchParams);
                } else if (targetInfo.getType() == LinkTarget.TargetType.Indication) {
                    // The target info becomes the initial search term of the list.
                    showIndications(activity, targetInfo.getInfo());
                } else if (targetInfo.getType() == LinkTarget.TargetType.Search) {
                    showSearch(activity, targetInfo.getInfo());
                } else if (targetInfo.getType() == LinkTarget.TargetType.Special) {
                    displaySpecial(activity, targetInfo.getInfo(), searchParams);
                } else if (targetInfo.getType() == LinkTarget.TargetType.Start) {
                    activity.startActivity(new Intent(activity, StartActivity.class));
                } else if (targetInfo.getType() == LinkTarget.TargetType.Run && !StringUtils.isBlank(targetInfo.getInfo())) {
                    // runs the named action, e.g. <scheme>://run/resetcalcs
                    ActionDispatcher.dispatch(targetInfo.getInfo(), activity);
                } else {
                    Logger.logErrorAndThrow("Unsupported URI target info part in uri: " + ((uri != null) ? uri.toString() : "null"));
                    startFallback = true;
                }

                // show the start screen if the uri could not be fully handled
                if (startFallback)
                    activity.startActivity(new Intent(activity, StartActivity.class));
            } else if (targetInfo.getType() == LinkTarget.TargetType.Run) {
                Intent intent = new Intent(activity, LoadScreenActivity.class);
                // getQueryParameter has already decoded "next".
                String next = uri.getQueryParameter("next");
                // Without "next", the load screen continues to the start link of the app
                // scheme.
                if (next == null)
                    next = PrefsApplication.getContext().getString(R.string.app_urischeme) + "://start";

                intent.putExtra("next", next);
                activity.startActivity(intent);
            } else {
                // The whole original URI is URL-encoded into the "next" parameter. A Run link
                // decodes "next" in the branch above and passes it to LoadScreenActivity.
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // integrate uri in "<scheme>://run?next="
                String urlRunRedirect = PrefsApplication.getContext().getString(R.string.app_urischeme);
                try {
                    intent.setData(Uri.parse(urlRunRedirect + "://run?next=" + URLEncoder.encode(uri.toString(), "UTF-8")));
                    activity.startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    // we should never see this
                }
            }
        }
    }

    /**
     * From a Uri with custom calculation parts displays the calculation scene.
     * @param activity The Activity that issues the call.
     * @param uri A Uri with an extended scheme part.
     * @param searchParams The parameters that were extracted from the uri's "ref" query parameter.
     */
    private static void displayCustomCalcFromUri(Activity activity, Uri uri, SearchParams searchParams) {
        String sFunction = uri.getQueryParameter("function");
        String sMin = uri.getQueryParameter("min");
        // A blank or missing min or max becomes null, and a non-numeric value throws
        // NumberFormatException. Unit and title default to "", while extraText and value are
        // always null on this path.
        BigDecimal min = !StringUtils.isBlank(sMin) ? new BigDecimal(sMin) : null;
        String sMax = uri.getQueryParameter("max");
        BigDecimal max = !StringUtils.isBlank(sMax) ? new BigDecimal(sMax) : null;
        String sUnit = uri.getQueryParameter("unit");
        if (sUnit == null)
            sUnit = "";

        String sTitle = uri.getQueryParameter("title");
        if (sTitle == null)
            sTitle = "";

        displayCustomCalc(activity, sFunction, min, max, sUnit, null, sTitle, null, uri.getQueryParameter("vars"), uri.getQueryParameter("resultinfo"), searchParams);
    }

    /**
     * Calls URI scene from a String by creating an uri from it.
     * @param activity The Activity that issues the call.
     * @param uriString The target uri.
     */
    public static void displayUrlString(Activity activity, String uriString) {
        displayUrl(activity, Uri.parse(uriString));
    }

    /**
     * Displays the drug dosage calculation scene, by constructing the model object, packing it into
     * an intent and starting the activity.
     * @param activity The Activity that issues the call.
     * @param searchParams The search parameters passed on to the scene; created if the activity title has to be passed on.
     */
    public static void displayDosageCalc(Activity activity, String dilutions, String textBefore, String dosage, String textAfter, String dosageOverride,
                                         String bodyweightScale, BigDecimal minVolume, BigDecimal maxVolume, BigDecimal maxAmount, String resultInfo, SearchParams searchParams) {
        Dosage data = new Dosage();
        data.dilutions = dilutions;
        data.textBefore = textBefore;
        data.dosage = dosage;
        data.textAfter = textAfter;
        data.dosageOverride = dosageOverride;
        data.bodyweightScale = bodyweightScale;
        data.minVolume = minVolume;
        data.maxVolume = maxVolume;
        data.maxAmount = maxAmount;
        data.resultInfo = resultInfo;

        Intent intent = new Intent(activity, DosageCalcActivity.class);
        intent.putExtra("data", data);

        // pass the current activity title along with the search params
        String sActivityTitle = getActivityTitle(activity);
        if (sActivityTitle != null) {
            if (searchParams == null)
                searchParams = new SearchParams();

            searchParams.putValue("rdtitle", sActivityTitle);
        }

        intent.putExtra("rd", searchParams);

        activity.startActivity(intent);
    }

    /**
     * Builds the custom calculation data and starts the custom calculation scene.
     * @param activity The Activity that issues the call.
     * @param function The calculation function.
     * @param min The minimum of the calculation result.
     * @param max The maximum of the calculation result.
     * @param unit The unit of the calculation result.
     * @param title The title of the calculation.
     * @param vars The input variables, separated by "||", their parts separated by "|"; captions and values are parsed by {@link #parseCaptionValue(String)}.
     * @param resultInfo The information shown with the result.
     * @param newSearchParams The search parameters passed on to the scene; created if the activity title has to be passed on.
     */
    public static void displayCustomCalc(Activity activity, String function, BigDecimal min, BigDecimal max, String unit, String textBefore, String title, String textAfter, String vars, String resultInfo, SearchParams newSearchParams) {

        Section section = new Section();
        section.function = function;
        section.minimum = min;
        section.maximum = max;
        section.unit = unit;
        section.textBefore = textBefore;
        section.title = title;
        section.textAfter = textAfter;
        section.resultInfo = resultInfo;

        // Vars are separated by "||" and their parts by "|". The number of parts selects the kind:
        // 4 means label|unit|min|max as a range, 3 means label|trailing|leading as a text input,
        // and 2 means label|value spec. Any other count throws AppException.
        String[] varArray = vars.split("\\|\\|");
        for (String var : varArray) {
            String[] varParts = var.split("\\|");
            if (varParts.length == 4) {
                // range var
                Section.Range range = new Section.Range();
                range.label = varParts[0];
                range.unit = varParts[1];
                range.minimum = new BigDecimal(varParts[2]);
                range.maximum = new BigDecimal(varParts[3]);
                section.elements.add(range);
            } else if (varParts.length == 3) {
                // text input var
                Section.Text text = new Section.Text();
                text.label = varParts[0];
                text.trailing = varParts[1];
                text.leading = varParts[2];
                section.elements.add(text);
            } else if (varParts.length == 2) {
                // single value or table of values

                String valuePart = varParts[1];
                // The pattern is compiled on first use and reused by all later calls.
                if (braceSplitPattern == null)
                    braceSplitPattern = Pattern.compile(Pattern.quote("}") + "\\s*" + Pattern.quote("{"));

                // The value part is cut wherever "}" and "{" meet, with optional whitespace
                // between them. Example: "2-5{mg\1} {kg\2}" gives ["2-5{mg\1", "kg\2}"]. The first
                // piece keeps the row count and the first row; the last piece keeps the closing
                // brace.
                String[] braceSplits = braceSplitPattern.split(valuePart);

                String[] initialSplits = null;
                // A table spec starts with its row count before the first "{". A spec that begins
                // with "{" leaves this null, which is what marks the single value form.
                if (!braceSplits[0].startsWith("{"))
                    initialSplits = braceSplits[0].split(Pattern.quote("{"));

                // A single value must be written in braces, as "{mg\5}". It then has one piece and
                // no text before its brace. Written as "mg\5" without braces, the split on "{"
                // still returns a one-element array, so neither branch matches and no variable is
                // added. A 2-part var that fits neither shape is skipped silently rather than
                // rejected.
                if (braceSplits.length == 1 && initialSplits == null) {
                    Section.Value value2 = new Section.Value();
                    value2.label = varParts[0];

                    Section.Table.Row tableRow = parseCaptionValue(braceSplits[0].replace("}", "").replace("{", ""));
                    // For a single value, the caption before the backslash becomes the unit.
                    value2.unit = tableRow.label;
                    value2.amount = tableRow.amount;
                    section.elements.add(value2);
                } else if (braceSplits.length > 1 && initialSplits != null && initialSplits.length == 2) {
                    Section.Table table = new Section.Table();
                    table.label = varParts[0];

                    // either "n" or "n-m" in front of the first row
                    if (initialSplits[0].contains("-")) {
                        // "n-m" sets the columns to n and the row count to m. For
                        // example, "2-5" gives 2 and 5, while a plain "3" sets both to 3.
                        // Non-numeric counts throw NumberFormatException.
                        String[] dashSplits = initialSplits[0].split("-");
                        table.columns = Integer.parseInt(dashSplits[0]);
                        table.rowCount = Integer.parseInt(dashSplits[1]);
                    } else {
                        table.columns = Integer.parseInt(initialSplits[0]);
                        table.rowCount = table.columns;
                    }

                    Section.Table.Row initialRow = parseCaptionValue(initialSplits[1]);
                    table.rows.add(initialRow);

                    for (int i = 1; i < braceSplits.length; i++) {
                        // Only the last piece still carries the closing brace. The opening brace
                        // of the first row was already consumed by the split on "{".
                        if (i == braceSplits.length - 1)
                            braceSplits[i] = braceSplits[i].replace("}", "");
                        Section.Table.Row row = parseCaptionValue(braceSplits[i]);
                        table.rows.add(row);
                    }

                    section.elements.add(table);
                }
            } else {
                throw new AppException("Unknown custom calculator vars format.");
            }
        }

        // pass the current activity title along with the search params
        String sActivityTitle = getActivityTitle(activity);
        if (sActivityTitle != null) {
            if (newSearchParams == null)
                newSearchParams = new SearchParams();

            newSearchParams.putValue("rdtitle", sActivityTitle);
        }

        Intent intent = new Intent(activity, CustomCalcActivity.class);
        intent.putExtra("data", section);
        intent.putExtra("rd", newSearchParams);

        activity.startActivity(intent);
    }


    /**
     * Displays a ListDetail in the MainActivity, or starts a DetailActivity for a detail without list on small screens.
     * @param context The Context that issues the call.
     * @param listAction The identifier for the list fragment to display, 0 for none.
     * @param listArgs The arguments for the list fragment that determine data display.
     * @param detailAction The identifier for the detail fragment to display, 0 for none.
     * @param detailArgs The arguments for the detail fragment that determine data display.
     * @param primaryAction Defines the primary action passed to the MainActivity.
     */
    public static void startListDetail(Context context, int listAction, Bundle listArgs, int detailAction, Bundle detailArgs, int primaryAction) {
        startListDetail(context, listAction, listArgs, detailAction, detailArgs, primaryAction, false);
    }

    /**
     * Displays a ListDetail in the MainActivity, or starts a DetailActivity for a detail without list on small screens
     * or when a separate detail window is forced.
     * @param context The Context that issues the call.
     * @param listAction The identifier for the list fragment to display, 0 for none.
     * @param listArgs The arguments for the list fragment that determine its data.
     * @param detailAction The identifier for the detail fragment to display, 0 for none.
     * @param detailArgs The arguments for the detail fragment that determine its data.
     * @param primaryAction Defines the primary action passed to the MainActivity.
     * @param forceModalDetail whether a separate detail window shall be opened.
     */
    public static void startListDetail(Context context, int listAction, Bundle listArgs, int detailAction, Bundle detailArgs, int primaryAction, boolean forceModalDetail) {

        // A DetailActivity is started only when there is no list and there is a detail, and then
        // only without the tablet layout or when a separate window is forced. All other
        // combinations go to MainActivity.
        if (listAction == 0 && detailAction != 0 && (!NotfallfibelApp.isTabletLayoutEnabled() || forceModalDetail)) {
            // Start a DetailActivity, if we only have a detail to display on a small screen profile
            // or a separate detail window is requested
            Intent intent = new Intent(context, DetailActivity.class);

            if (detailArgs == null)
                detailArgs = new Bundle();
            // If detailArgs came from the caller, that same Bundle receives "_action". Callers
            // that reuse a Bundle will see the key.
            detailArgs.putInt("_action", detailAction);

            intent.putExtras(detailArgs);
            context.startActivity(intent);
        } else {
            Logger.logInfo("startListDetailActivity()");
            Intent intent = new Intent(context, MainActivity.class);
            // The list is the left pane and the detail is the right pane. A list action or detail
            // action of 0 means that pane is empty.
            intent.putExtra("leftAction", listAction);
            intent.putExtra("leftArgs", listArgs);
            intent.putExtra("rightAction", detailAction);
            intent.putExtra("rightArgs", detailArgs);
            intent.putExtra("primaryAction", primaryAction);
            // SINGLE_TOP delivers the intent to a MainActivity already on top of the task instead
            // of stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the list for indication browsing.
     * @param context The Context that issues the call.
     * @param searchTerm The initial search term for the list.
     */
    public static void showIndications(Context context, String searchTerm) {
        // This goes through the "indicationslist" keyword, so these arguments also become the
        // remembered list for "lastlist".
        Bundle listArgs = new Bundle();
        listArgs.putString("initialsearch", searchTerm);

        startScene(context, "indicationslist", listArgs);
    }

    /**
     * Starts a scene described by a keyword.
     * @param context The Context that issues the call.
     * @param urlid The keyword key.
     * @param extras Call argument extras.
     */
    public static void startScene(Context context, String urlid, Bundle extras) {
        Logger.logInfo("startScene(" + urlid + ")");

        // The extras are copied, so the keys written by the branches below do not end up in the
        // caller's Bundle. The copy is shallow, so contained parcelables are shared.
        Bundle args;
        if (extras != null)
            args = new Bundle(extras);
        else
            args = new Bundle();

        if ("entity".equals(urlid)) {
            // display entity
            startListDetail(context, 0, null, DetailFragmentFactory.DETAIL_ACTION, args, MainActivity.PRIMARY_DETAIL);
        } else if ("entity_window".equals(urlid)) {
            // display entity in a separate detail window
            startListDetail(context, 0, null, DetailFragmentFactory.DETAIL_ACTION, args, MainActivity.PRIMARY_DETAIL, true);
        } else if ("achievements".equals(urlid)) {
            // No extras are passed to this activity.
            context.startActivity(new Intent(context, AchievementsActivity.class));
        } else if ("home".equals(urlid)) {
            // go to home view
            Intent intent = new Intent();
            intent.setClass(context, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(args);
            context.startActivity(intent);
        } else if ("agreement".equals(urlid)) {
            Intent intent = new Intent();
            intent.setClass(context, AgreementActivity.class);
            intent.putExtras(args);
            context.startActivity(intent);
        } else if ("feedback".equals(urlid)) {
            Intent intent = new Intent();
            intent.setClass(context, FeedbackActivity.class);
            if (args != null)
                intent.putExtras(args);

            context.startActivity(intent);
        } else if ("glossarylist".equals(urlid)) {
            Topic topic = new Topic();
            topic.addValue(Topic.TopicId.GLOSSARY, Topic.FieldKind.VALUEENUM);

            ReferenceSet referenceSet = new ReferenceSet();
            referenceSet.addValue(ReferenceSet.ReferenceType.Entities, ReferenceSet.ValueOnlyKind.VALUEENUM);

            // The list keys are written after the caller's extras. A caller value under the same
            // key, such as "favonly", is overwritten, while other keys like "initialsearch" or
            // "rd" pass through.
            args.putBoolean("showaliases", true);
            args.putBoolean("showcatfilter", false);
            args.putBoolean("favonly", false);
            args.putBoolean("collapsegrps", true);
            args.putParcelable("cats", topic);
            args.putBoolean("ingorestars", false);
            args.putBoolean("showkb", false);
            args.putInt("elt", R.string.emptylist_list);
            args.putParcelable("qwhat", referenceSet);

            // This Bundle is the same object handed to MainActivity. "lastlist" reopens it later.
            lastListArgs = args;
            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);
        } else if ("druglist".equals(urlid)) {
            Topic topic = new Topic();
            topic.addValue(Topic.TopicId.DRUGS, Topic.FieldKind.VALUEENUM);

            ReferenceSet referenceSet = new ReferenceSet();
            referenceSet.addValue(ReferenceSet.ReferenceType.DrugTypes, ReferenceSet.ValueOnlyKind.VALUEENUM);
            referenceSet.addValue(ReferenceSet.ReferenceType.Entities, ReferenceSet.ValueOnlyKind.VALUEENUM);

            args.putBoolean("showaliases", true);
            args.putBoolean("showcatfilter", false);
            args.putBoolean("favonly", false);
            args.putBoolean("collapsegrps", true);
            args.putParcelable("cats", topic);
            args.putBoolean("ingorestars", false);
            args.putBoolean("showkb", false);
            args.putInt("elt", R.string.emptylist_list);
            args.putParcelable("qwhat", referenceSet);

            lastListArgs = args;
            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);
        } else if ("bookmarkslist".equals(urlid)) {
            ReferenceSet referenceSet = new ReferenceSet();
            referenceSet.addValue(ReferenceSet.ReferenceType.Entities, ReferenceSet.ValueOnlyKind.VALUEENUM);

            args.putBoolean("favonly", true);
            args.putBoolean("showaliases", false);
            args.putBoolean("showkb", false);
            args.putBoolean("collapsegrps", true);
            args.putParcelable("qwhat", referenceSet);
            args.putBoolean("ingorestars", true);
            args.putInt("elt", R.string.emptylist_bookmarks);
            args.putBoolean("showcatfilter", false);

            lastListArgs = args;
            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);

        } else if ("childlist".equals(urlid)) {
            Topic topic = new Topic();
            topic.addValue(Topic.TopicId.CHILDREN, Topic.FieldKind.VALUEENUM);

            ReferenceSet referenceSet = new ReferenceSet();

            referenceSet.addValue(ReferenceSet.ReferenceType.Entities, ReferenceSet.ValueOnlyKind.VALUEENUM);

            args.putBoolean("showaliases", true);
            args.putBoolean("showcatfilter", false);
            args.putBoolean("favonly", false);
            args.putBoolean("collapsegrps", true);
            args.putParcelable("cats", topic);
            args.putBoolean("ingorestars", false);
            args.putBoolean("showkb", false);
            args.putInt("elt", R.string.emptylist_list);
            args.putParcelable("qwhat", referenceSet);

            lastListArgs = args;
            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);

        } else if ("indicationslist".equals(urlid)) {
            ReferenceSet referenceSet = new ReferenceSet();
            referenceSet.addValue(ReferenceSet.ReferenceType.Indications, ReferenceSet.ValueOnlyKind.VALUEENUM);

            args.putBoolean("showcatfilter", false);
            args.putBoolean("favonly", false);
            args.putBoolean("ingorestars", false);
            args.putBoolean("collapsegrps", false);
            args.putBoolean("showkb", false);
            args.putInt("elt", R.string.emptylist_list);
            args.putParcelable("qwhat", referenceSet);

            lastListArgs = args;

            // The achievement is recorded each time the indication list is opened, before the list
            // starts.
            AchievementTracker.recordSuccess("indopened");
            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);
        } else if ("drugtypeslist".equals(urlid)) {
            ReferenceSet referenceSet = new ReferenceSet();
            referenceSet.addValue(ReferenceSet.ReferenceType.DrugTypes, ReferenceSet.ValueOnlyKind.VALUEENUM);

            args.putBoolean("showcatfilter", false);
            args.putBoolean("favonly", false);
            args.putBoolean("collapsegrps", true);
            args.putBoolean("ingorestars", false);
            args.putBoolean("showkb", false);
            args.putInt("elt", R.string.emptylist_list);
            args.putParcelable("qwhat", referenceSet);

            lastListArgs = args;
            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);
        } else if ("algorithmslist".equals(urlid)) {
            Topic topic = new Topic();
            topic.addValue(Topic.TopicId.ALGORITHMS, Topic.FieldKind.VALUEENUM);

            ReferenceSet referenceSet = new ReferenceSet();
            referenceSet.addValue(ReferenceSet.ReferenceType.Entities, ReferenceSet.ValueOnlyKind.VALUEENUM);

            args.putBoolean("showaliases", true);
            args.putBoolean("showcatfilter", false);
            args.putBoolean("favonly", false);
            args.putBoolean("collapsegrps", true);
            args.putBoolean("ingorestars", false);
            args.putParcelable("cats", topic);
            args.putBoolean("showkb", false);
            args.putInt("elt", R.string.emptylist_list);
            args.putParcelable("qwhat", referenceSet);
            lastListArgs = args;
            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);
        } else if ("respirationlist".equals(urlid)) {
            Topic topic = new Topic();
            topic.addValue(Topic.TopicId.RESPIRATION, Topic.FieldKind.VALUEENUM);

            ReferenceSet referenceSet = new ReferenceSet();

            referenceSet.addValue(ReferenceSet.ReferenceType.Entities, ReferenceSet.ValueOnlyKind.VALUEENUM);

            args.putBoolean("showaliases", true);
            args.putBoolean("showcatfilter", false);
            args.putBoolean("favonly", false);
            args.putBoolean("collapsegrps", true);
            args.putBoolean("ingorestars", false);
            args.putParcelable("cats", topic);
            args.putBoolean("showkb", false);
            args.putInt("elt", R.string.emptylist_list);
            args.putParcelable("qwhat", referenceSet);

            lastListArgs = args;
            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);

        } else if ("scoreslist".equals(urlid)) {
            Topic topic = new Topic();
            topic.addValue(Topic.TopicId.SCORE, Topic.FieldKind.VALUEENUM);

            ReferenceSet referenceSet = new ReferenceSet();

            referenceSet.addValue(ReferenceSet.ReferenceType.Entities, ReferenceSet.ValueOnlyKind.VALUEENUM);

            args.putBoolean("showaliases", true);
            args.putBoolean("showcatfilter", false);
            args.putBoolean("favonly", false);
            args.putBoolean("collapsegrps", true);
            args.putBoolean("ingorestars", false);
            args.putParcelable("cats", topic);
            args.putBoolean("showkb", false);
            args.putInt("elt", R.string.emptylist_list);
            args.putParcelable("qwhat", referenceSet);

            lastListArgs = args;

            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);
        } else if ("search".equals(urlid)) {
            ReferenceSet referenceSet = new ReferenceSet();
            referenceSet.addValue(ReferenceSet.ReferenceType.Entities, ReferenceSet.ValueOnlyKind.VALUEENUM);
            referenceSet.addValue(ReferenceSet.ReferenceType.DrugTypes, ReferenceSet.ValueOnlyKind.VALUEENUM);
            referenceSet.addValue(ReferenceSet.ReferenceType.Indications, ReferenceSet.ValueOnlyKind.VALUEENUM);

            args.putBoolean("showcatfilter", false);
            args.putBoolean("collapsegrps", true);
            args.putBoolean("opensearch", true);
            args.putBoolean("favonly", false);
            args.putBoolean("ingorestars", true);
            args.putBoolean("showaliases", true);
            args.putBoolean("showkb", false);
            args.putInt("elt", R.string.emptylist_list);
            args.putParcelable("qwhat", referenceSet);

            lastListArgs = args;
            startListDetail(context, DetailFragmentFactory.LIST_ACTION, args, 0, null, MainActivity.PRIMARY_MASTER);
        } else if ("lastlist".equals(urlid)) {
            // With no stored list, an empty Bundle is stored first, so the recursive call takes
            // the else branch. That call opens list 100 with just the extras.
            if (lastListArgs == null) {
                if (extras == null)
                    extras = new Bundle();

                lastListArgs = new Bundle();

                startScene(context, urlid, extras); // now handled by the branch below
            } else {
                // merge the new extras into the last list arguments
                if (extras != null)
                    lastListArgs.putAll(extras);

                startListDetail(context, DetailFragmentFactory.LIST_ACTION, lastListArgs, 0, null, MainActivity.PRIMARY_MASTER);
            }
        } else if ("settings".equals(urlid)) {
            // The settings screen gets no extras.
            Intent intent = new Intent();
            intent.setClass(context, PreferencesActivity.class);
            context.startActivity(intent);
        } else {
            Logger.logErrorAndThrow("Requested special link id not found: " + urlid);
        }

    }

    /**
     * Starts a scene based on a keyword.
     * @param context The Context that issues the call.
     * @param urlid The keyword key.
     */
    public static void openScene(Context context, String urlid) {
        startScene(context, urlid, null);
    }

    /**
     * Starts a scene based on a keyword, passing the search parameters as "rd".
     * @param context The Context that issues the call.
     * @param urlId The keyword key.
     * @param searchParams The search parameters to pass on.
     */
    public static void displaySpecial(Context context, String urlId, SearchParams searchParams) {
        Logger.logInfo("displaySpecial(" + urlId + ")");

        Bundle listArgs = new Bundle();
        // "rd" is stored even when the search params are null. startScene copies this Bundle
        // before adding its own keys.
        listArgs.putParcelable("rd", searchParams);

        startScene(context, urlId, listArgs);
    }

    /**
     * Tries to find an Activity title.
     * @param activity The current activity.
     * @return The title, or null if it is empty or equals the app name.
     */
    private static String getActivityTitle(Activity activity) {
        // A title that is empty or equal to the app name counts as no title.
        CharSequence currentTitle = activity.getTitle();
        String title = null;
        if (currentTitle != null && currentTitle.length() > 0) {
            title = currentTitle.toString();
            if (title.equals(activity.getString(R.string.app_name)))
                title = null;
        }
        return title;
    }

    /**
     * Opens the list for full text search.
     * @param context The Context that issues the call.
     * @param searchTerm The initial search term for the list.
     */
    public static void showSearch(Context context, String searchTerm) {
        // This goes through the "search" keyword, so these arguments also become the remembered
        // list for "lastlist".
        Bundle listArgs = new Bundle();
        listArgs.putString("initialsearch", searchTerm);

        startScene(context, "search", listArgs);

    }
}
