/*
 * Hosts the Unity player and forwards each Android lifecycle callback to the Ralnevan SDK after
 * the Unity player's own handling. It also hands itself to UnityProxy on create, adds the platform
 * listener again on restart, and routes new intents to UnityProxy.
 */
package com.ralnevan.android.unity3d;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.android.Ralnevan;
import com.unity3d.player.UnityPlayerActivity;

public class RalnevanUnitySDKActivity extends UnityPlayerActivity {
  /**
   * Tag for the Log.d trace that each callback writes.
   */
  private static final String TAG = "RalnevanUnitySDKActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    // The activity is stored with UnityProxy before initialize runs.
    UnityProxy.setActivity(this);
    // UnityProxy.initialize skips its own first call, so every later onCreate sets the SDK up again.
    UnityProxy.initialize(this);
  }

  @Override
  public void onStart() {
    Log.d(TAG, "onStart");
    super.onStart();
    // Each lifecycle step runs the Unity player first, then forwards to Ralnevan.
    com.ralnevan.android.Ralnevan.onStart(this);
  }

  @Override
  public void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();
    com.ralnevan.android.Ralnevan.onPause(this);
  }

  @Override
  public void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
    com.ralnevan.android.Ralnevan.onResume(this);
  }

  @Override
  public void onStop() {
    Log.d(TAG, "onStop");
    super.onStop();
    com.ralnevan.android.Ralnevan.onStop(this);
  }

  @Override
  public void onRestart() {
    Log.d(TAG, "onRestart");
    super.onRestart();
    com.ralnevan.android.Ralnevan.onRestart(this);
    // The listener is added only after Ralnevan.onRestart has run.
    UnityProxy.addPlatformListener();
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    super.onDestroy();
    com.ralnevan.android.Ralnevan.onDestroy(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Configuration changes go only to the Unity player; Ralnevan gets no call here.
    Log.d(TAG, "onConfigurationChanged");
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // super.onNewIntent and setIntent are not called, so getIntent keeps returning the launch
    // intent; the new intent goes only to UnityProxy.
    Log.d(TAG, "onNewIntent");
    UnityProxy.handleIntent(intent);
  }

}
