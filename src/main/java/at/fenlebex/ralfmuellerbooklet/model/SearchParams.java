package at.fenlebex.ralfmuellerbooklet.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;
import com.galmerel.lib.util.StringUtils;

import java.util.regex.Pattern;

/**
 * SearchParams are values that are used to refine search results.
 * 
 * a usual parameter string looks like this:
 * 
 * { cat : <cat> } { drugtype : <drugtype> } ...
 *
 */
public class SearchParams implements Parcelable {

	
	public static final String TRUE_VALUE = "1";
	/** indicates the 'type' of the group */
	public static final String GROUP_TYPE = "grouptype";

	/** indicates the title of the selected item */
    public static final String SELECTED_ITEM_TITLE = "selecteditemtitle";

	/** indicates if this item is a sub item */
    public static final String IS_SUB_ITEM = "issubitem";
    public static final String CAT_FLAGS = "catflags";

	/** indicates the indication */
	public static final String INDICATION = "indication";

	/** indicates the category of a drug */
	public static final String CAT = "cat";
	
	/** indicates the category title */
	public static final String CAT_TITLE = "cattitle";

	/** indicates the type of the drug */
	public static final String DRUG_TYPE = "drugtype";
	/** indicates the search term */
	public static final String SEARCH_TERM = "searchterm";

	public static final Creator<SearchParams> CREATOR = ParcelUtils.creatorFor(SearchParams.class);

	ContentValues values;
	
	public SearchParams() {
		this.values = new ContentValues();
	}
	/**
	 * Reads the ContentValues that writeToParcel writes.
	 */
	public SearchParams(Parcel parcel){
		values = parcel.readParcelable(ContentValues.class.getClassLoader());
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public SearchParams(String key, String value) {
		this.values = new ContentValues();
		this.values.put(key, value);
	}

	/**
	 * Blank input gives empty params. Example: "{cat:5} {drugtype:2}" splits into "{cat:5" and
	 * "drugtype:2}". Stripping the first and last character leaves "cat:5" and "drugtype:2". The
	 * input is assumed to start with '{' and end with '}'.
	 */
	public static SearchParams parse(String params) {
		SearchParams result = null;
		if(StringUtils.isBlank(params)){
			result = new SearchParams();
		}else{
			// Patterns are compiled on first use and kept in static fields.
			if(null == SPLIT_BRACES_PATTERN){
				SPLIT_BRACES_PATTERN = Pattern.compile("\\s*\\}\\s*\\{\\s*");
			}
			String[] pairs = SPLIT_BRACES_PATTERN.split(params);
			if(pairs.length > 0){
				pairs[0] = pairs[0].substring(1);
				pairs[pairs.length-1] = pairs[pairs.length-1].substring(0, pairs[pairs.length-1].length()-1);
				result = new SearchParams();
				if(null == SPLIT_COLON_PATTERN){
					SPLIT_COLON_PATTERN = Pattern.compile("\\s*:\\s*");
				}
				for(String pair : pairs){
					String[] keyVals = SPLIT_COLON_PATTERN.split(pair);
					// A pair with no colon, with more than one, or with an empty value discards
					// everything parsed so far, because split drops trailing empty strings.
					if(keyVals.length != 2){
						// if a failure occurs, return an empty object
						result = new SearchParams();
						break;
					}
					result.putValue(keyVals[0], keyVals[1]);
				}
			}else{
				result = new SearchParams();
			}
		}
		return result;
	}
	
	private static Pattern SPLIT_BRACES_PATTERN;
	private static Pattern SPLIT_COLON_PATTERN;

	public void putValue(String key, String value){
		this.values.put(key, value);
	}
	
	public String getValue(String key){
		if(null != values && values.containsKey(key)){
			return values.getAsString(key);
		}
		return null;
	}
	
	public boolean containsKey(String key){
		return this.values.containsKey(key);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(values, 0);
	}
}
