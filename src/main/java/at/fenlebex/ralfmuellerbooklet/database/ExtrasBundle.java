/*
 * Holds a string value plus an optional map of keyed Parcelable extras, and carries both through
 * an Android Parcel. putExtra creates the map lazily, so getExtra and hasExtras treat a missing
 * map as empty. writeToParcel writes the value, then the entry count, then for each entry its key,
 * the class name of its value and the value itself. The Parcel constructor calls the superclass
 * constructor first and then reads these items back in the same order.
 */
package at.fenlebex.ralfmuellerbooklet.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmerel.parcel.ParcelUtils;
import com.galmerel.parcel.ParcelableValues;

import java.util.HashMap;
import java.util.Map;

public class ExtrasBundle extends ParcelableValues {

	public static final String IGNORE_STARS = "ignorestars";
	public static final String FAV_ONLY = "favonly";
	public static final String CATEGORY = "cat";
	public static final String SHOW_ALIASES = "showaliases";
	public static final Creator<ExtrasBundle> CREATOR = ParcelUtils.creatorFor(ExtrasBundle.class);

	/**
	 * Null until the first putExtra or a read from a Parcel, so every reader checks for null
	 * first.
	 */
	private Map<String, Parcelable> extras;
	private String value;

	public ExtrasBundle() {
		// Starts with an empty value; the String constructor keeps whatever it is given, including
		// null.
		this.value = "";
	}
	/**
	 * After the superclass state, this reads the value and the entry count. It then reads each
	 * entry's key, class name and parcelable, in the order writeToParcel writes them. The class
	 * name supplies the class loader for readParcelable; a null value has a null class name.
	 */
	public ExtrasBundle(Parcel parcel){
    	super(parcel);
    	this.value = parcel.readString();
    	int count = parcel.readInt();
    	extras = new HashMap<String, Parcelable>();
    	for(int i=0 ; i<count ; ++i){
    		String key = parcel.readString();
	    	String className = parcel.readString();
    		Parcelable parcelable = null;
			try {
				// If the class cannot be loaded, the stack trace is printed and the key is still
				// put, with a null value.
				parcelable = parcel.readParcelable(null == className ? null : ExtrasBundle.class.getClassLoader().loadClass(className).getClassLoader());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
    		extras.put(key, parcelable);
    	}
	}
	public ExtrasBundle(String value) {
		this.value = value;
	}
	public Object getExtra(String key){
		return (null != extras) ? extras.get(key) : null;
	}
	public void putExtra(String key, Parcelable parcelable){
		if(null == extras){
			extras = new HashMap<String, Parcelable>();
		}
		this.extras.put(key, parcelable);
	}
	public boolean hasExtras(){
		return null!= this.extras && this.extras.size() > 0;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
		// The count is written even when there is no map, as 0, so the reading constructor always
		// finds it before the entries.
		dest.writeInt(null == extras ? 0 : extras.size());
		if(null != extras){
			for(String key : extras.keySet()){
				dest.writeString(key);
				// Writing each value's runtime class name ahead of it lets the reader look up a
				// class loader, and a null value writes a null name.
				dest.writeString(null == extras.get(key) ? null : extras.get(key).getClass().getName());
				dest.writeParcelable(extras.get(key), 0);
			}
		}
	}
}
