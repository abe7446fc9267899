/* Stand-in for the Facebook Android SDK 3 (com.facebook): a Graph answer wrapping its JSON. Plain, small, no network. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
