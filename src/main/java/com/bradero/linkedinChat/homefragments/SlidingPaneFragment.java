package com.bradero.linkedinChat.homefragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradero.linkedinChat.MainActivity;
import com.bradero.linkedinChat.R;

/**
 * Side menu. Labels come from side_menu_array and icons from side_menu_icons, matched by index.
 */
public class SlidingPaneFragment extends ListFragment {
	
	Context thisContext;
	String[] sideMenuArray;
	TypedArray icons;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = getActivity();
		sideMenuArray = getResources().getStringArray(R.array.side_menu_array);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Kept as a field so the adapter can read icons by position until onStop recycles it;
		// obtained again on each start, so the menu still draws after coming back.
		icons = getResources().obtainTypedArray(R.array.side_menu_icons);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sliding_pane_fragment_layout, container, false);
		 
		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// creates new adapter and assign it to the ListView
		setListAdapter(new SelectableAdapter(thisContext, sideMenuArray));
		// looks up list view in view hierarchy and changes choice mode to single
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// ensures that first item is selected
		getListView().setItemChecked(0, true);
		
	}
	
	@SuppressWarnings("deprecation")
	public void onListItemClick(ListView l, View v, int position, long id) {
		FragmentTransaction ft = ((FragmentActivity) thisContext).getSupportFragmentManager().beginTransaction();
		// Each entry closes the sliding menu, sets the title and puts its screen in main_screen.
		Fragment screen;
		switch (position) {
		case 0:
			screen = new ContactsFragment();
			break;
		case 1:
			screen = new ChatFragment();
			break;
		case 2:
			screen = new InviteFragment();
			break;
		case 3:
			screen = ProfileFragment.newInstance(null, true);
			break;
		default:
			screen = new SettingsFragment();
			break;
		}
		((MainActivity)thisContext).getSlidingMenu().toggle();
		getActivity().setTitle(sideMenuArray[position]);
		ft.replace(R.id.main_screen, screen);
		ft.commit();

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onStop() {
		// Releases the TypedArray obtained in onStart; it must not be read after this.
		icons.recycle();
		super.onStop();
	}
	
	
	/* A class to map side menu items */
	private class SelectableAdapter extends ArrayAdapter<String> {

		public SelectableAdapter(Context context, String[] objects) {
			super(context, R.layout.single_select_listitem_layout, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; a new one is inflated only when none is given.
			if (convertView == null)
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.single_select_listitem_layout, null);
			TextView t;
			t = (TextView) convertView.findViewById(android.R.id.text1);
			t.setText(getItem(position));
			ImageView icon = (ImageView) convertView.findViewById(R.id.menuItemIV);
			// Uses the icon at the label's index, so side_menu_icons needs at least as many
			// entries as side_menu_array.
			icon.setImageDrawable(icons.getDrawable(position));
			return convertView;
		}

	}
}
