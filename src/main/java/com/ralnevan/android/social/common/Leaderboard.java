/*
 * Front end for leaderboard reads and for writing or deleting the current user's score. Each
 * static method hands its arguments unchanged to LeaderboardRequests when SdkUtils reports
 * production or sandbox mode, and both modes take the same call. In neither mode the method does
 * nothing, so its callback never fires. Field chooses which JSON keys a request asks for. The
 * nested interfaces carry the results: single leaderboards or scores, or lists paired with a
 * PagingResult for paged calls.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.leaderboard.LeaderboardRequests;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

public class Leaderboard {

    /**
     * Keys range from leaderboard properties such as title and scoreFormat to per-entry values
     * such as userId, value and rank. One Field[] type serves both the leaderboard requests and
     * the score requests, so it is up to the caller to pick keys that fit.
     */
    public static enum Field {
        ID              ("id"),
        APP_ID          ("appId"),
        TITLE           ("title"),
        /**
         * FORMAT and PRECISION map to scoreFormat and scorePrecision, so here the enum names and
         * the keys differ.
         */
        FORMAT          ("scoreFormat"),
        PRECISION       ("scorePrecision"),
        ICON_URL        ("iconUrl"),
        
        ALLOW_LOWER_SCORE("allowLowerScore"),
        REVERSE         ("reverse"),
        DEFAULT_SCORE   ("defaultScore"),
        ARCHIVED        ("archived"),
        PUBLISHED       ("published"),
        UPDATED         ("updated"),       
        USER_ID         ("userId"),
        VALUE           ("value"),
        DISPLAY_VALUE   ("displayValue"),
        RANK            ("rank");

        private String key;
        private Field(String key) {
            this.key = key;
        }
        public final String getKey() {
            return this.key;
        }
    }

    public static interface OnGetLeaderboardComplete {
        public void onSuccess(LeaderboardResponse leaderboard);
        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnGetLeaderboardsComplete {
        public void onSuccess(
            ArrayList<LeaderboardResponse> leaderboards,
            PagingResult paging
        );
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Same shape as OnGetLeaderboardsComplete but a separate type, used only by
     * getAllLeaderboards.
     */
    public static interface OnGetAllLeaderboardsComplete {
        public void onSuccess(
            ArrayList<LeaderboardResponse> leaderboards,
            PagingResult paging
        );
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Used by getTopScoresList. OnGetFriendsScoresListComplete has the same signature and is used
     * by getFriendsScoresList.
     */
    public static interface OnGetTopScoresListComplete {
        public void onSuccess(ArrayList<LeaderboardTopScore> topScores, PagingResult paging);
        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnGetFriendsScoresListComplete {
        public void onSuccess(ArrayList<LeaderboardTopScore> topScores, PagingResult paging);
        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnGetScoreComplete {
        public void onSuccess(LeaderboardTopScore topScore);
        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnUpdateCurrentUserScoreComplete {
        public void onSuccess(LeaderboardTopScore topScore);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Success carries no data, unlike the update callback, which hands back a LeaderboardTopScore.
     */
    public static interface OnDeleteCurrentUserScoreComplete {
        public void onSuccess();
        public void onError(com.ralnevan.android.Error error);
    }

    public static void getLeaderboard(
        String leaderboardId,
        Field[] fields,
        OnGetLeaderboardComplete cb
    ) {
        if (SdkUtils.isProductionMode()) {
    	    LeaderboardRequests.getLeaderboard(leaderboardId, fields, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	LeaderboardRequests.getLeaderboard(leaderboardId, fields, cb);
        }        
    }

    /**
     * Takes a list of ids for a batch fetch, and its callback also receives a PagingResult.
     */
    public static void getLeaderboards(
        ArrayList<String> leaderboardIds,
        Field[] fields,
        OnGetLeaderboardsComplete cb
    ) {
        if (SdkUtils.isProductionMode()) {
	        LeaderboardRequests.getLeaderboards(leaderboardIds, fields, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	LeaderboardRequests.getLeaderboards(leaderboardIds, fields, cb);
        }        
    }

    /**
     * Takes no ids; which leaderboards are returned is left entirely to
     * LeaderboardRequests.getAllLeaderboards.
     */
    public static void getAllLeaderboards(Field[] fields, OnGetAllLeaderboardsComplete cb) {
        if (SdkUtils.isProductionMode()) {
	        LeaderboardRequests.getAllLeaderboards(fields, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	LeaderboardRequests.getAllLeaderboards(fields, cb);
        }        
    }

    /**
     * pageOption is passed through untouched; this class neither checks it nor supplies a default.
     */
    public static void getTopScoresList(
        String leaderboardId,
        Field[] fields,
        PagingOption pageOption,
        OnGetTopScoresListComplete cb
    ) {
        if (SdkUtils.isProductionMode()) {
	        LeaderboardRequests.getTopScoresList(leaderboardId, fields, pageOption, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	LeaderboardRequests.getTopScoresList(leaderboardId, fields, pageOption, cb);
        }        
    }

    /**
     * Takes the same arguments as getTopScoresList but is routed to
     * LeaderboardRequests.getFriendsScoresList instead.
     */
    public static void getFriendsScoresList(
        String leaderboardId,
        Field[] fields,
        PagingOption pageOption,
        OnGetFriendsScoresListComplete cb
    ) {
        if (SdkUtils.isProductionMode()) {
        	LeaderboardRequests.getFriendsScoresList(leaderboardId, fields, pageOption, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	LeaderboardRequests.getFriendsScoresList(leaderboardId, fields, pageOption, cb);
        }        
    }

    /**
     * Looks up one user's entry on one leaderboard. Unlike the list methods it takes no paging
     * option and returns a single LeaderboardTopScore.
     */
    public static void getScore(
        String leaderboardId,
        String userId,
        Field[] fields,
        OnGetScoreComplete cb
    ) {
        if (SdkUtils.isProductionMode()) {
        	LeaderboardRequests.getScore(leaderboardId, userId, fields, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	LeaderboardRequests.getScore(leaderboardId, userId, fields, cb);
        }        
    }

    /**
     * score is a double passed on as is; no rounding to scorePrecision happens in this class.
     */
    public static void updateCurrentUserScore(
        String leaderboardId,
        double score,
        OnUpdateCurrentUserScoreComplete cb
    ) {
        if (SdkUtils.isProductionMode()) {
        	LeaderboardRequests.updateCurrentUserScore(leaderboardId, score, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	LeaderboardRequests.updateCurrentUserScore(leaderboardId, score, cb);
        }        
    }

    /**
     * Takes only the leaderboard id; unlike getScore there is no user id argument.
     */
    public static void deleteCurrentUserScore(String leaderboardId, OnDeleteCurrentUserScoreComplete cb) {
        if (SdkUtils.isProductionMode()) {
        	LeaderboardRequests.deleteCurrentUserScore(leaderboardId, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	LeaderboardRequests.deleteCurrentUserScore(leaderboardId, cb);
        }        
    }
}
