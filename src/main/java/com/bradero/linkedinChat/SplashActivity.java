/*
 * Shows a bouncing logo for 3000 ms, then opens OAuthenticationActivity when the user is not
 * registered, or MainActivity otherwise. The delayed launch is posted on a Handler and cancelled
 * in onStop. onRestart posts it again until it has run once, which the launched flag records.
 */
package com.bradero.linkedinChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bradero.linkedinChat.initialization.OAuthenticationActivity;
import com.bradero.linkedinChat.settings.AppPreferences;

public class SplashActivity extends Activity{
	private int m_interval = 3000;
	ImageView splashLogoIV;
	Context thisContext;
	Animation scaleBounceAnimation;
	Handler mHandler = new Handler();
	/**
	 * Set at the start of the launch task so that returning to the splash from the next screen
	 * does not schedule a second launch.
	 */
	boolean launched;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		thisContext = this;
		splashLogoIV = (ImageView) findViewById(R.id.splashLogoIV);
		
		scaleBounceAnimation = AnimationUtils.loadAnimation(this,
				R.anim.anim_scale_bounce);
		// The bounce begins 300 ms after the animation starts, well inside the 3000 ms wait.
		scaleBounceAnimation.setStartOffset(300);
		splashLogoIV.startAnimation(scaleBounceAnimation);
		
		mHandler.postDelayed(mLaunchTask, m_interval);
	}

	
	private Runnable mLaunchTask = new Runnable() {
		public void run() {
			launched = true;
			if(!AppPreferences.isUserRegistered(thisContext)){
				Intent intent = new Intent(thisContext, OAuthenticationActivity.class);
				startActivity(intent);
			}else{
				Intent intent = new Intent(thisContext, MainActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onStop() {
		// Cancels the pending launch, so leaving the splash within the 3000 ms does not open the
		// next screen later; onRestart schedules it again if it had not run yet.
		mHandler.removeCallbacks(mLaunchTask);
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (!launched)
			mHandler.postDelayed(mLaunchTask, m_interval);
	}
}
