/*
 * Stores the booklet's entries in SQLite and answers the app's list and search queries over them.
 * Bulk loading runs in two passes: insertRawEntity rows are committed by endBulkInsert, then
 * insertEntity rows (titles, aliases, full-text content and indication or drug-type terms expanded
 * through synonym, generalization and group dictionaries) are committed by endInsertBatch, with
 * one inTransaction flag shared by all writers. Searches build raw SQL UNIONs with a common column
 * layout and rank them by a computed bonus. The schema version is derived from hashes of the
 * bundled assets, so changed assets drop and rebuild every table except usrsets, which holds
 * favorites and comments.
 */
package at.fenlebex.ralfmuellerbooklet.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.BooleanParcel;
import at.fenlebex.ralfmuellerbooklet.entry.DisplayContent;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.GlossaryEntry;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.entry.Monograph;
import at.fenlebex.ralfmuellerbooklet.entry.Page;
import at.fenlebex.ralfmuellerbooklet.entry.Sources;
import at.fenlebex.ralfmuellerbooklet.options.ReferenceSet;
import at.fenlebex.ralfmuellerbooklet.options.Topic;
import at.fenlebex.ralfmuellerbooklet.parser.GeneralizationsParser;
import at.fenlebex.ralfmuellerbooklet.parser.GroupIndications;
import at.fenlebex.ralfmuellerbooklet.parser.GroupMappingParser;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.lib.io.AssetLoader;
import com.galmerel.lib.crypto.Crypto;
import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Used through the lazy singleton from getInstance; each public query first calls ensureReadable
 * or ensureWritable, so database handles and inserters are opened on first use rather than in the
 * constructor.
 */
