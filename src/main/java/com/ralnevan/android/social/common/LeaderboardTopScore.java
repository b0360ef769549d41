package com.ralnevan.android.social.common;

import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Leaderboard.Field;

import org.json.JSONObject;

/**
 * One user's score on a leaderboard. Absent keys read as "" or 0, so getUserId() is "" rather than
 * null when the answer holds no score.
 */
public class LeaderboardTopScore {
    private String userId;
    private double value;
    private String displayValue;
    private int rank;

    public LeaderboardTopScore(JSONObject json) {
        // The id is passed through User.stripUserId, as for people and blacklist ids.
        userId = User.stripUserId(json.optString(Field.USER_ID.getKey()));
        // An absent or non-numeric value reads as 0, the same as a real score of 0.
        value = json.optDouble(Field.VALUE.getKey(), 0d);
        displayValue = json.optString(Field.DISPLAY_VALUE.getKey());
        // A rank of 0 means the key was absent or not a number.
        rank = json.optInt(Field.RANK.getKey());
    }

    public String getUserId() {
        return userId;
    }

    public double getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public int getRank() {
        return rank;
    }
}
