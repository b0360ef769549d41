/*
 * Copies the fields of one leaderboard out of a JSON object once, in the constructor, and gives
 * them back through getters; nothing changes them afterwards. The keys come from
 * Leaderboard.Field, so this class reads whatever key each Field constant returns.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.social.common.Leaderboard.Field;

import org.json.JSONObject;

/**
 * One leaderboard as the server describes it. Absent keys read as "", 0 or false, so getId() is
 * "" rather than null when the answer holds no leaderboard.
 */
public class LeaderboardResponse {
    private String id;
    private String appId;
    private String title;
    private String scoreFormat;
    private int scorePrecision;
    private String iconUrl;
    private boolean allowLowerScore;
    private boolean reverse;
    private double defaultScore;
    private boolean archived;
    private String published;
    private String updated;

    /**
     * The constructor never throws for a missing key: optString gives "", optInt 0 and optBoolean
     * false. A value that cannot be converted also falls back to that default instead of failing.
     */
    public LeaderboardResponse(JSONObject json) {
        id = json.optString(Field.ID.getKey());
        appId = json.optString(Field.APP_ID.getKey());
        title = json.optString(Field.TITLE.getKey());
        scoreFormat = json.optString(Field.FORMAT.getKey());
        scorePrecision = json.optInt(Field.PRECISION.getKey());
        iconUrl = json.optString(Field.ICON_URL.getKey());
        allowLowerScore = json.optBoolean(Field.ALLOW_LOWER_SCORE.getKey());
        reverse = json.optBoolean(Field.REVERSE.getKey());
        // The explicit 0d is needed because the one-argument optDouble defaults to NaN, so without
        // it a missing default score would read as NaN, not 0.
        defaultScore = json.optDouble(Field.DEFAULT_SCORE.getKey(), 0d);
        archived = json.optBoolean(Field.ARCHIVED.getKey());
        published = json.optString(Field.PUBLISHED.getKey());
        updated = json.optString(Field.UPDATED.getKey());
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getTitle() {
        return title;
    }

    public String getScoreFormat() {
        return scoreFormat;
    }

    public int getScorePrecision() {
        return scorePrecision;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean getAllowLowerScore() {
        return allowLowerScore;
    }

    public boolean getReverse() {
        return reverse;
    }

    public double getDefaultScore() {
        return defaultScore;
    }

    public boolean getArchived() {
        return archived;
    }

    public String getPublished() {
        return published;
    }

    public String getUpdated() {
        return updated;
    }
}
