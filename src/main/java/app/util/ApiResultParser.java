/*
 * Maps the state, value, msg and code keys of one JSON object onto a new ApiResult and ignores
 * every other key.
 */
package app.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResultParser {

  public static ApiResult parse(String value) throws JSONException {
    ApiResult result = new ApiResult();

    // Text that is not a JSON object throws JSONException here, and the exception reaches the
    // caller.
    JSONObject obj = new JSONObject(value);
    Iterator<String> it = obj.keys();
    while (it.hasNext()) {
      String key = it.next();
      // Keys are compared in lower case, so "State" or "MSG" fill the same fields; if two keys
      // differ only in case, the one iterated later wins.
      String canonKey = key.toLowerCase();
      if (canonKey.equals("state")) {
        result.setState(obj.getString(key));
      } else if (canonKey.equals("value")) {
        result.setValue(obj.getString(key));
      } else if (canonKey.equals("msg")) {
        result.setMsg(obj.getString(key));
      } else if (canonKey.equals("code")) {
        result.setCode(obj.getString(key));
      }
    }

    return result;
  }

}
