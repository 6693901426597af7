/*
 * A popup that lists link choices handed over in the static pendingItems field. Each choice is
 * shown as a LinkTextView with a short piece of the surrounding text, and the link part is styled
 * through a stripped <s> tag. Tapping an item fires its LinkSpan and closes the popup, and so does
 * tapping the background. With no pending items it finishes straight away.
 */
package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import at.fenlebex.ralfmuellerbooklet.core.logic.TextStyles;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.util.StringUtils;

import java.util.List;

/**
 * Displays LinkTextView links and allows selection in a popup. Each item shows the link with a bit of the text around it.
 * Clicking outside of the items closes the popup.
 */
public class LinkTextViewItemSelectionActivity extends Activity {

    /**
     * Set by LinkTextView just before it starts this activity, and read in onCreate.
     */
    public static List<SelectionItem> pendingItems;
    private static final int MAX_LINE_LENGTH=25;

    public static class SelectionItem {
        String text;
        LinkSpan span;
        LinkSpan.LinkListener listener;
        public SelectionItem(String text, LinkSpan.LinkListener listener,LinkSpan span){
            this.span=span;
            this.text=text;
            this.listener=listener;
        }
    }

    /**
     * Walks back from the end of the tag-stripped text for at most 26 characters and stops at a
     * line break. An ellipsis is prefixed when no break was hit and text was cut off. Example: a
     * 40-character string with no break gives "…" plus its last 26 characters, while "Hi\nThis is
     * a test" gives "This is a test".
     */
    private String lastLine(String s) {
        if (!StringUtils.isBlank(s)) {
            String str = StringUtils.stripTags(s);
            int len = str.length();
            char c;
            StringBuilder res = new StringBuilder();
            boolean wasLineBreak = false;
            int i = len - 1;
            int n=0;
            for(;i>=0 && n<(MAX_LINE_LENGTH+1); i--,n++){
                c = str.charAt(i);
                if (c=='\n' || c=='\r') {
                    wasLineBreak = true;
                    break;
                }
                res.insert(0,c);
            }
            if ((!wasLineBreak || i==-1) && n<len)
                res.insert(0,'\u2026');
            return res.toString();
        }
        return "";
    }

    /**
     * Returns the first line of the tag-stripped text, cut to 25 characters with a trailing
     * ellipsis. An empty array from split gives "".
     */
    private String firstLine(String s) {
        if (StringUtils.isBlank(s)) return "";
        String str = StringUtils.stripTags(s);
        String[] lines = str.split("\\r?\\n");
        if (lines.length>=1){
            str=lines[0];
            if (str.length()>MAX_LINE_LENGTH) str=str.substring(0,MAX_LINE_LENGTH)+'\u2026';
        } else
            str="";
        return str;
    }

    private void populateItems() {
        /* Fill up the layout with link text view items. Each item represents the respective link. */
        if (pendingItems!=null && pendingItems.size()>0) {
            LinearLayout itemsRoot = (LinearLayout) findViewById(R.id.linearLayoutItemsRoot);
            for(int i=0;i<pendingItems.size();i++) {
                View itemView = buildItemView(pendingItems.get(i),i);
                itemsRoot.addView(itemView);
            }
        } else finish();
    }

    private View buildItemView(SelectionItem item,int index){
        LayoutInflater inflater = getLayoutInflater();
        LinkTextView itemView = (LinkTextView) inflater.inflate(R.layout.ltvitemselection_item, null);
        // The padding is saved first because setting a background drawable can replace it with the
        // drawable's own padding.
        int paddB=itemView.getPaddingBottom(),paddT=itemView.getPaddingTop(),
            paddR=itemView.getPaddingRight(),paddL=itemView.getPaddingLeft();
        if (index%2==0)
            itemView.setBackgroundResource(R.drawable.area);
        else
            itemView.setBackgroundResource(R.drawable.areadark);
        itemView.setPadding(paddL,paddT,paddR,paddB);
        String textBefore = lastLine(item.span.textBefore);
        String textAfter = firstLine(item.span.textAfter);
        // The link text is wrapped in <s> so that highlightTag strips the tag and styles only that
        // part.
        itemView.setText(textBefore + "<s>" + item.text + "</s>" + textAfter);
        // The listener is null, so the item text is only styled. Clicks are handled by the item's
        // own click listener.
        itemView.highlightTag("s", TextStyles.get("wanted"), null);
        itemView.setTag(item);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionItem item = (SelectionItem) view.getTag();
                // A null widget makes LinkSpan skip its touch and click checks and call the
                // listener directly.
                item.span.onClick(null);
                LinkTextViewItemSelectionActivity.this.finish();
            }
        });
        return itemView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ltvitemselection);
        /* Clicking the popup background closes it */
        View rootView = findViewById(R.id.root);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 finish();
            }
        });
        populateItems();
    }
}
