/*
 * Looks up users and friend lists by delegating to PeopleApi whenever SdkUtils reports production
 * or sandbox mode. Both modes take the same call, and in neither mode there is no request and no
 * callback. Single-user lookups report a User through OnGetUserComplete. Multi-user lookups report
 * a list plus a PagingResult through OnGetUsersComplete. User.Field arrays choose which profile
 * keys are requested.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.leaderboard.PeopleApi;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;

import java.util.ArrayList;

public class People {

    public static interface OnGetUserComplete {
        public void onSuccess(User user);
        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnGetUsersComplete {
        public void onSuccess(ArrayList<User> users, PagingResult paging);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Calls PeopleApi.getSelf, so no user id is taken here.
     */
    public static void getCurrentUser(User.Field[] fields, OnGetUserComplete cb) {
        if (SdkUtils.isProductionMode()) {
            PeopleApi.getSelf(fields, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	PeopleApi.getSelf(fields, cb);
        }
    }

    public static void getUser(String userId, User.Field[] fields, OnGetUserComplete cb) {
        if (SdkUtils.isProductionMode()) {
        	PeopleApi.getUser(userId, fields, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	PeopleApi.getUser(userId, fields, cb);
        }        
    }

    /**
     * Reuses OnGetUsersComplete, so it also reports a PagingResult even though no PagingOption is
     * passed in.
     */
    public static void getUsers(
        ArrayList<String> userIds,
        User.Field[] fields,
        OnGetUsersComplete cb
    ) {
        if (SdkUtils.isProductionMode()) {
        	PeopleApi.getUsers(userIds, fields, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	PeopleApi.getUsers(userIds, fields, cb);
        }        
    }

    public static void getFriends(
        String userId,
        User.Field[] fields,
        PagingOption pagingOption,
        OnGetUsersComplete cb
    ) {
    	if (SdkUtils.isProductionMode()) {
        	PeopleApi.getFriends(userId, fields, pagingOption, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	PeopleApi.getFriends(userId, fields, pagingOption, cb);
        }           
    }

    /**
     * Routes to PeopleApi.getFriendsWithApp rather than getFriends, with the same arguments and
     * callback type.
     */
    public static void getFriendsWithGame(
        String userId,
        User.Field[] fields,
        PagingOption pagingOption,
        OnGetUsersComplete cb
    ) {
    	if (SdkUtils.isProductionMode()) {
        	PeopleApi.getFriendsWithApp(userId, fields, pagingOption, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	PeopleApi.getFriendsWithApp(userId, fields, pagingOption, cb);
        }          
    }
}
