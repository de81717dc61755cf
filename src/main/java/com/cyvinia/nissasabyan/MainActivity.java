package com.cyvinia.nissasabyan;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the audio screens by their titles and opens the one tapped. The screens name it
 * as their parent (R.array.activity_000_classes), so their Up comes back here.
 */
public class MainActivity extends ListActivity
{
	static final String[] SCREENS = { "com.cyvinia.nissasabyan.Audio319208", "com.cyvinia.nissasabyan.Audio319228", "com.cyvinia.nissasabyan.Audio319241" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.Audio319208_activity_title), getString(R.string.Audio319228_activity_title),
				getString(R.string.Audio319241_activity_title) }));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		startActivity(new Intent().setClassName(this, SCREENS[position]));
	}
}
