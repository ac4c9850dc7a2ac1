package com.belbemex.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity activity subclass that keeps the most recent intent, so getIntent returns it.
 */
public class AndroidPlayerEntry extends UnityPlayerActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OverrideActivity", "onCreate called!");
   }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent below, getIntent keeps returning the launch intent.
        super.onNewIntent(intent);
        Log.d("OverrideActivity", "got a new intent");
        // Make the new intent the activity's current one.
        setIntent(intent);
      } 
}
