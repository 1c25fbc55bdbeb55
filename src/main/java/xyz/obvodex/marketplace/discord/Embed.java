/*
 * Builds the JSON object for a single embed: a color integer plus, when any fields were added, a
 * fields array of each field's own JSON.
 */
package xyz.obvodex.marketplace.discord;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Embed {
  private List<Field> fields = new ArrayList<>();

  private int color = 0;

  public Embed(int color) {
    this.color = color;
  }

  public Embed(Color color) {
    // getRGB packs alpha in the top byte; masking with 16777215 keeps the 24 RGB bits, so opaque
    // red gives 16711680.
    this.color = color.getRGB() & 16777215;
  }

  public Embed addField(Field field) {
    fields.add(field);
    return this;
  }

  public JSONObject getJson() {
    JSONObject r = new JSONObject();
    r.put("color", color);
    if (!fields.isEmpty()) {
      JSONArray fieldList = new JSONArray();
      for (Field f : fields)
        fieldList.add(f.getJson());
      r.put("fields", fieldList);
    }
    return r;
  }
}
