/*
 * Adapts a cursor for a list and also serves a fast-scroll section index, built with an
 * AlphabetIndexer over one cursor column. Subclasses choose the column through setSectionColumn,
 * and each cursor change through changeCursor or swapCursor rebuilds the indexer for the new
 * cursor. Until a column is set, or after reset, there is no indexer: position and section lookups
 * return 0 and getSections returns null.
 */
package at.fenlebex.ralfmuellerbooklet.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

import at.fenlebex.ralfmuellerbooklet.core.logic.TextStyles;
import at.fenlebex.ralfmuellerbooklet.database.ExtrasBundle;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;

import com.galmerel.lib.Logger;

public abstract class SectionCursorAdapter extends CursorAdapter
    implements SectionIndexer {

  private AlphabetIndexer indexer;
  private int sectionColumn;

  protected ExtrasBundle searchParams;

  protected final LinkTextView.SpanStyle boldStyle = TextStyles.get("bold");

  public SectionCursorAdapter(Context context) {
    super(context, null, 0);
    // -1 means no section column, so rebuildIndexer builds nothing.
    sectionColumn = -1;
  }

  /**
   * Does not rebuild the indexer itself; the column takes effect on the next changeCursor or
   * swapCursor.
   */
  protected void setSectionColumn(int sectionColumn) {
    this.sectionColumn = sectionColumn;
  }

  @Override
  public void changeCursor(Cursor cursor) {
    super.changeCursor(cursor);
    rebuildIndexer(cursor);
  }

  public void setSearchParams(ExtrasBundle searchParams) {
    this.searchParams = searchParams;
  }

  @Override
  public Cursor swapCursor(Cursor cursor) {
    final Cursor res = super.swapCursor(cursor);
    rebuildIndexer(cursor);
    return res;
  }

  protected void reset() {
    sectionColumn = -1;
    // The old indexer is detached from its cursor before it is dropped, so it stops observing that
    // cursor.
    if (indexer != null) indexer.setCursor(null);
    indexer = null;
  }

  protected void rebuildIndexer(Cursor cursor) {
    if (indexer != null) indexer.setCursor(null);
    if (cursor != null && sectionColumn >= 0) {
      // The cursor is expected to be sorted by this column; the leading space makes section 0 the
      // one before A, giving 27 sections.
      indexer = new AlphabetIndexer(cursor, sectionColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    } else {
      indexer = null;
    }
  }

  @Override
  public int getPositionForSection(int section) {
    int pos = 0;
    if (indexer != null) {
      try {
        // Any exception from the indexer is logged and position 0 is returned instead.
        pos = indexer.getPositionForSection(section);
      } catch (Exception e) {
        Logger.logException(e);
      }
    }
    return pos;
  }

  @Override
  public int getSectionForPosition(int position) {
    int section = 0;
    if (indexer != null) {
      try {
        section = indexer.getSectionForPosition(position);
      } catch (Exception e) {
        Logger.logException(e);
      }
    }
    return section;
  }

  @Override
  public Object[] getSections() {
    return indexer == null ? null : indexer.getSections();
  }
}
