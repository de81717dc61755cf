package com.cyvinia.nissasabyan;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * STAND-IN for the ad service, which cannot be had here: it shows no ad. The screens call it
 * where the real service would fill their ad layout and refresh it.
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
