/*
 * Builds a webhook payload from optional content, username and avatar URL plus any embeds added by
 * chaining addEmbed, then posts it as UTF-8 JSON. getJsonString renders the current state on every
 * call, so embeds added before send are included.
 */
package xyz.obvodex.marketplace.discord;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Message {
  private String content;

  private String username;

  private String avatarUrl;

  private List<Embed> embeds = new ArrayList<>();

  public Message(String content, String username, String avatarUrl) {
    this.content = content;
    this.username = username;
    this.avatarUrl = avatarUrl;
  }

  /**
   * Returns this so that several addEmbed calls can be chained onto the constructor.
   */
  public Message addEmbed(Embed embed) {
    embeds.add(embed);
    return this;
  }

  public String getJsonString() {
    JSONObject r = new JSONObject();
    // Null parts are left out, so a message with only embeds has no "content" key.
    if (content != null)
      r.put("content", content);
    if (username != null)
      r.put("username", username);
    if (avatarUrl != null)
      r.put("avatar_url", avatarUrl);
    JSONArray embedList = new JSONArray();
    for (Embed e : embeds)
      embedList.add(e.getJson());
    // The embeds key is always written, as an empty array when no embed was added.
    r.put("embeds", embedList);
    return r.toJSONString();
  }

  /**
   * Posts the JSON to the webhook URL; the caller reads the response from the connection.
   */
  public HttpURLConnection send(String url) throws IOException {
    // A malformed address fails here with MalformedURLException, which is an IOException.
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    // Closing the stream in try-with-resources ends the request body; no status is read here.
    try (OutputStream out = connection.getOutputStream()) {
      out.write(getJsonString().getBytes(StandardCharsets.UTF_8));
    }
    return connection;
  }
}
