/*
 * Holds one named preference entry: a display name, a SharedPreferences key, a type code and a
 * value. Only the field matching the type is meaningful; getValue formats it as a string, either
 * from the held value or from a SharedPreferences lookup that uses the held value as the default.
 */
package com.galdalix.utilities;

import android.content.SharedPreferences;

public class PreferenceData {
	/**
	 * Type codes selecting which value field getValue reports; any other code is treated like
	 * TYPE_STRING.
	 */
	public static final int TYPE_STRING = 0;
	public static final int TYPE_INT = 1;
	public static final int TYPE_LONG = 2;
	public static final int TYPE_FLOAT = 3;
	public static final int TYPE_BOOLEAN = 4;
	//=================================================
	// FIELDS
	//=================================================
	// the common fields
	private String m_name = "";
	/**
	 * Key used by getValue(SharedPreferences) for the lookup.
	 */
	private String m_key = "";
	// values of the various types
	private boolean m_boolVal = false;
	private int m_intVal = 0;
	private long m_longVal = 0;
	private float m_floatVal = 0;
	private String m_stringVal = "";
	/**
	 * Defaults to 0, which is TYPE_STRING.
	 */
	private int m_type = 0;
	//=================================================
	// PACKAGE-PRIVATE CONSTRUCTORS
	//=================================================
	PreferenceData() {
		// Every other field keeps its default, so getValue() on this object returns an empty
		// string.
		m_name = "";
	}
	//=================================================
	// CONSTRUCTORS
	//=================================================
	public PreferenceData(String name, String key, float value, int type) {
		// The type is set apart from the value, so the two can disagree: new PreferenceData("n",
		// "k", 5, TYPE_STRING).getValue() returns the unset string field, "", not "5".
		m_name = name;
		m_key = key;
		m_floatVal = value;
		m_type = type;
	}
	public PreferenceData(String name, String key, int value, int type) {
		m_name = name;
		m_key = key;
		m_intVal = value;
		m_type = type;		
	}
	public PreferenceData(String name, String key, long value, int type) {
		m_name = name;
		m_key = key;
		m_longVal = value;
		m_type = type;		
	}
	public PreferenceData(String name, String key, String value, int type) {
		m_name = name;
		m_key = key;
		m_stringVal = value;
		m_type = type;		
	}
	public PreferenceData(String name, String key, boolean value, int type) {
		m_name = name;
		m_key = key;
		m_boolVal = value;
		m_type = type;		
	}
	//=================================================
	// GETTERS
	//=================================================
	public String getName() {
		return m_name;		
	}
	public String getKey() {
		return m_key;		
	}
	public boolean getBoolean() {
		return m_boolVal;
	}
	public int getInt() {
		return m_intVal;		
	}
	public long getLong() {
		return m_longVal;		
	}
	public float getFloat() {
		return m_floatVal;		
	}
	public String getString() {
		return m_stringVal;		
	}
	public int getType() {
		return m_type;		
	}
	public String getValue() {
		String value = "";
		// TYPE_STRING shares the default branch, so an unknown code such as 7 prints the string
		// field; a null string becomes the text "null".
		switch (m_type) {
		case TYPE_STRING:
		default:
			if (m_stringVal == null) {
				value = "null";
			} else {
				value = m_stringVal;
			}
			break;
		case TYPE_INT:
			value = Integer.toString(m_intVal);
			break;
		case TYPE_LONG:
			value = Long.toString(m_longVal);
			break;
		case TYPE_FLOAT:
			value = Float.toString(m_floatVal);
			break;
		case TYPE_BOOLEAN:
			value = Boolean.toString(m_boolVal);
			break;
		}
		return value;
	}
	public String getValue(SharedPreferences prefs) {
		String value = "";
		switch (m_type) {
		case TYPE_STRING:
		default:
			// With a null held string the stored value is not read at all and "null" is returned.
			if (m_stringVal == null) {
				value = "null";
			} else {
				// Reads the stored value under m_key, falling back to the held value when the key
				// is absent; for example TYPE_INT with m_intVal 3 and no stored entry gives "3".
				value = prefs.getString(m_key, m_stringVal);
			}
			break;
		case TYPE_INT:
			value = Integer.toString(prefs.getInt(m_key, m_intVal));
			break;
		case TYPE_LONG:
			value = Long.toString(prefs.getLong(m_key, m_longVal));
			break;
		case TYPE_FLOAT:
			value = Float.toString(prefs.getFloat(m_key, m_floatVal));
			break;
		case TYPE_BOOLEAN:
			value = Boolean.toString(prefs.getBoolean(m_key, m_boolVal));
			break;
		}
		return value;
	}
	public String getValue(int type) {
		String value = "";
		// Uses the given type instead of m_type, so any value field can be formatted whatever the
		// object's own type.
		switch (type) {
		case TYPE_STRING:
		default:
			if (m_stringVal == null) {
				value = "null";
			} else {
				value = m_stringVal;
			}
			break;
		case TYPE_INT:
			value = Integer.toString(m_intVal);
			break;
		case TYPE_LONG:
			value = Long.toString(m_longVal);
			break;
		case TYPE_FLOAT:
			value = Float.toString(m_floatVal);
			break;
		case TYPE_BOOLEAN:
			value = Boolean.toString(m_boolVal);
			break;
		}
		return value;
	}
	//=================================================
	// SETTERS
	//=================================================
	public void setName(String name) {
		m_name = name;
	}
	public void setKey(String key) {
		m_key = key;		
	}
	public void setBoolean(boolean val) {
		m_boolVal = val;		
	}
	public void setInt(int val) {
		m_intVal = val;		
	}
	public void setLong(long val) {
		m_longVal = val;		
	}
	public void setFloat(float val) {
		m_floatVal = val;		
	}
	public void setString(String val) {
		m_stringVal = val;		
	}
	public void setType(int type) {
		m_type = type;
	}
}
