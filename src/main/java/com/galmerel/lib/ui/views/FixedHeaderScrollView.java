/*
 * Pins the header of the section currently scrolled past above an inner scroll view, and pushes it
 * up as the next section arrives. Sections are vertical LinearLayouts routed by the addView
 * overrides into a content container, and child 0 of each is its header. Every scroll change calls
 * updateFixedHeaders, which compares section bounds with the visible area. It then moves a header
 * into the MovableLayout overlay, leaving a same-height placeholder in its section. HeaderRegistry
 * remembers each header's home section and height, so a released header can return to index 0.
 */
package com.galmerel.lib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galmerel.lib.ResourceIds.LayoutIds;
import com.galmerel.lib.ResourceIds.ViewIds;
import com.galmerel.lib.WrappedRuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * A ScrollView where the first child of any of the added linear layouts scroll to a 
 * fixed header at the top, until the next linear layout takes over.
 */
public class FixedHeaderScrollView extends LinearLayout {
	
	/**
	 * Describes where a whole section's bounds lie relative to the top of the visible scroll area,
	 * not where the header alone lies.
	 */
	private static enum HeaderPosition {
		ABOVE_OUTSIDE, 			//e.g. header 100 px above view
		HALF_OUTSIDE_ON_TOP,	//e.g. header 50px above view
		VISIBLE_OR_BELOW_OUTSIDE		//e.g header 0px above view
	}
	
	/**
	 * Maps each header view to its home section and the height first recorded for it; register
	 * ignores views already present, so later heights never replace the first. The getters
	 * dereference the entry directly, so asking about an unregistered view throws a
	 * NullPointerException.
	 */
	private static class HeaderRegistry {
		private static class RegistryEntry {
			LinearLayout layout;
			int height;
		}
		
		private Map<View, RegistryEntry> entries;
		
		public HeaderRegistry() {
			this.entries = new HashMap<View, RegistryEntry>();
		}
		
		public LinearLayout getLayoutFor(View headerView) {
			return entries.get(headerView).layout;
		}
		
		public void register(View headerView, LinearLayout layout, int height) {
			if (!entries.containsKey(headerView)) {
				RegistryEntry entry = new RegistryEntry();
				entry.layout = layout;
				entry.height = height;
				entries.put(headerView, entry);
			}
		}
		
		public int getHeightFor(View headerView) {
			return entries.get(headerView).height;
		}
	}
	
	/**
	 * Overlay holding the pinned header. setWillNotDraw(false) is needed because a ViewGroup
	 * otherwise skips onDraw, where the canvas is shifted by yOffset. A negative offset moves the
	 * drawing up, so -25 draws it 25 px higher.
	 */
	public static class MovableLayout extends LinearLayout {
		int yOffset;
		
		public MovableLayout(Context context) {
			super(context);
			setWillNotDraw(false);
		}
		
		public MovableLayout(Context context, AttributeSet attrs) {
		    super(context, attrs);
		    setWillNotDraw(false);
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.translate(0, this.yOffset);
			super.onDraw(canvas);
		}
		
		public void setYOffset(int yOffset) {
			this.yOffset = yOffset;
		}
	}
	
	private HeaderRegistry headerRegistry;
	private boolean initializing = true;
	/**
	 * Index of the section whose header sits in fixedHeader; it stays -1 until the first scroll
	 * event fixes section 0.
	 */
	int fixedSectionIndex = -1;
	
	MovableLayout fixedHeader;
	LinearLayout contentContainer;
	ObservableScrollView scrollView;
	FrameLayout container;
	
	public FixedHeaderScrollView(Context context) {
		super(context);
		init(context);
	}
	