public class EntityDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "entities";
	/**
	 * Search results shift synthetic row ids by multiples of this value: alias rows by 4 × 9999 =
	 * 39996 and indication or drug-type rows by 24 × 9999 = 239976.
	 */
	public static final int ID_OFFSET = 9999;
	/**
	 * These three values fill the rowtype column of search cursors and tell entity rows apart from
	 * the grouped indication and drug-type rows.
	 */
	public static final String INDICATION_ROW = "ind";
	public static final String DRUG_TYPE_ROW = "typ";
	public static final String ENTITY_ROW = "ent";
	/**
	 * Cached so that every helper built in the same process gets the same fallback version once
	 * hashing has failed.
	 */
	private static int randomVersion = 0;
	private static EntityDatabase instance;

	/**
	 * Opened lazily by ensureReadable and ensureWritable and then reused by every query and
	 * insert.
	 */
	private SQLiteDatabase readDb, writeDb;

	/**
	 * Shared by insertRawEntity, insertEntity and upsertUserSet so that a run of inserts reuses
	 * one open transaction; only endInsertBatch, endBulkInsert and upsertUserSet end it and clear
	 * the flag.
	 */
	private boolean inTransaction = false;
	/**
	 * Set by createTables and read and cleared by consumeCreatedFlag.
	 */
	private boolean created;
	private static LinkedHashSet<String> pendingNames = null;
	
	/**
	 * Inserters are reused across calls and rebuilt by prepareInserters whenever a field is null;
	 * the ends of the batches set them back to null.
	 */
	DatabaseUtils.InsertHelper userSetsInserter, rawEntsInserter, aliasesInserter, cttInserter,
							entsInserter, indsntypsInserter;
	/**
	 * Scratch sets reused for each insertEntity call to hold one entry's expanded indications and
	 * drug group names.
	 */
	private HashSet<String> pendingGroupIndications, pendingDrugGroups;
	
	/**
	 * Type names stored in the ents tp column, which getEntityTitles filters on and getEntityType
	 * returns.
	 */
	public static class EntryTypes {
		public static final String DRUG_TYPE = "drug";
		public static final String DOC_TYPE = "doc";
		public static final String CUSTOM_TYPE = "custom";
		public static final String ALGO_TYPE = "algo";
		public static final String GLOS_TYPE = "glos";
		
		/**
		 * The first matching instanceof check wins, so this order decides the name of any class
		 * that is a subtype of more than one of these; anything else throws AppException.
		 */
		public static String typeNameOf(Element entry) {
			final String result;
			if (entry instanceof Monograph) result = DRUG_TYPE; 
			else if (entry instanceof Link) result = CUSTOM_TYPE;
			else if (entry instanceof Sources) result = DOC_TYPE;
			else if (entry instanceof Page) result = ALGO_TYPE;
			else if (entry instanceof GlossaryEntry) result = GLOS_TYPE;
			else throw new AppException("Unknown entity type.");
			return result;
		}
		
		/**
		 * True only for one of the five constants above; the comparison is case-sensitive, and
		 * null gives false.
		 */
		public static final boolean isKnownType(final String name) {
			return DRUG_TYPE.equals(name) ||
				   DOC_TYPE.equals(name) ||
				   CUSTOM_TYPE.equals(name) ||
				   GLOS_TYPE.equals(name) ||
				   ALGO_TYPE.equals(name);
		}
	}

	private EntityDatabase() {
		// The version is computed at construction, so SQLiteOpenHelper compares it with the stored
		// version and runs onUpgrade or onDowngrade when it differs.
		super(PrefsApplication.getContext(), DB_NAME, null, computeVersion());
	}

	// the version follows the hashes of the bundled data files, so changed data forces a rebuild
	private static int computeVersion() {
		int version;
		try {
			final String[] assetNames = {"entities.xml", "syndefs.xml", "groupmapping.xml",
										 "generalizations.xml", "groups2inds.xml"};
			// Each digest's first seven characters are parsed as hex, which is at most 0xFFFFFFF =
			// 268435455; five such values plus 24 come to at most 1342177299 and stay below
			// Integer.MAX_VALUE. A missing asset or non-hex text throws and drops into the
			// fallback.
			version = 24;
			for (final String assetName : assetNames)
				version = Integer.valueOf(Crypto.digestText(AssetLoader.readAsset(assetName), "SHA-1")
												  .substring(0, 7), 16) + version;
		} catch (final Exception e) {
			Logger.logException(e);
			version = fallbackVersion();
		}
		return version;
	}

	private static int fallbackVersion() {
		// Gives a value in 1..9000000 from the first call onward; it never matches a hash-based
		// version unless by chance, so a failed hash usually leads to a rebuild.
		if (randomVersion == 0) randomVersion = new Random().nextInt(9000000) + 1;
		return randomVersion;
	}

	@SuppressLint("Override")
	@Override
	public void onDowngrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Logger.logInfo("Downgrading database from version " + oldVersion +
					   " to " + newVersion +
					   ", which will destroy all old non-user data");
		resetDatabase(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Logger.logInfo("Upgrading database from version " + oldVersion +
					   " to " + newVersion +
					   ", which will destroy all old non-user data");
		resetDatabase(db);
	}

	private void resetDatabase(SQLiteDatabase db) {
		// rebuildDatabase passes null, so the helper opens its own writable database here; the
		// callbacks from SQLiteOpenHelper pass the database they are already upgrading.
		if (db == null) db = getWritableDatabase();
		dropTables(db);
		createTables(db);
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper; after closeInstance the
	 * next call builds a new one.
	 */
	public synchronized static EntityDatabase getInstance() {
		if (instance == null) instance = new EntityDatabase();
		return instance;
	}

	/**
	 * Gives null for a null Topic or an empty char array. For the chars a and b it builds
	 * "(cat='a' OR secats LIKE '%a%' OR cat='b' OR secats LIKE '%b%')", so an entry matches
	 * through its main category or any secondary one that insertEntity concatenated into secats.
	 */
	private String buildCategoryFilter(final Topic cats) {
		String categoryFilter;
		if (cats == null) {
			categoryFilter = null;
		} else {
			final char[] resolvedCats = cats.toChars();
			if (resolvedCats.length <= 0) categoryFilter = null;
			else {
				categoryFilter = "(";
				for (int idx = 0; idx < resolvedCats.length; idx++) {
					categoryFilter += "cat='" + resolvedCats[idx] + "' OR secats LIKE '%" +
									  resolvedCats[idx] + "%'";
					if (idx < resolvedCats.length - 1) categoryFilter += " OR ";
				}
				categoryFilter += ")";
			}
		}
		return categoryFilter;
	}

	/**
	 * The text and norm arrive already SQL-escaped from searchEntities and are pasted into
	 * literals. Full-text and phonetic hits are combined with UNION, joined to usrsets for isfav
	 * and then to a snippet subquery that supplies highlighted descriptions.
	 */
	private String buildEntitySearchQuery(final Topic cats, final boolean favOnly,
										 final String text, final String norm,
										 final boolean showAliases) {
		final String result;
		// Blank text has nothing to rank, so the plain listing query is used and its bonus column
		// is 0.
		if (StringUtils.isBlank(text)) result = buildEntityListQuery(cats, favOnly, showAliases); 
		else {
			String categoryFilter = buildCategoryFilter(cats);
			if (categoryFilter == null) categoryFilter = "";
			else categoryFilter = " AND " + categoryFilter;
			final String favFilter;
			if (favOnly) favFilter = " WHERE isfav=1";
			else favFilter = "";
			// texts of up to two characters are not matched against the full-text index
			final boolean shortText = text.length() <= 2;

			final String matchQuery;
			{
				final String textPart;
				// 1 = 1 keeps the WHERE clause valid so that a category filter starting with AND
				// can still be appended.
				if (shortText) textPart = "1 = 1 ";
				else textPart = "(ctt MATCH '" + text + "*') ";
				// The trailing asterisk makes the FTS3 MATCH a prefix query, for example "aspi*"
				// finds aspirin; ctt.docid links to ents.cttId as set in insertEntity.
				matchQuery = "SELECT ents._id AS _id, ents._id AS xmlIdx, ents.xmlid AS xmlid"
							  + ", title, versions, ents.concated AS concated"
							  + ", ents.norm AS norm, ents.descr AS descr, '' AS descr2"
							  + ", cat FROM ents JOIN ctt ON ctt.docid = ents.cttId WHERE " +
							  textPart + categoryFilter;
			}
			final String phoneticQuery;
			{
				// Catches spellings that differ from the stored text by matching the phonetic key
				// as a substring of ents.norm.
				phoneticQuery = "SELECT ents._id AS _id, ents._id AS xmlIdx, ents.xmlid AS xmlid" +
							  ", title, versions, ents.concated AS concated" +
							  ", ents.norm AS norm, ents.descr AS descr, '' AS descr2" +
							  ", cat FROM ents " + "WHERE (ents.norm LIKE '%" +
							  norm + "%') " + categoryFilter;
			}

			final String snippetQuery;
			{
				final String textPart;
				// For short texts there is no MATCH to highlight, so the stored description is
				// used; otherwise FTS3 snippet wraps the matched terms in bold tags and elides the
				// rest with dots.
				if (shortText) textPart = "ents.descr AS descr ";
				else textPart = "snippet(ctt, '<b>', '</b>', '...') AS descr ";
				final String textSelection;
				if (shortText) textSelection = "";
				else textSelection = "WHERE ctt MATCH '" + text + "*' ";
				snippetQuery = "SELECT ents._id AS _id, " + textPart + "FROM ents " +
							  "JOIN ctt ON ctt.docid = ents.cttId " + textSelection +
							  categoryFilter;
			}

			final String outerSelect;
			// The bonus adds weights for each LIKE that succeeds; SQLite's LIKE(X, Y) means Y LIKE
			// X. For text "asp" and title "*Aspirin", the starred prefix is trimmed, the prefix
			// test gives 5 and the contains test 4, and matches on concated and norm can add 3, 2
			// and 1, up to 15.
			outerSelect = "SELECT temp1._id AS _id, temp1._id AS xmlIdx, " +
						  "temp1.title AS title, " +
						  "temp1.versions AS versions, " +
						  "ltrim(ltrim(temp1.title, '*')) AS nostarstitle, " +
						  "coalesce(temp2.descr, temp1.descr) AS descr, " +
						  "'' AS descr2, temp1.cat AS cat, " +
						  "'" + ENTITY_ROW + "' AS rowtype, temp1.isfav AS isfav, (LIKE('" +
						  text + "%', ltrim(ltrim(temp1.title, '*'))) * 5 + LIKE('%" +
						  text + "%', ltrim(ltrim(temp1.title, '*'))) * 4 + LIKE('%" +
						  text + "%', temp1.concated) * 3 + LIKE('" + norm +
						  "%', temp1.norm) * 2 + LIKE('%" + norm + "%', temp1.norm) * 1 +  0) AS bonus, " +
						  "'' AS entityIds, '' AS entityTitles, '' AS entityCats, " +
						  "'' AS entityVersions, '' AS entityIsfavs  FROM (((";
			// coalesce falls back to the plain description when the snippet subquery has no row
			// for an id. The favorite filter is added after the last join because isfav only
			// exists after the usrsets join.
			result = outerSelect + matchQuery +
					 " UNION " + phoneticQuery + ") AS unioned " +
					 "LEFT JOIN usrsets ON unioned.xmlid = usrsets.entxmlid" +
					 ") AS temp1) LEFT JOIN (" + snippetQuery + ") AS temp2 " +
					 "ON temp2._id = temp1._id" + favFilter;
		}
		return result;
	}

	private String buildEntityListQuery(final Topic cats, final boolean favOnly,
										 final boolean showAliases) {
		// A category filter opens the WHERE clause, so the favorite filter is joined with AND when
		// one is present and with WHERE when none is.
		String categoryFilter = buildCategoryFilter(cats);
		if (categoryFilter == null) categoryFilter = "";
		else categoryFilter = " WHERE " + categoryFilter;
		String favFilter = "";
		if (favOnly) favFilter = ((categoryFilter.equals("")) ? " WHERE " : " AND ")
								 + "isfav=1 ";

		final String allFromEnts;
		// Alias rows repeat their entity's data under the alias title; their _id is raised by
		// 39996, for example alias 3 becomes 39999, so the ids stay distinct from entity ids while
		// those remain below the offset. xmlIdx still holds the entity's own id.
		final String aliasPart = " UNION SELECT (aliases._id + " + "4 * " + ID_OFFSET + ")" +
								 " AS _id, " +
								 "ents._id AS xmlIdx, " +
								 "alias AS title, ents.versions AS versions, " +
								 "ltrim(ltrim(alias, '*')) AS nostarstitle, " +
								 "descr, '' AS descr2, cat, '" + ENTITY_ROW + "' AS rowtype, isfav, 0 AS bonus"
								 + ", '' AS entityIds, '' AS entityTitles, '' AS entityCats"
								 + ", '' AS entityVersions, '' AS entityIsfavs"
								 + " FROM aliases JOIN ents ON aliases.entxmlid = ents.xmlid"
								 + " LEFT JOIN usrsets ON "
								 + "ents.xmlid = usrsets.entxmlid "
								 + categoryFilter + favFilter;
		// The column order here must match the other UNION parts in searchEntities, which all give
		// sixteen columns from _id to entityIsfavs.
		allFromEnts = "SELECT ents._id AS _id, ents._id AS xmlIdx, title, versions, " +
					  "ltrim(ltrim(title, '*')) AS nostarstitle, " +
					  "descr, '' AS descr2, cat, '" + ENTITY_ROW + "' AS rowtype, isfav, 0 AS bonus"
					  + ", '' AS entityIds, '' AS entityTitles, '' AS entityCats"
					  + ", '' AS entityVersions, '' AS entityIsfavs"
					  + " FROM ents"
					  + " LEFT JOIN usrsets ON "
					  + "ents.xmlid = usrsets.entxmlid "
					  + categoryFilter + favFilter +
					  (showAliases ? aliasPart : "");
		return allFromEnts;
	}

	/**
	 * Gives -1 when no row or several rows match, when the id is NULL or when the query throws.
	 */
	public int getEntityId(final String entxmlid) {
		ensureReadable();
		int result;
		try {
			final Cursor cur = readDb.query(EntsTable.TABLE_NAME,
											new String[]{EntsTable.ID_COLUMN},
											EntsTable.XMLID_COLUMN + "=?",
											new String[]{entxmlid}, null, null, null);
			final int rowCount = cur.getCount();
			if (rowCount == 1) {
				cur.moveToFirst();
				result = cur.isNull(0) ? -1 : cur.getInt(0);
			} else result = -1;
			cur.close();
		} catch (final Exception e) {
			result = -1;
			Logger.logException(e);
		}
		return result;
	}

	/**
	 * Only Indications and DrugTypes are accepted here; any other value throws AppException, which
	 * searchEntities catches and turns into a null result.
	 */
	private String buildTypeSearchQuery(final String text, final String norm,
											   final ReferenceSet.ReferenceType what) {
		final String colType;
		final String criteria;
		switch (what){
			case Indications:
				colType = INDICATION_ROW;
				// The stored type is the enum ordinal, so Indication rows have 0 and DrugType rows
				// have 1.
				criteria = " AND type=" + IndicationTable.IndicationType.Indication.ordinal();
				break;
			case DrugTypes:
				colType = DRUG_TYPE_ROW;
				criteria = " AND type=" + IndicationTable.IndicationType.DrugType.ordinal();
				break;
			default: throw new AppException("Unsupported what.");
		}
		// Each indsntyps row joins the entity it came from through entxmlidx = ents._id; the
		// COALESCE defaults 0, '-', 'x', 'std' and 0 stand in when no entity or no usrsets row
		// matches.
		final String innerQuery = "SELECT  " +
								  IndicationTable.TABLE_NAME + "." + IndicationTable.ID_COLUMN + " AS _id, " +
								  IndicationTable.TABLE_NAME + "." + IndicationTable.TEXT_COLUMN + " AS title, " +
								  "'' AS versions, " +
								  IndicationTable.TABLE_NAME + "." + IndicationTable.CONCATED_COLUMN + " AS concated, " +
								  IndicationTable.TABLE_NAME + "." + IndicationTable.NORM_COLUMN + " AS norm, " +
								  "COALESCE(ents._id, 0) AS entityIds, " +
								  "COALESCE(ents.title, '-') AS entityTitles, " +
								  "COALESCE(ents.cat, 'x') AS entityCats, " +
								  "COALESCE(ents.versions, 'std') AS entityVersions, " +
								  "COALESCE(usrsets.isfav, 0) AS entityIsfavs" +
								  " FROM indsntyps" +
								  " LEFT JOIN ents ON ents._id = indsntyps.entxmlidx" +
								  " LEFT JOIN usrsets ON ents.xmlid = usrsets.entxmlid " +
								  "WHERE (" + IndicationTable.TABLE_NAME +
								  "." + IndicationTable.NORM_COLUMN +
								  " LIKE '%" + norm + "%') " + criteria;
		// Uses the same 5-4-3-2-1 weights as the entity search, but measured against the
		// indication or drug type label.
		final String bonusColumn = StringUtils.isBlank(text) ?
								   "0 AS bonus," :
								   "(LIKE('" + text + "%', ltrim(ltrim(title, '*'))) * 5 + LIKE('%" +
								   text + "%', ltrim(ltrim(title, '*'))) * 4 + LIKE('%" + text +
								   "%', inner.concated) * 3 + LIKE('" + norm +
								   "%', inner.norm) * 2 + LIKE('%" +
								   norm + "%', inner.norm) * 1 +  0) AS bonus, ";
		// GROUP BY title merges every row with the same label into one. For a label linked to
		// entities 3 and 7 the row has entityIds "3,7", and entityTitles is joined with ':-:'
		// while the other lists use GROUP_CONCAT's default comma. The _id is raised by 239976 and
		// xmlIdx is -1.
		return
				"SELECT (inner._id + 24 * " + ID_OFFSET + ") AS _id, -1 AS xmlIdx, " +
				"inner.title AS title, " +
				"inner.versions AS versions, ltrim(ltrim(inner.title, '*')) AS nostarstitle, " +
				"'' AS descr, '' AS descr2, " +
				"'' AS cat, " +
				"'" + colType + "' AS rowtype, " +
				"0 AS isfav, " +
				bonusColumn +
				"GROUP_CONCAT(inner.entityIds) AS entityIds, " +
				"GROUP_CONCAT(inner.entityTitles, ':-:') AS entityTitles, " +
				"GROUP_CONCAT(inner.entityCats) AS entityCats, " +
				"GROUP_CONCAT(inner.entityVersions) AS entityVersions, " +
				"GROUP_CONCAT(inner.entityIsfavs) AS entityIsfavs " +
				"FROM (" +
				"(" +
				innerQuery +
				") AS inner) " + "GROUP BY title";
	}

	/**
	 * One subquery is added for each requested kind, the parts are combined with UNION and the
	 * whole is sorted by bonus. The caller owns the returned cursor and must close it; null means
	 * no kinds were given or the query failed.
	 */
	public Cursor searchEntities(final ExtrasBundle args, final ReferenceSet.ReferenceType... what) {
		Cursor result;
		ensureReadable();
		// ensureReadable has already run by now, so even an empty request opens the database.
		if ((what == null) || (what.length == 0)) return null;
		try {
			String text = args.getValue();
			if (StringUtils.isBlank(text)) text = "";
			// sqlEscapeString wraps the text in quotes and doubles any quote inside it; cutting
			// off the outer pair leaves text that can be pasted inside a literal, for example
			// O'Neil becomes O''Neil.
			final String quotedNorm = DatabaseUtils.sqlEscapeString(AppUtils.phoneticKey(text));
			final String norm = quotedNorm.substring(1, quotedNorm.length() - 1);
			final String quotedText = DatabaseUtils.sqlEscapeString(text);
			final String escapedText = quotedText.substring(1, quotedText.length() - 1);
			final List<String> insideUnion = new ArrayList<>();
			final int whatLength = what.length;
			// FAV_ONLY and SHOW_ALIASES count as false when absent.
			for (int whatIdx = 0; whatIdx < whatLength; whatIdx++)
				switch (what[whatIdx]) {
					case Indications:
					case DrugTypes:
						insideUnion.add(buildTypeSearchQuery(escapedText, norm, what[whatIdx]));
						break;
					case Entities:
						insideUnion.add(buildEntitySearchQuery(((Topic) args.getExtra(ExtrasBundle.CATEGORY)),
															   (args.getExtra(ExtrasBundle.FAV_ONLY) == null
																? false :
																((BooleanParcel)
																		 args.getExtra(
																				 ExtrasBundle.FAV_ONLY)).value),
															   escapedText,
															   norm,
															   (args.getExtra(ExtrasBundle.SHOW_ALIASES) ==
																null ? false : ((BooleanParcel)
																		args.getExtra(
																				ExtrasBundle.SHOW_ALIASES)).value)));
						break;
				}
			String finalResult = "";
			final int unionCount = insideUnion.size();
			// The last pass wraps the collected UNION in an outer SELECT so that one ORDER BY
			// covers every part.
			for (int preIdx = 0; preIdx < unionCount; preIdx++) {
				finalResult += insideUnion.get(preIdx);
				if (preIdx < unionCount - 1) finalResult += " UNION ";
				else if (preIdx == unionCount - 1) {
					finalResult = "SELECT * FROM (" + finalResult;
					// IGNORE_STARS is read without a null check, so that extra must be present;
					// otherwise the exception is caught below and null is returned. Ties in bonus
					// are sorted with the locale collation on the chosen title column.
					finalResult +=
							") ORDER BY bonus DESC, " +
							(((BooleanParcel) args.getExtra(ExtrasBundle.IGNORE_STARS)).value ? "nostarstitle" : "title") +
							" COLLATE LOCALIZED ASC";
				}
			}
			Logger.logInfo("Query B: search: " + text);
			result = readDb.rawQuery(finalResult, null);
		} catch (final Exception e) {
			Logger.logException(e);
			result = null;
		}
		return result;
	}

	/**
	 * param1 is only filled for Link entries, so other types give null here, as does a missing id
	 * or an error.
	 */
	public String getParam1(final int id) {
		ensureReadable();
		String result;
		try {
			final Cursor cur = readDb.query(EntsTable.TABLE_NAME, new
					String[]{EntsTable.PARAM1_COLUMN},
											EntsTable.ID_COLUMN + "=?", new String[]{String.valueOf(
					id)}, null, null, null);
			final int rowCount = cur.getCount();
			if (rowCount == 1) {
				cur.moveToFirst();
				result = cur.isNull(0) ? null : cur.getString(0);
			} else result = null;
			cur.close();
		} catch (final Exception e) {
			result = null;
			Logger.logException(e);
		}
		return result;
	}

	/**
	 * Maps each title or alias to its entity's _id. The UNION removes identical pairs, and when
	 * the same text occurs twice the row read last wins. Giving no types throws before the try;
	 * query errors give null.
	 */
	public HashMap<String, Integer> getEntityTitles(final boolean removeTm, final String... types) {
		ensureReadable();
		HashMap<String, Integer> result = null;
		if ((types == null) || (types.length == 0))
			throw new AppException("No entity types specified for querying entity titles.");
		String where = " WHERE (";
		for (int i = 0; i < types.length; i++) {
			where += "tp = '" + String.valueOf(types[i]).replace("'", "''") + "'";
			if (i < (types.length - 1)) where += " OR ";
		}
		where += ") ";
		try {
			Cursor allEntities;
			final String queryString =
					"SELECT title, ents._id AS xmlIdx FROM ents " + where +
					"UNION SELECT alias AS title, ents._id AS xmlIdx FROM aliases " +
					"JOIN ents ON aliases.entxmlid = ents.xmlid" + where;
			Logger.logInfo("Query A: where: " + where);

			allEntities = readDb.rawQuery(queryString, null);
			allEntities.moveToFirst();
			result = new HashMap<>();
			while (!allEntities.isAfterLast()) {
				String title = allEntities.getString(0);
				// Strips the registered sign, so "Name®" is stored under the key "Name"; two
				// titles that differ only by that sign fall onto one key.
				if (removeTm) title = title.replace("®", "");
				result.put(title, allEntities.getInt(1));
				allEntities.moveToNext();
			}
			allEntities.close();
		} catch (final Exception e) {
			Logger.logException(e);
			result = null;
		}
		return result;
	}

	/**
	 * Opens the shared transaction on the first call and leaves it open for the following calls
	 * until endBulkInsert commits.
	 */
	public void insertRawEntity(final int xmlIdx, final String xmlId, final String type,
								final String xml) {
		ensureWritable(true);
		if (!inTransaction) {
			writeDb.beginTransaction();
			inTransaction = true;
		}
		rawEntsInserter.prepareForInsert();
		rawEntsInserter.bind(RawEntsTable.idIndex, xmlIdx);
		rawEntsInserter.bind(RawEntsTable.xmlidIndex, xmlId);
		rawEntsInserter.bind(RawEntsTable.typeIndex, type);
		rawEntsInserter.bind(RawEntsTable.rawdataIndex, xml);
		boolean noProblem;
		try {
			// _id is an INTEGER PRIMARY KEY bound to xmlIdx, so a successful insert returns
			// exactly that row id; -1 or a constraint exception (a duplicate xmlid or index) ends
			// in AppException.
			noProblem = rawEntsInserter.execute() == xmlIdx;
		} catch (final SQLiteConstraintException sqlce) {
			noProblem = false;
		}
		if (!noProblem)
			throw new AppException("Error insterting raw xml data." + " Duplicate xmlid?" + " (" +
								   "xmlid=\"" + ((xmlId == null) ? "null" : xmlId) + "\"" +
								   " xmlidx=" + xmlIdx + ")");
	}

	/**
	 * Column indexes live in static fields. Each inserter is created while it is null, so a batch
	 * after endInsertBatch, endBulkInsert or closeInstance gets new ones.
	 */
	private void prepareInserters(final SQLiteDatabase db) {
		// Each inserter stays tied to the database it was given when created; ensureReadable
		// passes readDb, so inserters first built during a read use that handle.
		if (aliasesInserter == null) {
			aliasesInserter = new DatabaseUtils.InsertHelper(db, AliasTable.TABLE_NAME);
			AliasTable.loadColumnIndexes(aliasesInserter);
		}
		if (cttInserter == null) {
			cttInserter = new DatabaseUtils.InsertHelper(db, CttTable.TABLE_NAME);
			CttTable.loadColumnIndexes(cttInserter);
		}
		if (entsInserter == null) {
			entsInserter = new DatabaseUtils.InsertHelper(db, EntsTable.TABLE_NAME);
			EntsTable.loadColumnIndexes(entsInserter);
		}
		if (indsntypsInserter == null) {
			indsntypsInserter = new DatabaseUtils.InsertHelper(db, IndicationTable.TABLE_NAME);
			IndicationTable.loadColumnIndexes(indsntypsInserter);
		}
		if (rawEntsInserter == null) {
			rawEntsInserter = new DatabaseUtils.InsertHelper(db, RawEntsTable.TABLE_NAME);
			RawEntsTable.loadColumnIndexes(rawEntsInserter);
		}
	}

	/**
	 * Inserts a row first and falls back to an update when the unique entxmlid already exists. It
	 * commits and ends the transaction itself, so calling it while an insert batch is open ends
	 * that batch's transaction as well. Errors are logged and the transaction ends without
	 * success, which rolls it back.
	 */
	private void upsertUserSet(final String xmlid, final ContentValues values) {
		ensureWritable(true);
		values.put(UserSetsTable.ENTXMLID_COLUMN, xmlid);
		if (!inTransaction) {
			writeDb.beginTransaction();
			inTransaction = true;
		}
		try {
			long rowId = -1;
			try {
				// CONFLICT_ABORT makes a duplicate entxmlid throw instead of replacing the row,
				// which would reset the columns that are not in values.
				rowId = writeDb
						.insertWithOnConflict(UserSetsTable.TABLE_NAME, null, values,
											  SQLiteDatabase.CONFLICT_ABORT);
			} catch (final SQLiteConstraintException sqlce) {
				// the row already exists and is updated below
			}
			// Only the columns in values change, so setting a comment keeps the favorite flag and
			// the reverse; a new row takes the isfav default of 0.
			if (rowId == -1)
				writeDb.update(UserSetsTable.TABLE_NAME, values,
							   UserSetsTable.ENTXMLID_COLUMN + "=?",
							   new String[]{xmlid});
			writeDb.setTransactionSuccessful();
		} catch (final Exception e) {
			Logger.logException(e);
		} finally {
			writeDb.endTransaction();
			inTransaction = false;
		}
	}

	/**
	 * Gives null when no usrsets row exists, when the comment is NULL or when the query fails.
	 */
	public String getComment(final String entxmlid) {
		ensureReadable();
		String result;
		try {
			final Cursor cur = readDb.query(UserSetsTable.TABLE_NAME,
											new String[]{UserSetsTable.COMMENTTEXT_COLUMN},
											UserSetsTable.ENTXMLID_COLUMN + "=?",
											new String[]{entxmlid}, null, null, null);
			final int rowCount = cur.getCount();
			if (rowCount == 1) {
				cur.moveToFirst();
				result = cur.isNull(0) ? null : cur.getString(0);
			} else result = null;
			cur.close();
		} catch (final Exception e) {
			result = null;
			Logger.logException(e);
		}
		return result;
	}

	public void setComment(final String entxmlid, final String comment) {
		final ContentValues values = new ContentValues();
		values.put(UserSetsTable.COMMENTTEXT_COLUMN, comment);
		upsertUserSet(entxmlid, values);
	}

	public void setFavorite(final String xmlid, final boolean fav) {
		final ContentValues values = new ContentValues();
		// Stored as 1 or 0 because isFavorite only treats the value 1 as true.
		values.put(UserSetsTable.ISFAV_COLUMN, (fav ? 1 : 0));
		upsertUserSet(xmlid, values);
	}

	/**
	 * Writes alias rows, then one ctt row, then the ents row that links to it, then the drug-type
	 * and indication rows. It gives false after logging any exception; rows already written for
	 * this entry stay in the open transaction that endInsertBatch commits.
	 */
	public boolean insertEntity(final Element entry) {
		ensureWritable(true);
		if (!inTransaction) {
			writeDb.beginTransaction();
			inTransaction = true;
		}
		boolean result;
		try {
			final List<String> alternateNames = entry.getAlternateNames();
			if (alternateNames != null) {
				final int alCount = alternateNames.size();
				for (int al = 0; al < alCount; al++) {
					aliasesInserter.prepareForInsert();
					aliasesInserter.bind(AliasTable.entxmlidIndex, entry.getXmlId());
					aliasesInserter.bind(AliasTable.aliasIndex, alternateNames.get(al));
					aliasesInserter.execute();
				}
			}
			// The row id returned for the FTS row is its docid, which is stored in ents.cttId so
			// searches can join the content back.
			cttInserter.prepareForInsert();
			cttInserter.bind(CttTable.txtIndex, entry.getText());
			final long cttId = cttInserter.execute();
			entsInserter.prepareForInsert();
			// The entity's XML index becomes ents._id, which later serves as xmlIdx in searches,
			// as entxmlidx in indsntyps and as the key for getEntityType and getParam1.
			entsInserter.bind(EntsTable.idIndex, entry.getXmlIndex());
			entsInserter.bind(EntsTable.xmlidIndex, entry.getXmlId());
			entsInserter.bind(EntsTable.tpIndex, EntryTypes.typeNameOf(entry));
			if (entry instanceof Link)
				entsInserter.bind(EntsTable.param1Index, ((Link) entry).getClassName());
			entsInserter.bind(EntsTable.versionsIndex, entry.getCategory());
			entsInserter.bind(EntsTable.titleIndex, entry.getPrimaryName());
			entsInserter.bind(EntsTable.concatedIndex, entry.getSlug());
			entsInserter.bind(EntsTable.normIndex, entry.getFileName());
			entsInserter.bind(EntsTable.descrIndex, entry.getRole()); // abstract
			{
				// The main category is stored as one character and secats as the concatenated
				// characters of the other categories, matching the cat= and secats LIKE tests in
				// buildCategoryFilter.
				final char valueType = (Character) Topic.translate(Topic.FieldKind.VALUEENUM,
																   entry.getValueType(),
																   Topic.FieldKind.DBNAME);
				entsInserter.bind(EntsTable.catIndex, String.valueOf(valueType));
				String secondaryValueTypes = "";
				{
					final Topic.TopicId[] otherTypes = entry.getValueTypes();
					if (otherTypes != null)
						for (final Topic.TopicId otherType : otherTypes)
							secondaryValueTypes += (Character) Topic.translate(Topic.FieldKind.VALUEENUM
									, otherType, Topic.FieldKind.DBNAME);
				}
				entsInserter.bind(EntsTable.secatsIndex, secondaryValueTypes);
			}
			entsInserter.bind(EntsTable.cttIdIndex, cttId);
			// A -1 result is logged and turned into an exception, which the catch below reports as
			// false.
			if (entsInserter.execute() == -1)
				Logger.logErrorAndThrow("Error in insertEntityInfo() while inserting '" +
										entry.getXmlId() + "'");
			// Reset for each entry so one monograph's group indications do not leak into the next
			// entry's terms.
			if (pendingGroupIndications == null) pendingGroupIndications = new HashSet<>();
			else pendingGroupIndications.clear();

			if (entry instanceof Monograph) {
				final List<DisplayContent> drugs = ((Monograph) entry).getDrugs();
				final int drugCount = drugs.size();
				if (pendingDrugGroups == null) pendingDrugGroups = new HashSet<>();
				else pendingDrugGroups.clear();
				for (int drugIdx = 0; drugIdx < drugCount; drugIdx++) {
					final String orig = drugs.get(drugIdx).getDisplayText();
					// Every drug name is widened to its synonyms, each synonym's ancestors and
					// those ancestors' synonyms; an ancestor without synonyms is kept as it
					// stands. The HashSet drops repeats.
					final List<String> origSynonyms = SynonymDictionary.getInstance()
							.synonymsOf(orig, null, null, null, null, true);
					for (final String synonym : origSynonyms) {
						pendingDrugGroups.add(synonym);
						final List<String> gens = GeneralizationsParser.getInstance()
								.getAncestors(synonym);
						if (gens != null) {
							final int genCount = gens.size();
							for (int gen = 0; gen < genCount; gen++) {
								final String ancestor = gens.get(gen);
								final List<String> synsets = SynonymDictionary.getInstance()
										.synonymsOf(ancestor, null, null, null, null, true);
								if ((synsets == null) || (synsets.size() <= 0))
									pendingDrugGroups.add(ancestor);
								else pendingDrugGroups.addAll(synsets);
							}
						}
					}
				}
				// Each name becomes a DrugType row under its mapped label. The group's indications
				// join the indication set unless this entry's xmlid is listed as an exception for
				// that group.
				for (final String groupLabel : pendingDrugGroups) {
					final String label = GroupMappingParser.getInstance().map(groupLabel);
					indsntypsInserter.prepareForInsert();
					indsntypsInserter.bind(IndicationTable.entxmlidxIndex, entry.getXmlIndex());
					indsntypsInserter.bind(IndicationTable.textIndex, label);
					indsntypsInserter.bind(IndicationTable.concatedIndex, label);
					indsntypsInserter.bind(IndicationTable.normIndex, AppUtils.phoneticKey(label));
					indsntypsInserter.bind(IndicationTable.typeIndex,
										   IndicationTable.IndicationType.DrugType.ordinal());
					indsntypsInserter.execute(); // insert drug type

					final List<String> indications =
							GroupIndications.getInstance().getIndications(groupLabel);
					final ArrayList<String> exceptions =
							GroupIndications.getInstance().getExceptions(groupLabel);
					final boolean isException = (exceptions != null) && exceptions
									.contains(entry.getXmlId());
					if (!isException && (indications != null)) {
						final int indCount = indications.size();
						for (int i = 0; i < indCount; i++) {
							final String indication = indications.get(i);
							final List<String> synonyms =
									SynonymDictionary.getInstance()
											.synonymsOf(indication, null, true, null, null, null);
							if ((synonyms == null) || (synonyms.size() <= 0))
								pendingGroupIndications.add(indication);
							else pendingGroupIndications.addAll(synonyms);
						}
					}
				}
			}
			// Terms start from the group indications and then add every alias with its synonyms,
			// ancestors and the ancestors' synonyms. Each synonymsOf call on an alias must give a
			// list, since a null one throws and the entry returns false.
			final String[] entryAliases = entry.getAliases();
			final Set<String> terminology = new HashSet<>(pendingGroupIndications);
			{ // all indications, synonyms, and ancestors
				for (final String orig : entryAliases) {
					final List<String> origSynonyms = SynonymDictionary.getInstance()
							.synonymsOf(orig, null, true, null, null, null);
					for (final String synonym : origSynonyms) {
						terminology.add(synonym);
						final List<String> gens = GeneralizationsParser.getInstance()
								.getAncestors(synonym);
						if (gens != null) {
							final int genCount = gens.size();
							for (int gen = 0; gen < genCount; gen++) {
								final String ancestor = gens.get(gen);
								final List<String> ancestorSynsets =
										SynonymDictionary.getInstance()
												.synonymsOf(ancestor, null, true, null, null, null);
								if ((ancestorSynsets == null) || (ancestorSynsets.size() <= 0))
									terminology.add(ancestor);
								else terminology.addAll(ancestorSynsets);
							}
						}
					}
				}
			}
			for (final String indication : terminology) {
				indsntypsInserter.prepareForInsert();
				indsntypsInserter.bind(IndicationTable.entxmlidxIndex, entry.getXmlIndex());
				indsntypsInserter.bind(IndicationTable.textIndex, indication);
				// concated joins the term's synonyms with underscores, for example "a_b_c", and
				// the phonetic key of that text becomes norm, so a search on any synonym can find
				// the row.
				final String catted = CollectionUtils.join(SynonymDictionary.getInstance()
																  .synonymsOf(indication, null,
																			  null,
																			  null, null, null)
																  .toArray(new String[0]),
														   "_");
				indsntypsInserter.bind(IndicationTable.concatedIndex, catted);
				indsntypsInserter.bind(IndicationTable.normIndex, AppUtils.phoneticKey(catted));
				indsntypsInserter.bind(IndicationTable.typeIndex,
									   IndicationTable.IndicationType.Indication.ordinal());
				indsntypsInserter.execute();
			}
			result = true;
		} catch (final Exception e) {
			result = false;
			Logger.logException(e);
		}
		return result;
	}

	/**
	 * Closes only the four inserters that insertEntity uses and commits the transaction it opened;
	 * rawEntsInserter stays for endBulkInsert. The nulled inserters are rebuilt on the next ensure
	 * call.
	 */
	public void endInsertBatch() {
		pendingGroupIndications = null;
		aliasesInserter.close();
		aliasesInserter = null;
		cttInserter.close();
		cttInserter = null;
		entsInserter.close();
		entsInserter = null;
		indsntypsInserter.close();
		indsntypsInserter = null;
		writeDb.setTransactionSuccessful();
		writeDb.endTransaction();
		inTransaction = false;
	}

	public void optimizeSearchIndex() {
		ensureWritable(false);
		// Inserting 'optimize' into the FTS3 table's own named column runs the FTS3 merge of its
		// index segments rather than adding a row.
		writeDb.execSQL("INSERT INTO " + CttTable.TABLE_NAME + "(" + CttTable.TABLE_NAME +
						") VALUES('optimize')");
	}

	/**
	 * Must follow the insertRawEntity calls, since it commits the transaction the first of them
	 * opened.
	 */
	public void endBulkInsert() {
		rawEntsInserter.close();
		rawEntsInserter = null;
		writeDb.setTransactionSuccessful();
		writeDb.endTransaction();
		inTransaction = false;
	}

	/**
	 * Alias rows link to their entity by the text xmlid, not by _id.
	 */
	private static class AliasTable {
		public static final String TABLE_NAME = "aliases";
		public static final String ID_COLUMN = "_id";
		public static final String ENTXMLID_COLUMN = "entxmlid";
		public static final String ALIAS_COLUMN = "alias";

		public static int entxmlidIndex, aliasIndex;
		public static boolean loaded = false;

		public static void loadColumnIndexes(final DatabaseUtils.InsertHelper inserter) {
			entxmlidIndex = inserter.getColumnIndex(ENTXMLID_COLUMN);
			aliasIndex = inserter.getColumnIndex(ALIAS_COLUMN);
			loaded = true;
		}
	}

	/**
	 * Holds the user's favorites and comments, one row for each entity xmlid; it is the only table
	 * that rebuilds keep.
	 */
	private static class UserSetsTable {
		public static final String TABLE_NAME = "usrsets";
		public static final String ID_COLUMN = "_id";
		public static final String ENTXMLID_COLUMN = "entxmlid";
		public static final String COMMENTTEXT_COLUMN = "commenttext";
		public static final String ISFAV_COLUMN = "isfav";
	}

	/**
	 * Keeps each entry's raw XML under its XML index as _id, with the xmlid unique.
	 */
	private static class RawEntsTable {
		public static final String TABLE_NAME = "rawents";
		public static final String ID_COLUMN = "_id";
		public static final String XMLID_COLUMN = "xmlid";
		public static final String TYPE_COLUMN = "type";
		public static final String RAWDATA_COLUMN = "rawdata";
		public static int idIndex, xmlidIndex, typeIndex, rawdataIndex;
		public static boolean loaded = false;

		public static void loadColumnIndexes(final DatabaseUtils.InsertHelper inserter) {
			idIndex = inserter.getColumnIndex(ID_COLUMN);
			xmlidIndex = inserter.getColumnIndex(XMLID_COLUMN);
			typeIndex = inserter.getColumnIndex(TYPE_COLUMN);
			rawdataIndex = inserter.getColumnIndex(RAWDATA_COLUMN);
			loaded = true;
		}
	}

	/**
	 * Each row holds one indication or drug-type label for one entity, linked through entxmlidx to
	 * ents._id.
	 */
	private static class IndicationTable {
		public static final String TABLE_NAME = "indsntyps";
		public static final String ID_COLUMN = "_id";
		public static final String TEXT_COLUMN = "text";
		public static final String CONCATED_COLUMN = "concated";
		public static final String NORM_COLUMN = "norm";
		public static final String TYPE_COLUMN = "type";
		public static final String ENTXMLIDX_COLUMN = "entxmlidx";
		public static int entxmlidxIndex, textIndex, concatedIndex, normIndex, typeIndex;
		public static boolean loaded = false;

		public static void loadColumnIndexes(final DatabaseUtils.InsertHelper inserter) {
			entxmlidxIndex = inserter.getColumnIndex(ENTXMLIDX_COLUMN);
			textIndex = inserter.getColumnIndex(TEXT_COLUMN);
			concatedIndex = inserter.getColumnIndex(CONCATED_COLUMN);
			normIndex = inserter.getColumnIndex(NORM_COLUMN);
			typeIndex = inserter.getColumnIndex(TYPE_COLUMN);
			loaded = true;
		}

		/**
		 * The ordinal is what the type column stores and what searches filter on; reordering the
		 * constants changes those numbers, and rows already stored keep the old ones until a
		 * rebuild.
		 */
		enum IndicationType {
			Indication,
			DrugType
		}
	}

	/**
	 * _id is the entity's XML index, and xmlid and title are both unique, so two entries with the
	 * same title fail to insert.
	 */
	private static class EntsTable {
		public static final String TABLE_NAME = "ents";
		public static final String ID_COLUMN = "_id";
		public static final String XMLID_COLUMN = "xmlid";
		public static final String VERSIONS_COLUMN = "versions";
		public static final String TITLE_COLUMN = "title";
		public static final String CONCATED_COLUMN = "concated";
		public static final String NORM_COLUMN = "norm";
		public static final String DESCR_COLUMN = "descr";
		public static final String CAT_COLUMN = "cat";
		public static final String SECATS_COLUMN = "secats";
		public static final String TP_COLUMN = "tp";
		public static final String PARAM1_COLUMN = "param1";
		public static final String CTTID_COLUMN = "cttId";
		public static int idIndex, xmlidIndex, tpIndex, param1Index,
				titleIndex, versionsIndex, concatedIndex,
				normIndex, descrIndex, catIndex, secatsIndex,
				cttIdIndex;
		public static boolean loaded = false;

		public static void loadColumnIndexes(final DatabaseUtils.InsertHelper inserter) {
			idIndex = inserter.getColumnIndex(ID_COLUMN);
			xmlidIndex = inserter.getColumnIndex(XMLID_COLUMN);
			tpIndex = inserter.getColumnIndex(TP_COLUMN);
			param1Index = inserter.getColumnIndex(PARAM1_COLUMN);
			versionsIndex = inserter.getColumnIndex(VERSIONS_COLUMN);
			titleIndex = inserter.getColumnIndex(TITLE_COLUMN);
			concatedIndex = inserter.getColumnIndex(CONCATED_COLUMN);
			normIndex = inserter.getColumnIndex(NORM_COLUMN);
			descrIndex = inserter.getColumnIndex(DESCR_COLUMN);
			catIndex = inserter.getColumnIndex(CAT_COLUMN);
			secatsIndex = inserter.getColumnIndex(SECATS_COLUMN);
			cttIdIndex = inserter.getColumnIndex(CTTID_COLUMN);
			loaded = true;
		}
	}

	/**
	 * FTS3 virtual table whose implicit docid is the key that ents.cttId refers to.
	 */
	private static class CttTable {
		public static final String TABLE_NAME = "ctt";
		public static final String DOCID_COLUMN = "docid";
		public static final String TXT_COLUMN = "txt";
		public static int txtIndex;
		public static boolean loaded = false;

		public static void loadColumnIndexes(final DatabaseUtils.InsertHelper inserter) {
			txtIndex = inserter.getColumnIndex(TXT_COLUMN);
			loaded = true;
		}
	}

	private void createTables(final SQLiteDatabase db) {
		// This is the user generated part
		db.execSQL("CREATE TABLE IF NOT EXISTS " + UserSetsTable.TABLE_NAME + " (" +
				   UserSetsTable.ID_COLUMN + " INTEGER PRIMARY KEY, " +
				   UserSetsTable.ENTXMLID_COLUMN + " TEXT UNIQUE, " +
				   UserSetsTable.ISFAV_COLUMN + " INTEGER DEFAULT 0" +
				   ", " + UserSetsTable.COMMENTTEXT_COLUMN + " TEXT" +
				   ")");

		db.execSQL("CREATE TABLE " + RawEntsTable.TABLE_NAME + " (" +
				   RawEntsTable.ID_COLUMN + " INTEGER PRIMARY KEY, " +
				   RawEntsTable.XMLID_COLUMN + " TEXT UNIQUE, " +
				   RawEntsTable.TYPE_COLUMN + " TEXT, " +
				   RawEntsTable.RAWDATA_COLUMN + " TEXT" +
				   ")");

		db.execSQL("CREATE TABLE " + IndicationTable.TABLE_NAME + " (" +
				   IndicationTable.ID_COLUMN + " INTEGER PRIMARY KEY, " +
				   IndicationTable.TEXT_COLUMN + " TEXT" + "," +
				   IndicationTable.CONCATED_COLUMN + " TEXT" + "," +
				   IndicationTable.NORM_COLUMN + " TEXT" + "," +
				   IndicationTable.TYPE_COLUMN + " INTEGER" + "," +
				   IndicationTable.ENTXMLIDX_COLUMN + " INTEGER" +
				   ")"
		);

		db.execSQL("CREATE TABLE " + EntsTable.TABLE_NAME + " (" +
				   EntsTable.ID_COLUMN + " INTEGER PRIMARY KEY, " +
				   EntsTable.XMLID_COLUMN + " TEXT UNIQUE, " +
				   EntsTable.TITLE_COLUMN + " TEXT UNIQUE," +
				   EntsTable.VERSIONS_COLUMN + " TEXT," +
				   EntsTable.CONCATED_COLUMN + " TEXT," +
				   EntsTable.NORM_COLUMN + " TEXT," + // normalized title
				   EntsTable.DESCR_COLUMN + " TEXT," +
				   EntsTable.CAT_COLUMN + " CHAR," +
				   EntsTable.SECATS_COLUMN + " TEXT," +
				   EntsTable.TP_COLUMN + " TEXT," +
				   EntsTable.PARAM1_COLUMN + " TEXT," +
				   EntsTable.CTTID_COLUMN + " INTEGER" +
				   ")");

		db.execSQL("CREATE TABLE " + AliasTable.TABLE_NAME + " (" +
				   AliasTable.ID_COLUMN + " INTEGER PRIMARY KEY, " + AliasTable.ENTXMLID_COLUMN +
				   " TEXT, " + AliasTable.ALIAS_COLUMN + " INTEGER UNIQUE" + ")");

		// The full-text index makes MATCH and snippet in buildEntitySearchQuery possible.
		db.execSQL("CREATE VIRTUAL TABLE " + CttTable.TABLE_NAME + " USING fts3(" +
				   CttTable.TXT_COLUMN + ")");

		db.execSQL(
				"CREATE UNIQUE INDEX " + EntsTable.TABLE_NAME + "_" + EntsTable.TITLE_COLUMN +
				" ON " + EntsTable.TABLE_NAME + "(" + EntsTable.TITLE_COLUMN + ")");

		// Marks that a fresh schema now exists, whether built in onCreate or by a reset.
		created = true;
	}

	/**
	 * usrsets is left out on purpose in the sense of the log messages: only data rebuilt from the
	 * assets is dropped.
	 */
	private void dropTables(final SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + RawEntsTable.TABLE_NAME);
		db.execSQL("DROP INDEX IF EXISTS " + EntsTable.TABLE_NAME +
				   "." + EntsTable.TITLE_COLUMN);
		db.execSQL("DROP TABLE IF EXISTS " + EntsTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + AliasTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CttTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + IndicationTable.TABLE_NAME);
	}

	/**
	 * The next getInstance builds a new helper with its own handles and inserters.
	 */
	public static void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	public void rebuildDatabase() {
		// Drops and recreates the non-user tables on demand without a version change.
		resetDatabase(null);
	}

	/**
	 * The names are read from readDb by the flavor object and not by this class.
	 */
	public List<String> listEntityNames() {
		ensureReadable();
		return AppFlavor.getInstance().listExtraDatabases(readDb);
	}

	/**
	 * Gives null unless exactly one raw row has this XML index, or when the query fails.
	 */
	public RawEntry getRawEntry(final int xmlIndex) {
		ensureReadable();
		RawEntry result = null;
		try {
			final Cursor cur = readDb.query(RawEntsTable.TABLE_NAME, new
					String[]{RawEntsTable.ID_COLUMN, RawEntsTable.XMLID_COLUMN, RawEntsTable
										   .TYPE_COLUMN,
													   RawEntsTable.RAWDATA_COLUMN},
											RawEntsTable.ID_COLUMN + "=?", new String[]{String.valueOf(
					xmlIndex)}, null, null, null);
			final int rowCount = cur.getCount();
			if (rowCount == 1) {
				cur.moveToFirst();
				result = new RawEntry();
				result.id = cur.getInt(0);
				result.xmlId = cur.getString(1);
				result.type = cur.getString(2);
				result.rawData = cur.getString(3);
			}
			cur.close();
		} catch (final Exception e) {
			Logger.logException(e);
			result = null;
		}
		return result;
	}

	public Topic.TopicId getEntityCategory(final String xmlid) {
		ensureReadable();
		Topic.TopicId result = null;
		try {
			final Cursor cur = readDb.query(EntsTable.TABLE_NAME, new
					String[]{EntsTable.CAT_COLUMN},
											EntsTable.XMLID_COLUMN + "=?", new String[]{String.valueOf(
					xmlid)}, null, null, null);
			final int rowCount = cur.getCount();
			if (rowCount == 1) {
				cur.moveToFirst();
				if (cur.isNull(0)) result = null;
				else result = (Topic.TopicId) Topic.translate(Topic.FieldKind.DBNAME,
															  cur.getString(0).length() == 1 ?
															  cur.getString(0).charAt(0) :
															  (char) 0,
															  Topic.FieldKind.VALUEENUM);
			}
			cur.close();
		} catch (final Exception e) {
			Logger.logException(e);
			result = null;
		}
		return result;
	}

	/**
	 * Plain holder for one rawents row as read by getRawEntry.
	 */
	public static class RawEntry {
		public int id;
		public String xmlId, type, rawData;
	}

	/**
	 * Gives the tp name from EntryTypes, or null when there is no single matching row or the query
	 * fails.
	 */
	public String getEntityType(final int entityIndex) {
		ensureReadable();
		String type = null;
		try {
			final Cursor cur = readDb.query(EntsTable.TABLE_NAME, new
					String[]{EntsTable.TP_COLUMN},
											EntsTable.ID_COLUMN + "=?", new String[]{String.valueOf(
					entityIndex)}, null, null, null);
			final int rowCount = cur.getCount();
			if (rowCount == 1) {
				cur.moveToFirst();
				type = cur.isNull(0) ? null : cur.getString(0);
			}
			cur.close();
		} catch (final Exception e) {
			Logger.logException(e);
			type = null;
		}
		return type;
	}

	/**
	 * False when no usrsets row exists, when isfav is NULL or not 1, or when the query fails.
	 */
	public boolean isFavorite(final String xmlid) {
		boolean result = false;
		ensureReadable();
		try {
			final Cursor cur = readDb.query(UserSetsTable.TABLE_NAME,
											new String[]{UserSetsTable.ISFAV_COLUMN},
											UserSetsTable.ENTXMLID_COLUMN + "=?",
											new String[]{xmlid}, null, null, null);
			final int rowCount = cur.getCount();
			if (rowCount == 1) {
				cur.moveToFirst();
				if (!cur.isNull(0))
					result = cur.getInt(0) == 1;
			}
			cur.close();
		} catch (final Exception e) {
			Logger.logException(e);
		}
		return result;
	}

	/**
	 * Every raw row with id, type and XML in no set order; the caller must close the cursor, which
	 * is null on failure.
	 */
	public Cursor getRawEntsCursor() {
		ensureReadable();
		Cursor result = null;
		try {
			result = readDb.query(RawEntsTable.TABLE_NAME,
								  new String[]{RawEntsTable.ID_COLUMN,
											   RawEntsTable.TYPE_COLUMN,
											   RawEntsTable.RAWDATA_COLUMN},
								  null, null, null, null, null);
		} catch (final Exception e) {
			Logger.logException(e);
			result = null;
		}
		return result;
	}

	private void ensureReadable() {
		// Reading also builds any missing inserters, binding them to the read handle.
		if (readDb == null) readDb = getReadableDatabase();
		prepareInserters(readDb);
	}

	private void ensureWritable(final boolean withInserters) {
		if (writeDb == null) writeDb = getWritableDatabase();
		// Callers that only run SQL pass false so that no inserters are built.
		if (withInserters) prepareInserters(writeDb);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// A new database file gets the full schema through the same path as a reset.
		createTables(db);
	}

	public boolean consumeCreatedFlag() {
		// Opening both handles first lets SQLiteOpenHelper run onCreate or an upgrade, and either
		// one sets created through createTables; the flag is then returned once and cleared.
		ensureReadable();
		ensureWritable(false);
		final boolean result = created;
		created = false;
		return result;
	}
}
