/*
 * Parser type that JSONLoader calls with the decoded top-level JSON object.
 */
package com.cyvolio.walkbox.tools;

import org.json.JSONObject;

public abstract class JSONLoaderParser implements DataLoaderParser {
	public abstract void parse (JSONObject obj);
}
