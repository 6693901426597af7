/*
 * A clickable span that carries one link's matched text, attribute map and surrounding text, and
 * hands them to its listener when clicked. It works with LinkTextView so that one tap fires the
 * listener once and does not also reach the view's own click listener.
 */
package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;

import java.util.Map;

public class LinkSpan extends ClickableSpan {

    public interface LinkListener {
        /**
         * Receives the matched text, the parsed tag attributes (null when there are none) and the
         * full text before and after the link.
         */
        void onLinkClicked(String regexMatchGroup, Map<String, String> vars, String textBefore, String textAfter);
    }

    private final LinkListener listener;
    final String matchedText;
    final Map<String, String> attributes;
    final String textBefore;
    final String textAfter;

    public LinkSpan(LinkListener listener, String matchedText, Map<String, String> attributes, String textBefore, String textAfter){
        this.listener = listener;
        this.matchedText = matchedText;
        this.attributes=attributes;
        this.textBefore=textBefore;
        this.textAfter=textAfter;
    }

    @Override
    public void onClick(View widget) {
        // LinkTextView.onTouchEvent calls the movement method once itself and again through
        // super.onTouchEvent. The second call comes while inTouchEvent is set and is dropped here.
        // The first call marks the view so its next onClick is swallowed. A null widget, as when
        // the selection popup calls this, skips both checks.
        if (widget instanceof LinkTextView) {
            if (((LinkTextView)widget).isInTouchEvent()) {
                // Clicks fired during the view's own touch handling are ignored.
                return;
            }
            ((LinkTextView)widget).suppressNextClick();
        }
        if (listener != null) {
            AchievementTracker.recordSuccess("linkfollowed");
            listener.onLinkClicked(matchedText, attributes,textBefore,textAfter);
        }
    }

    /**
     * ClickableSpan otherwise colours and underlines the text. Leaving this empty keeps the spans
     * from SpanStyle in charge of the look.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        // Keeps the text's own look instead of the default link style.
    }
}
