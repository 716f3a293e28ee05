/*
 * Counts HTTP responses per status code and renders the counts as JSON sorted by code. Every read
 * and write of the map is synchronized on the map object, so counting and export can run on
 * different threads.
 */
package com.belrora.qahttpd;

import java.util.Arrays;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class HTTPdInternalStatisticStatusCodeMap
{
	private class Counter {volatile long value;}
	
	private volatile HashMap<Integer, Counter> statusCodeMap = new HashMap<Integer, Counter>();
	
	public void addResponseCode(int statusCode)
	{
		synchronized (statusCodeMap)
		{
			// The first response with a given code creates its counter at 1; each later one
			// increments it.
			Counter counter = statusCodeMap.get(statusCode);
			
			if (counter == null)
			{
				counter = new Counter();
				counter.value = 1L;
				statusCodeMap.put(statusCode, counter);
			}
			else
			{
				counter.value++;
			}
		}
	}
	
	public JsonObject getJsonObject()
	{
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.add("objectTimeStamp", System.currentTimeMillis());
		jsonObject.add("statusCodeList", getJsonArray());
		
		return jsonObject;
	}
	
	public JsonArray getJsonArray()
	{
		JsonArray jsonStatusCodesArray = new JsonArray();
		
		synchronized (statusCodeMap)
		{
			Integer[] statusCodes = statusCodeMap.keySet().toArray(new Integer[0]);
			// Sorting the keys gives a stable order such as 200, 304, 404, whatever order the
			// HashMap holds them in.
			Arrays.sort(statusCodes);
			for (Integer statusCode : statusCodes)
			{
				JsonObject jsonStatusCodeObject = new JsonObject();
				jsonStatusCodeObject.add("statusCode", statusCode);
				jsonStatusCodeObject.add("counter", statusCodeMap.get(statusCode).value);
				jsonStatusCodeObject.add("description", HTTPdResponseHeader.statusCodeToText(statusCode));
				jsonStatusCodesArray.add(jsonStatusCodeObject);
			}
		}
		
		return jsonStatusCodesArray;
	}	
}
