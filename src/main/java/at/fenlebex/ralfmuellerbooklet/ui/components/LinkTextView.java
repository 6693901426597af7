/*
 * A text view that styles parts of its text and makes them clickable. Matches are found by regular
 * expression, by whole word, or by a simple tag whose markup is stripped. Each highlight method
 * copies the current text into a SpannableStringBuilder, adds style spans and a LinkSpan through
 * applySpan, and writes the text back with setText, so calls stack on earlier results. Every link
 * is also kept in a list. A tap that hits no link follows the only link, or opens a popup to
 * choose among several. The touch and click flags make sure one tap fires a link once and does not
 * also trigger the view's own click listener.
 */
package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.galmerel.lib.Logger;
import com.galmerel.lib.ui.views.FontFitTextView;
import com.galmerel.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A extended (BUT NOT HTML!) text view that allows to link parts of the text. Use it as you would with a normal TextView.
 * Parts of the text can be styled and linked by pattern, by word or by a simple tag like &lt;s&gt;text&lt;/s&gt;.
 */
public class LinkTextView extends FontFitTextView implements View.OnClickListener {
    /**
     * A class that styles/formats a link (colors, bold, ...)
     */
    public static class SpanStyle {

        /**
         * The Boolean, Integer and Float fields are nullable, and null means that style is not
         * applied. An imageResId of 0 means no image.
         */
        public Boolean underline;
        public Boolean italic;
        public Boolean bold;
        public Integer color;
        public Float sizeRatio;
        public int imageResId;
    }

    /**
     * Set by LinkSpan after a link fires, so the view-level click that follows on the same tap is
     * swallowed once in onClick.
     */
    private boolean suppressNextClick;
    private OnClickListener clickListener;
    /**
     * Holds the last compiled regex, keyed by its source text and case flag, so repeated calls
     * with the same pattern skip recompiling.
     */
    Pattern pattern;
    String lastPatternText;
    boolean lastCaseSensitive;
    /**
     * Compiled tag regexes, created lazily and keyed by tag name.
     */
    HashMap<String,Pattern> tagPatterns;
    /**
     * Every link registered so far, in the order it was added. highlight calls only ever append to
     * it. A tap outside any link uses this list.
     */
    private List<LinkTextViewItemSelectionActivity.SelectionItem> linkItems;
    /**
     * True only while super.onTouchEvent runs, so LinkSpan can tell the movement method's second
     * dispatch apart from the first.
     */
    private boolean inTouchEvent;
    /**
     * Set when the framework cancels a long press and cleared on ACTION_DOWN. While set, the
     * release does not open links.
     */
    private boolean longPressed;
    ScaleGestureDetector scaleDetector;
    /**
     * Pixel bounds for pinch zoom. A change is applied inside them, or when it moves the size back
     * toward the range from outside.
     */
    static final int MIN_TEXT_SIZE = 10, MAX_TEXT_SIZE = 50;


    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Turns a style into a list of spans for one range. Returns null for a null style, and then
     * applySpan adds no styling.
     */
    private List<CharacterStyle> createSpans(SpanStyle spanStyle) {
        List<CharacterStyle> spans = null;
        if (spanStyle != null) {
            spans = new ArrayList<CharacterStyle>();
            if (spanStyle.imageResId!=0)
                spans.add(new ImageSpan(getContext(),spanStyle.imageResId));
            if (spanStyle.underline != null && spanStyle.underline) {
                spans.add(new UnderlineSpan());
            }
            if (spanStyle.color != null)
                spans.add(new ForegroundColorSpan(spanStyle.color));
            if (spanStyle.sizeRatio != null) {
                spans.add(new RelativeSizeSpan(spanStyle.sizeRatio));
            }
            if (spanStyle.italic != null && spanStyle.italic) {
                spans.add(new StyleSpan(Typeface.ITALIC));
            }
            if (spanStyle.bold != null && spanStyle.bold) {
                spans.add(new StyleSpan(Typeface.BOLD));
            }
        }
        return spans;
    }