	public FixedHeaderScrollView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init(context);
	}
	
	/**
	 * How far the section's top lies above the visible top: a scroll top of 300 and a section top
	 * of 250 give 50, and a section 20 px below the visible top gives -20.
	 */
	private int scrollOffsetOf(View sectionLayout) {
		Rect scrolledToRect = new Rect();
		sectionLayout.getHitRect(scrolledToRect);
		Rect areaInContainerRect = new Rect();
		scrollView.getDrawingRect(areaInContainerRect);
		return areaInContainerRect.top - scrolledToRect.top;
	}
	
	private View getHeaderView(LinearLayout sectionLayout) {
		return sectionLayout.getChildAt(0);
	}
	
	private boolean isHeaderHalfOutside(int sectionIndex) {
		LinearLayout sectionLayout = getSectionLayout(sectionIndex);
		return getHeaderPosition(sectionLayout) == HeaderPosition.HALF_OUTSIDE_ON_TOP;
	}
	
	private LinearLayout getSectionLayout(int sectionIndex) {
		return (LinearLayout) contentContainer.getChildAt(sectionIndex);
	}
	
	/**
	 * A section spanning 200..600 gives HALF_OUTSIDE_ON_TOP at scroll top 300, ABOVE_OUTSIDE at
	 * 700 and VISIBLE_OR_BELOW_OUTSIDE at 150. A scroll top exactly on either edge also falls into
	 * the last case.
	 */
	private HeaderPosition getHeaderPosition(View sectionLayout) {
		Rect scrolledToRect = new Rect();
		sectionLayout.getHitRect(scrolledToRect);
		Rect areaInContainerRect = new Rect();
		scrollView.getDrawingRect(areaInContainerRect);
		
		if (areaInContainerRect.top > scrolledToRect.bottom) {
			return HeaderPosition.ABOVE_OUTSIDE;
		} else if (areaInContainerRect.top > scrolledToRect.top && areaInContainerRect.top < scrolledToRect.bottom) {
			return HeaderPosition.HALF_OUTSIDE_ON_TOP;
		} else {
			return HeaderPosition.VISIBLE_OR_BELOW_OUTSIDE;
		}
	}
	
	/**
	 * The fixed section's child 0 is the placeholder, so its real header is read from the overlay
	 * instead.
	 */
	private View getSectionHeader(int sectionIndex) {
		if (sectionIndex == fixedSectionIndex) {
			return getCurrentFixedSectionHeader();
		} else {
			return getSectionLayout(sectionIndex).getChildAt(0);
		}
	}
	private View getCurrentFixedSectionHeader() {
		return fixedHeader.getChildAt(0);
	}
	
	/**
	 * Registers every section's current header with its height, then fixes section 0 if nothing is
	 * fixed yet. For each section partly scrolled past the top, it then sets the push-up offset
	 * and fixes that section's header.
	 */
	private void updateFixedHeaders() {
		int numberOfHeaders = contentContainer.getChildCount();
		
		for (int i = 0; i < numberOfHeaders; i++) {
			View v = getSectionHeader(i);
			LinearLayout layout = getSectionLayout(i);
			headerRegistry.register(v, layout, v.getHeight());
		}
		
		if (fixedSectionIndex == -1) {
			fixHeaderAt(0);
		}
		
		for (int i = 0; i < numberOfHeaders; i++) {
			if (isHeaderHalfOutside(i) && scrollOffsetOf(getSectionLayout(i)) >= 0) {
				if (i + 1 < numberOfHeaders) {
					// Once negated, this is how far the next section's top lies below the visible
					// top.
					int nextSectionScrollOffset = -scrollOffsetOf(getSectionLayout(i+1));
					int currentHeaderHeight = headerRegistry.getHeightFor(getSectionHeader(fixedSectionIndex));
					// When the next section comes within one header height, the pinned header
					// moves up by the overlap: a height of 40 with the next section 15 px below
					// the top gives an offset of -25. If section i is not yet the fixed one,
					// fixHeaderAt below resets the offset to 0.
					if (nextSectionScrollOffset <= currentHeaderHeight) {
						fixedHeader.setYOffset(nextSectionScrollOffset - currentHeaderHeight);
					} else {
						fixedHeader.setYOffset(0);
					}
				}
				fixHeaderAt(i);
			}
		}
	}
	
	/**
	 * Does nothing when the section is already fixed. Otherwise it swaps the section's header for
	 * a same-height placeholder so the content below keeps its place. It then returns the
	 * previously fixed header to its own section and moves the new one into the overlay.
	 */
	private void fixHeaderAt(int sectionIndex) {
		if (fixedSectionIndex != sectionIndex) {
			fixedSectionIndex = sectionIndex;
			LinearLayout sectionLayout = getSectionLayout(sectionIndex);
			View headerView = getHeaderView(sectionLayout);
			
			sectionLayout.removeView(headerView);
			//put a red placeholder of the header's height in its place
			View v = new View(getContext());
			// headerView.getHeight() still reports the size from the last layout, even though the
			// view was just removed.
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerView.getHeight()));
			v.setBackgroundColor(Color.RED);
			sectionLayout.addView(v, 0);
			headerRegistry.register(headerView, sectionLayout, headerView.getHeight());
			// Empties the overlay before the new header is added, so the overlay holds only the
			// new header and getCurrentFixedSectionHeader finds it at index 0.
			releaseFixedHeader();
			fixedHeader.addView(headerView);
			fixedHeader.setYOffset(0);
		}
	}
	
	/**
	 * Puts the pinned header back at index 0 of the section it was registered with, in place of
	 * the placeholder there; does nothing when the overlay is empty.
	 */
	private void releaseFixedHeader() {
		if (fixedHeader.getChildCount() != 0) {
			View header = fixedHeader.getChildAt(0);
			LinearLayout registeredlayout = headerRegistry.getLayoutFor(header);
			
			registeredlayout.removeView(getHeaderView(registeredlayout));
			
			fixedHeader.removeView(header);
			registeredlayout.addView(header, 0);
		}
	}
	
	/**
	 * The layout is inflated without attaching and is added through super.addView, because this
	 * class's own addView overloads would route it into the content container and reject it.
	 * Clearing initializing at the end sends every later addView through addToContent.
	 */
	private void init(Context context) {
		headerRegistry = new HeaderRegistry();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = (FrameLayout) inflater.inflate(LayoutIds.fixedheaderscrollview, this, false);
		scrollView = (ObservableScrollView) container.findViewById(ViewIds.scrollViewFixedHeaderInternal);
		fixedHeader = (MovableLayout) container.findViewById(ViewIds.linearLayoutFixedHeader);
		contentContainer = (LinearLayout) container.findViewById(ViewIds.linearLayoutScrollViewContentContainer);

		super.addView(container);
		
		scrollView.setOnScrollChangedListener(new ScrollListener() {
			
			@Override
			public void onScrolled(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
				updateFixedHeaders();
			}
		});
		
		scrollView.setVerticalFadingEdgeEnabled(false);
		
		initializing = false;
	}
	
	/**
	 * ScrollView that reports each scroll change to a single listener after the base class has
	 * handled it.
	 */
	public static class ObservableScrollView extends ScrollView {
		
		private ScrollListener listener = null;

		public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		    super(context, attrs, defStyle);
		}
		public ObservableScrollView(Context context, AttributeSet attrs) {
		    super(context, attrs);
		}
		public ObservableScrollView(Context context) {
		    super(context);
		}
		
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			if (this.listener != null) {
				this.listener.onScrolled(this, l, t, oldl, oldt);
			}
		}
		
		public void setOnScrollChangedListener(ScrollListener listener) {
			this.listener = listener;
		}
	}
	
	public interface ScrollListener {
		void onScrolled(ObservableScrollView scrollView, int l, int t,	int oldl, int oldt);
	}
	
	/**
	 * Only non-empty vertical LinearLayouts are accepted, because child 0 of each becomes the
	 * section header. Layout params take precedence over an explicit size, and an index of -1
	 * means append.
	 */
	private void addToContent(View child, int index, boolean useSize, int width, int height, ViewGroup.LayoutParams params) {
		if (child instanceof LinearLayout && ((LinearLayout) child).getOrientation() == LinearLayout.VERTICAL
						&& ((LinearLayout) child).getChildCount() > 0) {
			if (params != null && index >= 0) {
				contentContainer.addView(child, index, params);
			} else if (params != null) {
				contentContainer.addView(child, params);
			} else if (useSize) {
				contentContainer.addView(child, width, height);
			} else if (index >= 0) {
				contentContainer.addView(child, index);
			} else {
				contentContainer.addView(child);
			}
		} else {
			throw new WrappedRuntimeException("Only vertical linear layouts with at least one subchild are accepted as children.");
		}
	}

	@Override
	public void addView(View child) {
		if (initializing) {
			super.addView(child);
		} else {
			addToContent(child, -1, false, 0, 0, null);
		}
	}

	@Override
	public void addView(View child, int index) {
		if (initializing) {
			super.addView(child, index);
		} else {
			addToContent(child, index, false, 0, 0, null);
		}
	}

	@Override
	public void addView(View child, int width, int height) {
		if (initializing) {
			super.addView(child, width, height);
		} else {
			addToContent(child, -1, true, width, height, null);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (initializing) {
			super.addView(child, index, params);
		} else {
			addToContent(child, index, false, 0, 0, params);
		}
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if (initializing) {
			super.addView(child, params);
		} else {
			addToContent(child, -1, false, 0, 0, params);
		}
	}
}
