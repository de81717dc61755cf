package com.cyvinia.nissasabyan;

import android.content.Context;

/**
 * The app's default colour (the theme's colorPrimary) and its name, #RRGGBB.
 */
public class ColorResolver
{
	public static int getDefaultColor(Context context)
	{
		android.content.res.TypedArray values = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	public static String getName(Context context, int color)
	{
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