    /**
     * Parses an attribute string such as a="1" b='2' into a map. Spaces in names are dropped, and
     * '=' ends the name. A single or double quote opens the value, and the same quote closes it.
     * The character right after a closing quote is consumed by the reset branch, so pairs are
     * expected to be separated by one character such as a space. The last pair is stored after the
     * loop. A blank input gives null, not an empty map.
     */
    private Map<String, String> parseAttributes(String attributeStr) {
        Map<String, String> vars = null;
        if (!StringUtils.isBlank(attributeStr)) {
            vars = new HashMap<String, String>();
            boolean inName = true, inValue = false;
            StringBuilder name = new StringBuilder(), val = new StringBuilder();
            String currName = null, currValue = null;
            char c;
            int len = attributeStr.length();
            char quote=0;
            for (int i = 0; i < len; i++) {
                c=attributeStr.charAt(i);
                if (inName){
                    // A space inside a name is skipped, so "my name" becomes "myname".
                    if (c==' '){
                        // Skip. Don't delete space!
                    } else if (c=='=') {
                        // Name done
                        currName = name.toString();
                        inName = false;
                        inValue = true;
                    } else {
                        name.append(c);
                    }
                } else if (inValue){
                    // Before the opening quote, leading spaces are ignored and only a quote
                    // character can start the value. Any other character is added to the value.
                    if (quote==0 && (c=='\'' || c=='"')){
                        // Begins
                        quote = c;
                    } else if (quote==0 && c==' '){
                        // skip & wait for text
                    } else if (quote==0 && (c=='\'' || c=='"' || c==' ')){
                        // unexpected tag. Error
                        Logger.logErrorAndThrow("Error parsing xml tag parameters.");
                        return null;
                    } else if (c==quote) {
                        // Text complete
                        currValue = val.toString();
                        inValue = false;
                        inName = false;
                        quote = 0;
                    } else {
                        val.append(c);
                    }
                } else {
                    // Apply & reset
                    vars.put(currName,currValue);
                    // Reached on the first character after a closing quote. The finished pair is
                    // stored and the state returns to reading a name.
                    currName = null;
                    currValue = null;
                    quote = 0;
                    inName = true;
                    inValue = false;
                    name = new StringBuilder();
                    val = new StringBuilder();
                }
            }
            // Stores the final pair, which has no trailing character to trigger the reset branch.
            // A name whose value was never closed is left out.
            if (currName!=null && currValue!=null)
                vars.put(currName,currValue);
        }
        return vars;
    }

    /**
     * Sets every style span on [spanStart, spanEnd). When a listener is given, it also adds a
     * LinkSpan and registers it. text must be the string that these offsets index, because
     * textBefore and textAfter are cut from it.
     */
    private void applySpan(SpannableStringBuilder sb, int spanStart, int spanEnd, SpanStyle style,LinkSpan.LinkListener listener, String matchGroup, Map<String,String> vars, String text) {
        List<CharacterStyle> spans = createSpans(style);
        if (spans != null)
            for (CharacterStyle span : spans)
                sb.setSpan(span, spanStart, spanEnd, 0);
        if (listener != null) {
            // For "go home now" with the span at 3..7, textBefore is "go " and textAfter is "
            // now".
            String textBefore = text.subSequence(0, spanStart).toString();
            String textAfter = text.subSequence(spanEnd, text.length()).toString();
            LinkSpan linkSpan = new LinkSpan(listener, matchGroup, vars,textBefore,textAfter);
            sb.setSpan(linkSpan, spanStart, spanEnd, 0);
            registerLink(matchGroup, listener, linkSpan);
            // Without LinkMovementMethod, taps never reach ClickableSpan.onClick, so the link
            // would stay inert.
            ensureLinkMovement(); // this is an important call!!!
        }
    }

    /**
     * A null listener adds nothing here, so styled text without a listener is not offered in the
     * selection popup.
     */
    private void registerLink(String matchGroup, LinkSpan.LinkListener listener, LinkSpan span) {

        if (listener != null) {
            if (linkItems == null) linkItems = new ArrayList<LinkTextViewItemSelectionActivity.SelectionItem>();
            linkItems.add(new LinkTextViewItemSelectionActivity.SelectionItem(matchGroup, listener,span));
        }
    }

