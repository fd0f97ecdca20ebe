// Stand-in for Capacitor's JSArray: a JSON array passed between the web page and a plug-in.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
