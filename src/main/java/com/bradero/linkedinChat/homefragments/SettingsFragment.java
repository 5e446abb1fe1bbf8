/*
 * Builds the settings screen: it shows the installed version name, mirrors the sound and
 * notification preferences in two check boxes, and routes taps on four rows through one shared
 * onClick. Each box writes its new state to AppPreferences as soon as it changes. Rate opens the
 * store page for this package, about starts AboutActivity, and report and feedback each open an
 * email chooser with a fixed recipient and subject. Each intent that leaves the app is wrapped so
 * that a missing handler shows a toast rather than throwing.
 */
package com.bradero.linkedinChat.homefragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.settings.AboutActivity;
import com.bradero.linkedinChat.settings.AppPreferences;

public class SettingsFragment extends SherlockFragment implements View.OnClickListener {

	TextView versionTV;
	CheckBox notificationsCB;
	CheckBox soundsCB;
	RelativeLayout rateUsBtn;
	RelativeLayout reportBtn;
	RelativeLayout feedbackBtn;
	RelativeLayout aboutBtn;
	Context thisContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached activity used for preferences, the package manager, intents and toasts.
		thisContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);
		versionTV = (TextView) view.findViewById(R.id.versionTV);
		// A NameNotFoundException for the app's own package only prints the trace and leaves the
		// layout's default version text.
		try {
			String appVersion = thisContext.getPackageManager().getPackageInfo(thisContext.getPackageName(), 0).versionName;
			versionTV.setText(appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		soundsCB = (CheckBox) view.findViewById(R.id.soundsCB);
		notificationsCB = (CheckBox) view.findViewById(R.id.notificationsCB);
		// The boxes take their stored values before their listeners are attached, so this setup
		// does not write the preferences back.
		if(AppPreferences.getSoundPref(thisContext)) {
			soundsCB.setChecked(true);
		} else {
			soundsCB.setChecked(false);
		}
		if(AppPreferences.getNotificationPref(thisContext)) {
			notificationsCB.setChecked(true);
		} else {
			notificationsCB.setChecked(false);
		}
		// Every toggle saves at once; there is no separate save step.
		soundsCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
				AppPreferences.saveSoundPref(thisContext, ischecked);
			}
		});
		notificationsCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
				AppPreferences.saveNotificationPref(thisContext, ischecked);
			}
		});
		rateUsBtn = (RelativeLayout) view.findViewById(R.id.rateUsBtn);
		// All four rows share this fragment's onClick, which picks the action by view id.
		rateUsBtn.setOnClickListener(this);
		reportBtn = (RelativeLayout) view.findViewById(R.id.reportBtn);
		reportBtn.setOnClickListener(this);
		feedbackBtn = (RelativeLayout) view.findViewById(R.id.feedbackBtn);
		feedbackBtn.setOnClickListener(this);
		aboutBtn = (RelativeLayout) view.findViewById(R.id.aboutBtn);
		aboutBtn.setOnClickListener(this);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rateUsBtn : 
			// The market URI names this package so the store opens its listing; with no app to
			// handle it, startActivity throws ActivityNotFoundException, caught below.
			Uri uri = Uri.parse("market://details?id=" + v.getContext().getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(thisContext, "There is no app store installed.", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.aboutBtn : 
			Intent aboutIntent = new Intent(thisContext, AboutActivity.class);
			startActivity(aboutIntent);
			break;

		case R.id.reportBtn : 
			Intent i = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type limits the offered apps to ones that handle email.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"bugs@mail.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, "Bug report - Blink");
			try {
				// Wrapping the intent in a chooser lets the user pick the mail app every time.
				startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(thisContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.feedbackBtn : 
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@mail.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about Blink");
			try {
				startActivity(Intent.createChooser(intent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(thisContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
			break;

		// Any other id does nothing.
		default:
			break;
		}

	}
}
