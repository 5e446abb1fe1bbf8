/*
 * Shows the about screen. It renders the about_text string resource as HTML in a TextView and
 * makes the links in it clickable. The action bar's up button just closes the screen.
 */
package com.bradero.linkedinChat.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bradero.linkedinChat.R;

public class AboutActivity extends SherlockActivity {

	Context thisContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		thisContext = this;

		TextView aboutTV = (TextView) findViewById(R.id.aboutTV);
		aboutTV.setText(Html.fromHtml(getResources().getString(
				R.string.about_text)));

		// Linkify.ALL makes web URLs, email addresses, phone numbers and map addresses clickable.
		Linkify.addLinks(aboutTV, Linkify.ALL);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing returns the user to whatever screen opened this one.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
}