    /**
     * Replaces any other movement method, but keeps an existing LinkMovementMethod.
     */
    private void ensureLinkMovement() {
        MovementMethod m = getMovementMethod();
        if (m == null || !(m instanceof LinkMovementMethod)) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public boolean isInTouchEvent() {
        return inTouchEvent;
    }

    /**
     * Marks the matches of the pattern using the given style and the listener.
     * @param pattern   A regular expression pattern.
     * @param captureGroupNr    The capture group to be used. Start with 0 for the whole statement.
     * @param caseSensitive     Match case sensitive if true.
     * @param firstOnly         Stop after one match.
     * @param graphicStyle
     * @param listener
     * @return true if anything matched
     */
    public boolean highlightPattern(String pattern, int captureGroupNr, boolean caseSensitive, boolean firstOnly, SpanStyle graphicStyle, LinkSpan.LinkListener listener, Map<String,String> vars) {
        String text = getText().toString();
        SpannableStringBuilder sb = SpannableStringBuilder.valueOf(getText());
        boolean result = false;
        // The pattern is recompiled only when its text or the case flag changed. DOTALL is always
        // set, so '.' also matches line breaks.
        if (!pattern.equals(lastPatternText)||!(lastCaseSensitive==caseSensitive))
            this.pattern = Pattern.compile(pattern,caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        lastPatternText = pattern;
        lastCaseSensitive = caseSensitive;
        Matcher matcher = this.pattern.matcher(text);
        int spanStart,spanEnd;
        String match;
        while (matcher.find()) {
            spanStart = matcher.start(captureGroupNr);
            // start() returns -1 when the chosen group took no part in this match, and such a
            // match is skipped.
            if (spanStart==-1) continue;
            spanEnd = matcher.end(captureGroupNr);
            match = text.substring(spanStart,spanEnd);
            applySpan(sb, spanStart, spanEnd, graphicStyle, listener, match, vars, text);
            result = true;

            if (firstOnly) {
                break;
            }
        }
        // The text is written back even when nothing matched.
        setText(sb);
        return result;
    }

    public boolean highlightTag(String tag, SpanStyle graphicStyle, LinkSpan.LinkListener listener){
        CharSequence text = getText();
        String stext = text.toString();
        boolean result = false;
        // A cheap check before any regex work: if the exact-case opening "<tag" is absent, the
        // text and the result stay unchanged.
        if (stext.indexOf("<"+tag)>=0) {
            SpannableStringBuilder sb = SpannableStringBuilder.valueOf(text);
            if (tagPatterns==null)
                tagPatterns = new HashMap<String, Pattern>();
            Pattern tagPattern = tagPatterns.get(tag);
            if(tagPattern==null){
                // Group 1 holds the attributes and group 2 the inner text, both matched lazily.
                // The closing tag may contain whitespace after the slash.
                tagPattern = Pattern.compile("<"+tag+"\\s*(.*?)\\s*>(.*?)</\\s*"+tag+">", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                tagPatterns.put(tag,tagPattern);
            }
            Matcher matcher = tagPattern.matcher(stext);
            int stripStart,stripEnd;
            String fullMatchGroup,matchGroup,attributeMatch;
            int removedChars = 0;
            while (matcher.find()) {
                fullMatchGroup = matcher.group(0);
                // Attribute string
                attributeMatch = matcher.group(1);
                matchGroup = matcher.group(2);
                // The matcher runs on the original string, but sb shrinks with each stripped tag,
                // so the offsets are shifted back by the characters already removed.
                sb = sb.replace(matcher.start()-removedChars,matcher.end()-removedChars,matchGroup);
                stext = stext.replace(fullMatchGroup, matchGroup);

                // Example: in "a <s x='1'>b</s> c" the match spans 2..16 and the inner text is
                // "b". The start is 2, removedChars grows by 13, and the end is 16 - 13 = 3, which
                // covers just "b" in "a b c".
                stripStart = matcher.start()-removedChars;
                removedChars += fullMatchGroup.length() - matchGroup.length();

                stripEnd = matcher.end()-removedChars;
                // Tags are stripped in every case, but spans are added and true is returned only
                // when a style or a listener is given.
                if (graphicStyle != null || listener != null) {
                    applySpan(sb, stripStart, stripEnd, graphicStyle, listener, matchGroup, parseAttributes(attributeMatch), stext);
                    result=true;
                }
            }
            setText(sb);
        }
        return result;
    }
    /**
     *
     * @param matchText The word (without space) you want to match
     * @param caseSensitive
     * @param firstOnly
     * @param graphicStyle
     * @param listener
     * @return true if the word was found
     */
    public boolean highlightWord(String matchText, boolean caseSensitive, boolean firstOnly, SpanStyle graphicStyle, LinkSpan.LinkListener listener, Map<String,String> vars) {
        // Group 2 is the word itself. It must start the text or follow a non-word character or
        // underscore, and it must end the text or be followed by one. An optional "s" may come in
        // between. In "two cats." the word "cat" matches, and only "cat" (4..7) is highlighted.
        String pattern = "(^|\\W|_)(" + Pattern.quote(matchText) + ")s?($|\\W|_)";
        return highlightPattern(pattern, 2, caseSensitive, firstOnly, graphicStyle, listener, vars);
    }

    public void suppressNextClick(){
        suppressNextClick = true;
    }


    public void initScaleDetector(){
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The gesture's own factor decides only the direction. Each event scales by a
                // fixed 1.1 when the fingers spread and by 0.95 when they pinch.
                float stepSize = 1.0f+1.0f/10f;
                float backStepSize = 1.0f-1.0f/20f;
                float scale = detector.getScaleFactor();
                if (scale>1.0f) scale=stepSize;
                else if (scale<1.0f) scale=backStepSize;

                float newSize = getTextSize()*scale;
                // Example: at 48px, growing gives 52.8, which is at or above 50 while still
                // growing, so the size stays 48. At 52px, shrinking to 49.4 is allowed.
                if ((newSize<MAX_TEXT_SIZE && newSize>MIN_TEXT_SIZE)
                    || (newSize>=MAX_TEXT_SIZE && scale<1.0f)
                        || (newSize<=MIN_TEXT_SIZE && scale>1.0f) ){
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                }

                invalidate();
                // Returning false leaves the event unhandled, so the detector keeps accumulating
                // the factor from the last handled event.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        longPressed=true;
    }

    @Override
    public void onClick(View v) {
        // A tap that just fired a LinkSpan has set the flag. That one click is dropped and the
        // flag is cleared.
        if (suppressNextClick){
            suppressNextClick=false;
        } else{
            if (clickListener!=null) clickListener.onClick(v);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event before any link handling, but only after
        // initScaleDetector has been called.
        if (scaleDetector!=null) scaleDetector.onTouchEvent(event);
        if (event.getAction()==MotionEvent.ACTION_DOWN)
            longPressed=false;
        if (event.getAction()==MotionEvent.ACTION_UP && !longPressed) {
            // If the movement method did not handle the touch, show the links of the text.
            if (getMovementMethod() != null && !getMovementMethod().onTouchEvent(this, (Spannable)getText(), event)) {
                if (linkItems != null && linkItems.size()>0) {
                    // With one registered link it fires at once with a null widget, so LinkSpan
                    // skips the touch and click checks.
                    if (linkItems.size()==1) {
                        // Only one link. Just follow directly.
                        linkItems.get(0).span.onClick(null);
                    } else{
                        // Multiple links -> let the user select one
                        Intent intent = new Intent(getContext(), LinkTextViewItemSelectionActivity.class);
                        // The popup reads this static field in onCreate, so it has to be set
                        // before startActivity.
                        LinkTextViewItemSelectionActivity.pendingItems = linkItems;
                        getContext().startActivity(intent);
                    }
                }

            }
        }

        // The flag is raised only around super.onTouchEvent, where the movement method dispatches
        // the same tap a second time.
        inTouchEvent = true;
        boolean result = super.onTouchEvent(event);
        inTouchEvent = false;

        return result;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
        super.setOnClickListener(this);
    }


}
