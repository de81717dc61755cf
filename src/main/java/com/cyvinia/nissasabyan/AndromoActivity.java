package com.cyvinia.nissasabyan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's layout through setContentView(), so the
 * screens can look their views up right after super.onCreate, puts the layout's Toolbar in place
 * of the action bar and shows Up when the parent activity is reachable. Up opens that parent.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Class names of the parent activity; Up opens the first one.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Colours taken from a header image for the toolbar and its text; -1 when there is none.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable())
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu(Menu), which has inflated its own items. The screens
	 * pass false for the shared items; this app has none to add.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether an activity's parent can be opened: it names one and the package holds it.
	 * The style is the navigation style the screen uses; "material" is the only one here.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(AndromoActivity activity, String style)
		{
			String[] parents = activity.getParentClassNamesArray();
			return parents != null && parents.length > 0
					&& new Intent().setClassName(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
		}
	}
}
