/*
 * A process-wide singleton for session values, made of a lazily created map of mixed objects keyed
 * by string and a separate DecimalStore holding primary and secondary sets of decimals. The typed
 * put methods all store into the same map, and the typed getters cast on the way out, so reading a
 * key through a getter of another type throws ClassCastException. clear empties only the map, and
 * clearDecimals empties only the DecimalStore. Only getInstance is synchronized.
 */
package at.fenlebex.ralfmuellerbooklet.model;

import android.content.ContentValues;

import at.fenlebex.ralfmuellerbooklet.ui.components.DoseValues;

import java.math.BigDecimal;
import java.util.HashMap;

public class SessionStore {

	private static SessionStore instance;
	/**
	 * Created on the first put; the getters return null until then, and also for absent keys.
	 */
	private HashMap<String, Object> values;

	/**
	 * Created by the first getDecimals call; clearDecimals does nothing before that.
	 */
	private DecimalStore decimals;

	private SessionStore(){
	}

	/**
	 * Creates the instance on the first call; synchronizing it means concurrent first calls get
	 * the same instance.
	 */
	public synchronized static SessionStore getInstance(){
		if(instance == null){
			instance = new SessionStore();
		}
		return instance;
	}
	public String getString(String key){
		return null == values ? null : (String) values.get(key);
	}
	public void putInt(String key, int value){
		if(null == values){
			values = new HashMap<String, Object>();
		}
		values.put(key, value);
	}
	public void putComponent(String key, DoseValues.DoseValue component){
		if(null == values){
			values = new HashMap<String, Object>();
		}
		values.put(key, component);
	}
	public void putString(String key, String value){
		if(null == values){
			values = new HashMap<String, Object>();
		}
		values.put(key, value);
	}
	public void putDecimal(String key, BigDecimal value){
		if(null == values){
			values = new HashMap<String, Object>();
		}
		values.put(key, value);
	}
	public Integer getInt(String key){
		return null == values ? null : (Integer) values.get(key);
	}
	public void clear(){
		if(null != values){
			values.clear();
		}
	}
	public BigDecimal getDecimal(String key) {
		return null == values ? null : (BigDecimal) values.get(key);
	}
	public void clearDecimals() {
		if(decimals != null){
			decimals.clearPrimary();
			decimals.clearSecondary();
		}
	}
	/**
	 * Stores decimals as plain strings in ContentValues and builds a new BigDecimal on each get.
	 */
	public static class DecimalStore{

		ContentValues primaryValues;
		ContentValues secondaryValues;

		public BigDecimal getPrimary(String key){
			BigDecimal result = null;
			if(null != primaryValues){
				String dec = primaryValues.getAsString(key);
				if(null != dec){
					result = new BigDecimal(dec);
				}
			}
			return result;
		}

        /**
         * Drops the ContentValues as well as emptying it, so the next putPrimary creates a fresh
         * one.
         */
        void clearPrimary() {
            if(primaryValues != null){
                primaryValues.clear();
                primaryValues = null;
            }
        }

        public void putPrimary(String key, BigDecimal value){
			// A null key or value is ignored, so a later getPrimary for that key returns the
			// earlier value or null.
			if(null != key && null != value){
				if(null == primaryValues){
					primaryValues = new ContentValues();
				}
				// toPlainString keeps, for example, 1E+3 as "1000", which getPrimary parses back.
				primaryValues.put(key, value.toPlainString());
			}
		}

		public BigDecimal getSecondary(String key){
			BigDecimal result = null;
			if(null != secondaryValues){
				String dec = secondaryValues.getAsString(key);
				if(null != dec){
					result = new BigDecimal(dec);
				}
			}
			return result;
		}

        void clearSecondary() {
            if(secondaryValues != null){
                secondaryValues.clear();
                secondaryValues = null;
            }
        }

        /**
         * Follows the same rules as putPrimary, but on the separate secondary set.
         */
        public void putSecondary(String key, BigDecimal value){
			if(null != key && null != value){
				if(null == secondaryValues){
					secondaryValues = new ContentValues();
				}
				secondaryValues.put(key, value.toPlainString());
			}
		}
	}

	public DecimalStore getDecimals() {
		if(null == decimals){
			decimals = new DecimalStore();
		}
		return decimals;
	}
	public DoseValues.DoseValue getComponent(String key) {
		return null == values ? null : (DoseValues.DoseValue) values.get(key);
	}
}
