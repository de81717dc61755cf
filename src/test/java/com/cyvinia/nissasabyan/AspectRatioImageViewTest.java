/*
 * Checks how AspectRatioImageView measures itself under Robolectric. The adjust attribute set to
 * width, height or both derives the free side from the drawable's aspect ratio. A drawable without
 * an intrinsic size leaves the exact spec unchanged. When parentId names an ancestor, a side is
 * capped at widthRatio or heightRatio of that ancestor's size. Each test builds the view from an
 * attribute set, gives it a drawable and measures it with exact specs.
 */
package com.cyvinia.nissasabyan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio, boolean withParent)
	{
		Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
		if (adjust != null) b.addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) b.addAttribute(R.attr.widthRatio, widthRatio);
		if (heightRatio != null) b.addAttribute(R.attr.heightRatio, heightRatio);
		// The ancestor tests give android.R.id.custom to a FrameLayout above the view, so this is
		// the id the cap is looked up by.
		if (withParent) b.addAttribute(R.attr.parentId, "@android:id/custom");
		AttributeSet attrs = b.build();
		return new AspectRatioImageView(activity, attrs);
	}

	/**
	 * The bitmap's pixel size is the intrinsic size the ratio comes from; 200 x 100 gives 2:1 in
	 * every test that uses it.
	 */
	private static Drawable drawable(int w, int h)
	{
		return new BitmapDrawable(null, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	private static void measure(View v, int w, int h)
	{
		// Both specs are EXACTLY, so any measured size other than the one given comes from the
		// view itself.
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	@Test
	public void fitWidthTakesHeightFromTheAspectRatio()
	{
		AspectRatioImageView v = view("width", null, null, false);
		v.setPadding(10, 5, 10, 5);
		v.setImageDrawable(drawable(200, 100));
		measure(v, 300, 900);
		assertEquals(300, v.getMeasuredWidth());
		assertEquals(150, v.getMeasuredHeight()); // 280 / 2 + 10
	}

	@Test
	public void fitHeightTakesWidthFromTheAspectRatio()
	{
		AspectRatioImageView v = view("height", null, null, false);
		v.setImageDrawable(drawable(200, 100));
		// At 120 high and 2:1 the width is 240, narrower than the 900 offered.
		measure(v, 900, 120);
		assertEquals(240, v.getMeasuredWidth());
		assertEquals(120, v.getMeasuredHeight());
	}

	@Test
	public void fitBothScalesByTheSmallerFactor()
	{
		AspectRatioImageView v = view("width|height", null, null, false);
		v.setImageDrawable(drawable(200, 100));
		// The width factor is 300 / 200 = 1.5 and the height factor 300 / 100 = 3; the smaller,
		// 1.5, gives 300 x 150.
		measure(v, 300, 300);
		assertEquals(300, v.getMeasuredWidth());
		assertEquals(150, v.getMeasuredHeight());
	}

	@Test
	public void drawableWithoutIntrinsicSizeKeepsTheSpec()
	{
		for (String adjust : new String[] {"width", "height", "width|height"})
		{
			AspectRatioImageView v = view(adjust, null, null, false);
			// A ColorDrawable reports -1 for its intrinsic width and height, so no ratio can be
			// taken in any of the three modes.
			v.setImageDrawable(new ColorDrawable(0xff0000ff));
			measure(v, 300, 200);
			assertEquals(adjust, 300, v.getMeasuredWidth());
			assertEquals(adjust, 200, v.getMeasuredHeight());
		}
	}

	@Test
	public void ancestorWithFixedSizeCapsTheWidth()
	{
		AspectRatioImageView v = view("width", "0.5", null, true);
		v.setPadding(10, 0, 10, 0);
		v.setImageDrawable(drawable(200, 100));
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.custom);
		FrameLayout inner = new FrameLayout(activity);
		ancestor.addView(inner);
		inner.addView(v);
		// The ancestor is never measured, so its size can come only from these 400 x 1000 layout
		// params; the view sits two levels below it.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		measure(v, 300, 900);
		// cap 400 * 0.5 - 20 = 180: the height follows the capped width
		assertEquals(90, v.getMeasuredHeight());
	}

	@Test
	public void ancestorWithMeasuredSizeCapsTheHeight()
	{
		AspectRatioImageView v = view("height", null, "0.25", true);
		v.setImageDrawable(drawable(200, 100));
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.custom);
		ancestor.addView(v);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// MATCH_PARENT params carry no size, so the ancestor is measured at 800 x 400 first and
		// the cap is taken from that measurement.
		ancestor.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		measure(v, 900, 300);
		// cap 400 * 0.25 = 100 high, so 200 wide
		assertEquals(200, v.getMeasuredWidth());
	}

	@Test
	public void noAncestorWithTheIdInTheWindowKeepsTheSpec()
	{
		AspectRatioImageView v = view("height", null, "0.25", true);
		v.setImageDrawable(drawable(200, 100));
		// Once the view is the activity's content view, the window holds no view with
		// android.R.id.custom, so no cap applies: 300 high at 2:1 gives 600 wide.
		activity.setContentView(v);
		measure(v, 900, 300);
		assertEquals(600, v.getMeasuredWidth());
	}
}
