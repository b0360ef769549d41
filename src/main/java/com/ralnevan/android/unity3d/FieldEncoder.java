/*
 * Decodes a JSON request string into a user id, paging option and user field list, then hands them
 * to a subclass's parse method. A subclass supplies parse, and callers run execute, which reads
 * the string held since construction. The static helpers turn JSON arrays of key strings into
 * arrays of User or Leaderboard fields.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Leaderboard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FieldEncoder {

  private String json;

  public FieldEncoder(String json) {
    this.json = json;
  }

  /**
   * Receives "" as the user id and a default PagingOption when those keys are absent, and null
   * fields when "fields" is absent.
   */
  public abstract void parse(String userId, PagingOption option, User.Field fields[]);

  public void execute() {
    try {
      String userId = "";
      User.Field field[] = null;
      PagingOption option = new PagingOption();

      // A null or empty json string still reaches parse, with every default.
      if (!Utility.isEmptyString(json)) {

        JSONObject rootJSON = new JSONObject(json);
        if (!rootJSON.isNull("userId")) {
          userId = rootJSON.getString("userId");
        }
        // An absent or JSON-null "fields" leaves field null rather than an empty array.
        if (!rootJSON.isNull("fields")) {
          JSONArray fields = rootJSON.getJSONArray("fields");
          field = EncUserField(fields);
        }

        // Both start and count are required once "option" is present; a missing one throws a
        // JSONException, which is caught below, so parse is never called.
        if (!rootJSON.isNull("option")) {
          JSONObject optionJSON = rootJSON.getJSONObject("option");
          option.start = optionJSON.getInt("start");
          option.count = optionJSON.getInt("count");
        }
      }
      parse(userId, option, field);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  /**
   * The result follows the enum's declaration order, not the input order. Unknown keys are
   * dropped, and a repeated key gives one entry: ["k","k"] matching one field yields a one-element
   * array. Null input yields an empty array.
   */
  public static User.Field[] EncUserField(JSONArray fields) {

    User.Field resultFields[] = null;
    if (fields == null) {
      resultFields = new User.Field[0];
    } else {
      ArrayList<User.Field> array = new ArrayList<User.Field>();
      for (User.Field f : User.Field.values()) {
        for (int i = 0; i < fields.length(); i++) {
          String key = fields.optString(i);
          if (key.equals(f.getKey())) {
            array.add(f);
            break;
          }
        }
      }
      resultFields = array.toArray(new User.Field[array.size()]);
    }
    return resultFields;
  }

  /**
   * Uses the same matching and ordering as EncUserField, over the Leaderboard fields.
   */
  public static Leaderboard.Field[] EncLeaderBoardField(JSONArray fields) {

    Leaderboard.Field resultFields[] = null;
    if (fields == null) {
      resultFields = new Leaderboard.Field[0];
    } else {
      ArrayList<Leaderboard.Field> array = new ArrayList<Leaderboard.Field>();
      for (Leaderboard.Field f : Leaderboard.Field.values()) {
        for (int i = 0; i < fields.length(); i++) {
          String key = fields.optString(i);
          if (key.equals(f.getKey())) {
            array.add(f);
            break;
          }
        }
      }
      resultFields = array.toArray(new Leaderboard.Field[array.size()]);
    }
    return resultFields;
  }

}
