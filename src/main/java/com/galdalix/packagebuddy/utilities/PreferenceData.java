/*
 * A named preference entry with an accessor, one value of each primitive kind plus a String, and a
 * type code that tells which value applies. getValue turns the value chosen by a type code into
 * text.
 */
package com.galdalix.packagebuddy.utilities;

public class PreferenceData
{

	private String prefName = "";
	private String prefAccessor = "";
	private boolean prefValBool = false;
	private int prefValInt = 0;
	/**
	 * Holds the long value read and written by getLong and setLong.
	 */
	private long prevValLong = 0;
	private float prefValFloat = 0;
	private String prefValString = "";
	private int type = 4; // String:4, Bool:0, Int:1, Long:2, Float:3

	/**
	 * Package-private; keeps the defaults of type 4 and empty strings for the name, accessor and
	 * String value.
	 */
	PreferenceData()
	{
	}

	/**
	 * Each constructor sets only the value field that matches its parameter type. The type
	 * argument is stored as given and is not checked against that field.
	 */
	public PreferenceData(String name, String accessor, boolean value, int type)
	{
		prefName = name;
		prefAccessor = accessor;
		prefValBool = value;
		this.type = type;
	}

	public PreferenceData(String name, String accessor, int value, int type)
	{
		prefName = name;
		prefAccessor = accessor;
		prefValInt = value;
		this.type = type;
	}

	public PreferenceData(String name, String accessor, long value, int type)
	{
		prefName = name;
		prefAccessor = accessor;
		prevValLong = value;
		this.type = type;
	}

	public PreferenceData(String name, String accessor, float value, int type)
	{
		prefName = name;
		prefAccessor = accessor;
		prefValFloat = value;
		this.type = type;
	}

	public PreferenceData(String name, String accessor, String value, int type)
	{
		prefName = name;
		prefAccessor = accessor;
		prefValString = value;
		this.type = type;
	}

	public String getName()
	{
		return prefName;
	}

	public String getAccessor()
	{
		return prefAccessor;
	}

	public boolean getBoolean()
	{
		return prefValBool;
	}

	public int getInt()
	{
		return prefValInt;
	}

	public long getLong()
	{
		return prevValLong;
	}

	public float getFloat()
	{
		return prefValFloat;
	}

	public String getString()
	{
		return prefValString;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * Uses the type argument, not the stored type field. Codes 0 to 3 select the matching field,
	 * and any other code, including 4, returns the String value, with null returned as "null".
	 */
	public String getValue(int type)
	{
		String value;

		switch (type)
		{
		case 0:
			value = Boolean.toString(prefValBool);
			break;
		case 1:
			value = Integer.toString(prefValInt);
			break;
		case 2:
			value = Long.toString(prevValLong);
			break;
		case 3:
			value = Float.toString(prefValFloat);
			break;
		default:
			value = (prefValString == null) ? "null" : prefValString;
			break;
		}

		return value;
	}

	public void setName(String name)
	{
		prefName = name;
	}

	public void setAccessor(String accessor)
	{
		prefAccessor = accessor;
	}

	public void setBoolean(boolean val)
	{
		prefValBool = val;
	}

	public void setInt(int val)
	{
		prefValInt = val;
	}

	public void setLong(long val)
	{
		prevValLong = val;
	}

	public void setFloat(float val)
	{
		prefValFloat = val;
	}

	public void setString(String val)
	{
		prefValString = val;
	}
}
