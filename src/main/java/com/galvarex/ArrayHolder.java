/*
 * Wraps a string array so that ToJSONArray can turn it into one JSON array with its elements in
 * the same order.
 */
package com.galvarex;

import org.json.JSONArray;

import java.util.Arrays;

/**
 * Holds an array of strings that AndroidStoreInterface sends to Unity as one JSON array.
 */
public class ArrayHolder
{
	private String[] strings;
	
	public ArrayHolder(String[] inStrings)
	{
		strings = inStrings;
	}
	
	public JSONArray ToJSONArray()
	{
		return new JSONArray(Arrays.asList(strings));
	}
}
