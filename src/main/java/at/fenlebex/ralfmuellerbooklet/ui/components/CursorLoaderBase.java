package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.content.Context;
import android.database.Cursor;

import at.fenlebex.ralfmuellerbooklet.database.ExtrasBundle;

/**
 * Loader obtaining its {@link android.database.Cursor} from a {@link CursorSource}.
 */
public class CursorLoaderBase extends android.support.v4.d.a_2 {
	Cursor cursor;
	CursorLoaderBase.CursorSource source;
	
	public static abstract class CursorSource {
		ExtrasBundle source;
		
		public CursorSource(ExtrasBundle extras) {
			source = extras;
		}
		
		public abstract Cursor createCursor(ExtrasBundle extras);
	}
	
	public CursorLoaderBase(Context context, CursorLoaderBase.CursorSource source) {
		super(context);
		this.source = source;
	}
	
	public void swapCursor(Cursor newCursor) {
		// When w() holds, the hook receives the new cursor once here and again after the
		// assignment below.
		if (w() && newCursor != null) {
			onCursorDelivered(newCursor);
		}
		
		cursor = newCursor;
		
		if (u()) 
			super.b(newCursor);
		
		if (newCursor != null)
			onCursorDelivered(newCursor);
	}
	
	@Override
	public void a(Object cursor) {
		// The passed object must be a Cursor, or the cast throws ClassCastException.
		deliverCursor((Cursor) cursor);
	}
	
	public void deliverCursor(Cursor cursor) {
		super.a(cursor);
		
		onCursorDelivered(cursor);
	}
	
	@Override
	public void b(Object cursor) {
		swapCursor((Cursor) cursor);
	}
	
	// hook for subclasses; does nothing by default
	protected void onCursorDelivered(Cursor cursor) {
	}

	@Override
	public Object d() {
		return fetchCursor();
	}
	
	/**
	 * Default implementation simply calls {@link #source}.{@link CursorSource#createCursor(ExtrasBundle)}.
	 * @return the new cursor
	 */
	public Cursor fetchCursor() {
		// The source receives the extras it was constructed with.
		return source.createCursor(source.source);
	}
	
	@Override
	protected void j() {
		if (cursor != null) {
			// A cursor kept from an earlier load is passed on again before z() runs.
			swapCursor(cursor);
		}
		
		// the check consumes the content-changed flag; loading is forced below in any case
		if (E() || cursor == null) {
		}
		
		z();
	}
	
	@Override
	protected void k() {
		y();
	}
	
	@Override
	protected void l() {
		super.l();
		
		k();
		
		// The kept cursor goes to the hook once more, then the reference is dropped so a later j()
		// has nothing to pass on.
		if (cursor != null) {
			onCursorDelivered(cursor);
			cursor = null;
		}
	}
}
