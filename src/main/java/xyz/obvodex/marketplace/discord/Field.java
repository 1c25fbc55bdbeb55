/*
 * Holds one name and value pair and renders it as a JSON object with exactly those two keys.
 */
package xyz.obvodex.marketplace.discord;

import org.json.simple.JSONObject;

public class Field {
  private String name;

  private String value;

  public Field(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public JSONObject getJson() {
    JSONObject r = new JSONObject();
    r.put("name", name);
    r.put("value", value);
    return r;
  }
}
