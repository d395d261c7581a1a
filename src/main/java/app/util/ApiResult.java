/*
 * Holds the four string fields of an API reply (state, msg, value and code). The JSON constructor
 * delegates parsing to ApiResultParser and copies the fields it produced.
 */
package app.util;

import java.io.Serializable;

import org.json.JSONException;

public class ApiResult implements Serializable {

  public ApiResult() {
  }

  /**
   * Parsing goes through a second instance because the parser builds its own ApiResult with the
   * no-argument constructor.
   */
  public ApiResult(String json) throws JSONException {
    ApiResult result = ApiResultParser.parse(json);
    this.state = result.getState();
    this.msg = result.getMsg();
    this.value = result.getValue();
    this.code = result.getCode();
  }

  /**
   * Each field starts as "" so a reply missing that key reads as empty, not null.
   */
  private String state = "";
  private String msg = "";
  private String value = "";
  private String code = "";

  public String getMsg() {
    return msg;
  }

  public String getCode() {
    return code;
  }

  public String getState() {
    return state;
  }

  public String getValue() {
    return value;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setState(String state) {
    this.state = state;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
