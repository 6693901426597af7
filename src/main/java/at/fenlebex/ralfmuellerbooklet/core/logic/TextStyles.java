/*
 * Maps a style name to a LinkTextView.SpanStyle, builds each style on its first request and caches
 * it by name, so later calls return the same instance. A style sets one or more of underline,
 * bold, italic, color and sizeRatio. An unrecognized name is passed to Logger.logErrorAndThrow.
 */
package at.fenlebex.ralfmuellerbooklet.core.logic;

import android.graphics.Color;

import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;

import java.util.HashMap;
import java.util.Map;

public class TextStyles {

	/**
	 * Cached styles are shared objects: a caller that changes a returned SpanStyle changes it for
	 * every later get of that name.
	 */
	private static Map<String, LinkTextView.SpanStyle> styleCache = new HashMap<String, LinkTextView.SpanStyle>();

	public static LinkTextView.SpanStyle get(String name) {
		LinkTextView.SpanStyle out = styleCache .get(name);
		if(out==null) {
			out = new LinkTextView.SpanStyle();
			if("clickable".equals(name)) {
				out.underline = true;
			} else if("drug_cave".equals(name)) {
				// Reads the color from the app resources through the PrefsApplication context, so
				// that context must be in place on the first request.
				out.color = PrefsApplication.getContext().getResources().getColor(R.color.text_drugs_cave);
			} else if("bold".equals(name)) {
				out.bold = true;
			} else if("gray".equals(name)) {
				out.color = Color.GRAY;
			} else if("red".equals(name)) {
				out.color = Color.RED;
			} else if("smaller".equals(name)) {
				out.sizeRatio = 0.8f;
			} else if("selectedtext".equals(name)) {
				out.sizeRatio = 1.2f;
				out.underline = true;
			} else if("italic".equals(name)) {
				out.italic = true;
			} else if("calcresult".equals(name)) {
				out.color = Color.rgb(0, 150, 0);
				out.sizeRatio = 1.3f;
				out.bold = true;
			} else if("calcresult2".equals(name)) {
				out.color = Color.rgb(128, 128, 128);
				out.sizeRatio = 1.0f;
				out.bold = true;
			} else if("wanted".equals(name)) {
				out.sizeRatio = 1.7f;
				out.color = Color.rgb(230, 0, 0);
				out.underline = true;
			} else if("subscript".equals(name)) {
				out.sizeRatio = 0.65f;
			} else {
				Logger.logErrorAndThrow("Requested TextStyle not found: "+name);
			}
			styleCache .put(name, out);
		}
		return out;
	}
	
}
