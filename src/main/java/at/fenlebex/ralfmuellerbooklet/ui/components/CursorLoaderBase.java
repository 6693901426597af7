package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.content.Context;
import android.database.Cursor;

import at.fenlebex.ralfmuellerbooklet.database.ExtrasBundle;

/**
 * Loader obtaining its {@link android.database.Cursor} from a {@link CursorSource}.
 */
public class CursorLoaderBase extends android.support.v4.content.AsyncTaskLoader {
	Cursor cursor;
	CursorLoaderBase.CursorSource source;
	
	public static abstract class CursorSource {
		ExtrasBundle extras;
		
		public CursorSource(ExtrasBundle extras) {
			this.extras = extras;
		}
		
		public abstract Cursor createCursor(ExtrasBundle extras);
	}
	
	public CursorLoaderBase(Context context, CursorLoaderBase.CursorSource source) {
		super(context);
		this.source = source;
	}
	
	public void swapCursor(Cursor newCursor) {
		// When isReset() holds, the hook releases the new cursor at once.
		if (isReset() && newCursor != null) {
			releaseCursor(newCursor);
		}
		
		Cursor oldCursor = cursor;
		cursor = newCursor;
		
		if (isStarted()) 
			super.deliverResult(newCursor);
		
		if (oldCursor != null && oldCursor != newCursor)
			releaseCursor(oldCursor);
	}
	
	@Override
	public void onCanceled(Object cursor) {
		// The passed object must be a Cursor, or the cast throws ClassCastException.
		onCursorCanceled((Cursor) cursor);
	}
	
	public void onCursorCanceled(Cursor cursor) {
		super.onCanceled(cursor);
		
		releaseCursor(cursor);
	}
	
	@Override
	public void deliverResult(Object cursor) {
		swapCursor((Cursor) cursor);
	}
	
	// hook for subclasses; closes the cursor that is no longer used by default
	protected void releaseCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	@Override
	public Object loadInBackground() {
		return fetchCursor();
	}
	
	/**
	 * Default implementation simply calls {@link #source}.{@link CursorSource#createCursor(ExtrasBundle)}.
	 * @return the new cursor
	 */
	public Cursor fetchCursor() {
		// The source receives the extras it was constructed with.
		return source.createCursor(source.extras);
	}
	
	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			// A cursor kept from an earlier load is passed on again before forceLoad() runs.
			swapCursor(cursor);
		}
		
		// the check consumes the content-changed flag; loading is forced below in any case
		if (takeContentChanged() || cursor == null) {
		}
		
		forceLoad();
	}
	
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		
		onStopLoading();
		
		// The kept cursor is released through the hook, then the reference is dropped so a later onStartLoading()
		// has nothing to pass on.
		if (cursor != null) {
			releaseCursor(cursor);
			cursor = null;
		}
	}
}
