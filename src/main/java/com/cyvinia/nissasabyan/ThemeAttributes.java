package com.cyvinia.nissasabyan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the colours of the app theme and of the toolbar theme it names (attribute toolbar_theme).
 */
public class ThemeAttributes
{
	/**
	 * The resource id a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The context's theme with the given style laid over it.
	 */
	public static Resources.Theme resolveTheme(Context context, int styleResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/**
	 * The toolbar theme's text colour, used for active controls.
	 */
	public static int getToolbarTextColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The toolbar theme's secondary text colour, used for inactive controls; the given colour when
	 * the theme has none.
	 */
	public static int getDimmedColor(Resources.Theme theme, int color)
	{
		return getColor(theme, android.R.attr.textColorSecondary, color);
	}

	public static int getColor(Activity activity, int attr)
	{
		return getColor(activity.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		try
		{
			return values.getColor(0, defaultColor);
		}
		finally
		{
			values.recycle();
		}
	}
}
