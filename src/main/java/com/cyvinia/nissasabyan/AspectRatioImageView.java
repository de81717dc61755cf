package com.cyvinia.nissasabyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size one axis from the drawable's intrinsic aspect ratio, optionally capped
 * to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	
	/**
	* Fit to the available width (flag bit 1): the height follows the drawable's aspect ratio
	*/
	private final boolean adjustWidth;
	
	/**
	* Fit to the available height (flag bit 2): the width follows the drawable's aspect ratio
	*/
	private final boolean adjustHeight;
	
	/**
	* The ID of the ancestor view whose size bounds this view, or View.NO_ID
	*/
	private final int parentId;
	
	/**
	* The fraction of that ancestor's width to occupy
	*/
	private final double widthRatio;
	
	/**
	* The fraction of that ancestor's height to occupy
	*/
	private final double heightRatio;
	
	public AspectRatioImageView (Context context, AttributeSet attrs)
	{
		this (context, attrs, 0);
	}
	
	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		adjustWidth = (a.getInt (R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt (R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentId = a.getResourceId (R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat (R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat (R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle ();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int hPadding = getPaddingLeft () + getPaddingRight ();
		int vPadding = getPaddingTop () + getPaddingBottom ();
		
		// Space left after padding, e.g. a 300 px spec with 10 + 10 padding gives 280.
		double width = MeasureSpec.getSize (widthMeasureSpec) - hPadding;
		double height = MeasureSpec.getSize (heightMeasureSpec) - vPadding;
		
		// The ancestor search is skipped when both ratios are 1, since the cap would change
		// nothing.
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
		{
			View ancestor = getParent () instanceof View ? (View) getParent () : null;
			while (ancestor != null)
			{
				if (ancestor.getId () == parentId)
				{
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams ();
					if (null != lp)
					{
						// A fixed layout size wins over the measured one. E.g. lp.width 400,
						// widthRatio 0.5, padding 20 gives a 180 cap. The cap only ever lowers the
						// size.
						double pWidth = lp.width > 0
							? lp.width * widthRatio - hPadding
							: ancestor.getMeasuredWidth () * widthRatio - hPadding;
						double pHeight = lp.height > 0
							? lp.height * heightRatio - vPadding
							: ancestor.getMeasuredHeight () * heightRatio - vPadding;
						if (pHeight > 0 && height > pHeight)
						{
							height = pHeight;
						}
						if (pWidth > 0 && width > pWidth)
						{
							width = pWidth;
						}
					}
					// Only the nearest ancestor with the ID is used; if none matches, the size
					// stays as the spec gave it.
					break;
				}
				else
				{
					ancestor = ancestor.getParent () instanceof View ? (View) ancestor.getParent () : null;
				}
			}
		}
		
		// This will take in account the padding
		final Drawable d = getDrawable ();
		if (null != d)
		{
			if (adjustWidth && adjustHeight)
			{
				double originalWidth = d.getIntrinsicWidth ();
				double originalHeight = d.getIntrinsicHeight ();
				// Drawables without an intrinsic size report -1, so measuring falls back to the
				// default.
				if (originalWidth > 0 && originalHeight > 0)
				{
					// Scale by both axes within the available space
					// The ratio is used to multiply the original dimensions
					final double multiplierWidth = Math.abs (width / originalWidth);
					// E.g. drawable 200x100 in 300x300 gives factors 1.5 and 3; 1.5 wins, giving
					// 300x150 plus padding.
					final double multiplierHeight = Math.abs (height / originalHeight);
					// Take the minimum ratio so the drawable fits the available space
					final double ratio = Math.min (multiplierWidth, multiplierHeight);
					// Take the padding into account for the total size
					super.onMeasure (MeasureSpec.makeMeasureSpec ((int) (originalWidth * ratio + 0.5) + hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec ((int) (ratio * originalHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				double originalWidth = d.getIntrinsicWidth ();
				if (originalWidth > 0)
				{
					// Width spec is kept; height = width × intrinsic height / intrinsic width,
					// rounded half up. E.g. 280 wide, 200x100 drawable gives 140 plus vertical
					// padding.
					super.onMeasure (widthMeasureSpec,
						MeasureSpec.makeMeasureSpec ((int) (width * d.getIntrinsicHeight () / originalWidth + 0.5) + vPadding,
							MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				double originalHeight = d.getIntrinsicHeight ();
				if (originalHeight > 0)
				{
					// Height spec is kept; width = intrinsic width × height / intrinsic height,
					// rounded half up, plus horizontal padding.
					super.onMeasure (MeasureSpec.makeMeasureSpec ((int) (d.getIntrinsicWidth () * height / originalHeight + 0.5)
						+ hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
