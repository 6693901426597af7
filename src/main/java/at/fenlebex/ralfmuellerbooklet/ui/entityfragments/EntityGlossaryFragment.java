/*
 * Shows one glossary term. onCreateView inflates the layout and looks up its views, and every
 * onStart loads the entry and fills those views. Plain synonyms and abbreviations each go to their
 * own view, which is hidden when the list is empty. The first indication opens a search in the
 * indications list. A definition from an asset is shown as HTML in a WebView, and links tapped
 * there go to other apps. Any other definition goes to a LinkTextView with drug and synonym links.
 * See-also references are split by their highlight flag into a top list and a bottom list of
 * tappable labels.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.GlossaryEntry;
import at.fenlebex.ralfmuellerbooklet.entry.LinkTarget;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary.Term;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.ui.components.DrugLinkFormatter;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.ui.UiUtils;
import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EntityGlossaryFragment extends BaseDisplayEntityFragment {

    /**
     * Holds the highlighted references and the indication link; it is made visible when either one
     * is shown.
     */
    LinearLayout topReferencesWrapper;
    LinearLayout bottomReferencesWrapper;
    /**
     * Used only for definitions that come from an asset; otherwise it is hidden.
     */
    WebView webViewDefinition;
    LinkTextView textViewDefinition;
    TextView textViewSynonyms;
    TextView textViewAbbrevs;
    TextView textViewInds;

    private void displayData(GlossaryEntry entry) {
        setTitle(entry.getPrimaryName());

        Term term = entry.getEntity();
        if (term != null) {
            List<String> synonyms = term.filterSynonyms(false, null, false, null, null);
            if (synonyms != null && synonyms.size() > 0) {
                // A single synonym is shown alone in italics; two or more get a bold heading and
                // one line each.
                if (synonyms.size() == 1)
                    textViewSynonyms.setText(Html.fromHtml("<i>" + synonyms.get(0) + "</i>"));
                else {
                    final String synonymsStr = CollectionUtils.join(synonyms, "<br />");
                    textViewSynonyms.setText(Html.fromHtml("<b>Synonyme</b><br /><i>" + synonymsStr
                                    + "</i>"));
                }
                textViewSynonyms.setVisibility(View.VISIBLE);
            } else
                textViewSynonyms.setVisibility(View.GONE);

            final List<String> abbrevs = term.filterSynonyms(true, null, false, null, null);
            if (abbrevs != null && abbrevs.size() > 0) {
                // For example, abbreviations ["A", "B"] show a bold "Abk.:" followed by "A, B" in
                // italics.
                final String abbrevsStr = CollectionUtils.join(abbrevs, ", ");
                textViewAbbrevs.setText(Html.fromHtml("<b>Abk.:</b> <i>" + abbrevsStr + "</i>"));
                textViewAbbrevs.setVisibility(View.VISIBLE);
            } else
                textViewAbbrevs.setVisibility(View.GONE);

            final String definition = term.getDefinition();
            // A blank definition shows a grey italic placeholder instead.
            if (StringUtils.isBlank(definition)) {
                textViewDefinition.setText("(Noch keine Beschreibung verfügbar.)");
                textViewDefinition.setTextColor(Color.GRAY);
                textViewDefinition.setTypeface(null, Typeface.ITALIC);
            } else {
                // Asset definitions are HTML and are loaded with the defs asset folder as base
                // URL, so relative references inside them resolve there.
                if (term.isFromAsset()) {
                    webViewDefinition.setVisibility(View.VISIBLE);
                    textViewDefinition.setVisibility(View.GONE);

                    webViewDefinition.getSettings().setSupportZoom(true);
                    // Zoom out if the content width is greater than the width of the viewport
                    webViewDefinition.getSettings().setLoadWithOverviewMode(true);
                    webViewDefinition.loadDataWithBaseURL("file:///android_asset/defs/", definition,
                            "text/html", "utf-8", null);
                } else {
                    webViewDefinition.setVisibility(View.GONE);
                    textViewDefinition.setVisibility(View.VISIBLE);

                    textViewDefinition.setText(definition);
                    // Drug and synonym links are applied only to definitions shown as text.
                    formatLinkTextViews(textViewDefinition);
                }
            }

            final List<String> inds = term.filterSynonyms(null, true, null, null, null);
            if (inds != null && inds.size() > 0) {
                // Only the first indication is passed on, as the initial search text of the
                // indications list scene.
                final String first = inds.iterator().next();
                textViewInds.setVisibility(View.VISIBLE);
                textViewInds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Bundle b = new Bundle();
                        b.putString("initialsearch", first);
                        SceneLauncher.startScene(getActivity(), "indicationslist", b);
                    }
                });
                topReferencesWrapper.setVisibility(View.VISIBLE);
            }

            final List<LinkTarget> refs = term.getSeeAlso();
            final List<LinkTarget> highlightedRefs = new ArrayList<LinkTarget>();
            final List<LinkTarget> otherRefs = new ArrayList<LinkTarget>();

            // Each reference goes into exactly one of the two lists, chosen by its highlight flag.
            for (LinkTarget ref : refs) {
                if (ref.isHighlight())
                    highlightedRefs.add(ref);
                else
                    otherRefs.add(ref);
            }

            // Labels are added only while a wrapper holds at most one child; once it has grown
            // past that, a later onStart does not append its list again.
            if (highlightedRefs.size() > 0 && topReferencesWrapper.getChildCount() <= 1)
                makeRefsList(topReferencesWrapper, highlightedRefs);
            if (otherRefs.size() > 0 && bottomReferencesWrapper.getChildCount() <= 1)
                makeRefsList(bottomReferencesWrapper, otherRefs);
        }
    }

    /**
     * Applies drug-link formatting without an entity, then links the entry's own synonyms as
     * "clickable" in textViewDefinition. If no term matches the entry's XML id, linkTerms gets
     * null.
     */
    private void formatLinkTextViews(LinkTextView... textviews) {
        DrugLinkFormatter.applyFormatting(getActivity(), null, textviews);

        final GlossaryEntry entry = (GlossaryEntry) getEntity();
        if (entry != null) {
            final String entryId = entry.getXmlId();
            if (entryId != null) {
                Term term = SynonymDictionary.getInstance().getTermById(entryId);

                if (term != null)
                    DrugLinkFormatter.linkTerms(term.getSynonyms(), "clickable",
                            getActivity(), textViewDefinition);
                else
                    DrugLinkFormatter.linkTerms(null, "clickable", getActivity(),
                            textViewDefinition);

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.entity_glossary, container, false);
        // The views are looked up right after inflating, so the fields are set before displayData
        // runs from onStart.
        loadViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads the entry and fills the views again.
        loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {
            @Override
            public void onEntityLoadFinished(Element entity) {
                displayData((GlossaryEntry) entity);
            }
        });
    }

    private void loadViews() {
        textViewSynonyms = (TextView) rootView.findViewById(R.id.textViewSynonyms);
        textViewAbbrevs = (TextView) rootView.findViewById(R.id.textViewAbbrevs);
        textViewInds = (TextView) rootView.findViewById(R.id.textViewInds);
        textViewDefinition = (LinkTextView) rootView.findViewById(R.id.textViewDefinition);
        webViewDefinition = (WebView) rootView.findViewById(R.id.webViewDefinition);
        // Links in the definition are opened by an external viewer
        webViewDefinition.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent();
                i.setData(Uri.parse(url));
                i.setAction(android.content.Intent.ACTION_VIEW);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    // no app opens this link, so it is not followed
                }
                // Returning true keeps the WebView from loading the URL itself, whether or not an
                // app took it.
                return true;
            }
        });
        bottomReferencesWrapper = (LinearLayout) rootView.findViewById(R.id.bottomReferencesWrapper);
        topReferencesWrapper = (LinearLayout) rootView.findViewById(R.id.topReferencesWrapper);
    }

    /**
     * Adds one underlined, padded label per reference, with an optional icon on its left; tapping
     * a label opens the reference's URI. Without an attached activity there is no context for the
     * labels, so nothing is added. A null list is treated as empty.
     */
    private void makeRefsList(final ViewGroup parent, List<LinkTarget> refs) {
        if (getActivity() == null)
            return;

        if (refs == null)
            refs = new ArrayList<LinkTarget>();

        final int NUM = refs.size();
        final LinearLayout.LayoutParams relParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // The density-independent paddings are converted to pixels so the spacing scales with the
        // screen.
        final int padding = UiUtils.dpToPx(8);
        final int iconPad = UiUtils.dpToPx(5);
        for (int i = 0; i < NUM; i++) {
            final LinkTarget ref = refs.get(i);
            final TextView label = new TextView(getActivity());

            label.setLayoutParams(relParams);
            label.setPadding(0, padding, 0, padding);
            label.setTextSize(20);
            label.setBackgroundResource(R.drawable.label);

            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SceneLauncher.displayUrl(getActivity(), ref.toUri());
                }
            });

            final SpannableString sstr = new SpannableString(ref.getLabel());
            sstr.setSpan(new UnderlineSpan(), 0, sstr.length(), 0);

            label.setText(sstr);

            // An icon is drawn only for a resource id above 0.
            if (ref.getIconResource() > 0) {
                label.setCompoundDrawablesWithIntrinsicBounds(ref.getIconResource(), 0, 0, 0);
                label.setCompoundDrawablePadding(iconPad);
            }

            parent.addView(label);
            // The parent becomes visible only once a label is added, so an empty list leaves its
            // visibility unchanged.
            parent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void update(int answer, int requestCode, Bundle extras) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
