package com.cyvinia.nissasabyan;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The screens' ad service, called where it would fill a screen's ad layout (load) and refresh it
 * (resume). It shows no ad: both do nothing, so the ad layout stays empty.
 */
public class AdLoader
{
	public static void load(Activity activity, ViewGroup adLayout)
	{
	}

	public static void resume()
	{
	}
}
