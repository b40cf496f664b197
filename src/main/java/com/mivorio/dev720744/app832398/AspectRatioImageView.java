/*
 * Measures an ImageView so that its size follows the drawable's aspect ratio along the axis or
 * axes chosen by the ariv_fix attribute. The constructor reads the attributes once into final
 * fields. onMeasure first takes the parent's spec sizes minus padding as the space available. It
 * may then shrink that space to a fraction of an ancestor view found by id. Finally it builds new
 * measure specs from the drawable's intrinsic size and hands them to ImageView.
 */
package com.mivorio.dev720744.app832398;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final int referenceViewId;
	private final boolean fixWidth;
	private final boolean fixHeight;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int scale = a.getInt(R.styleable.AspectRatioImageView_ariv_fix, 0);
		// ariv_fix is read as bit flags: bit 0 fixes the width and bit 1 fixes the height, so a
		// value of 3 scales the image to fit inside both limits.
		fixWidth = (scale & 0x01) == 0x01;
		fixHeight = (scale & 0x02) == 0x02;
		// The -1 default means no reference view, which skips the ancestor cap entirely.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_referenceView, -1);
		// Both ratios default to 1.0, and the cap is skipped when both are 1.0, even if a
		// reference id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1.0f);
		a.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPad = getPaddingLeft() + getPaddingRight();
		int vPad = getPaddingTop() + getPaddingBottom();
		// The available space excludes padding, which is added back when the final specs are
		// built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPad;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPad;

		// Limit the available size to a fraction of the referenced ancestor view
		if (referenceViewId != -1 &&
			(widthRatio != 1.0 || heightRatio != 1.0)) {
			
			View reference = null;
			ViewParent ancestor = this.getParent();
			// Only ancestor views are searched, and the first one with a matching id wins.
			while (ancestor instanceof View) {
				if (((View)ancestor).getId() == referenceViewId) {
					reference = (View)ancestor;
					break;
				}
				ancestor = ancestor.getParent();
			}
			if (reference != null) {
				ViewGroup.LayoutParams refParams = reference.getLayoutParams();
				if (refParams != null) {
					double refWidth;
					// A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
					// are negative, so the ancestor's measured width is used instead.
					if (refParams.width > 0) refWidth = refParams.width;
					else refWidth = reference.getMeasuredWidth();
					refWidth *= widthRatio;
					if (refWidth > hPad)
						refWidth -= hPad;
					else
						refWidth = 0.0;
						
					double refHeight;
					if (refParams.height > 0) refHeight = refParams.height;
					else refHeight = reference.getMeasuredHeight();
					refHeight *= heightRatio;
					if (refHeight > vPad)
						refHeight -= vPad;
					else
						refHeight = 0.0;
						
					// The cap only ever shrinks the space. With maxWidth 300 and refWidth 180,
					// maxWidth becomes 180.
					if (refWidth > 0 && maxWidth > refWidth) maxWidth = refWidth;
					if (refHeight > 0 && maxHeight > refHeight) maxHeight = refHeight;
				}
			}
		}
			
	        Drawable drawable = getDrawable();
    	      if (drawable != null) {
           	 if (fixWidth && fixHeight) {
                	double drawableWidth = drawable.getIntrinsicWidth();
	                double drawableHeight = drawable.getIntrinsicHeight();
                	// A drawable without an intrinsic size reports -1, so measuring falls back to
                	// the plain ImageView rules.
                	if (drawableWidth > 0 && drawableHeight > 0) {
                  	      double wRatio = maxWidth / drawableWidth;
	                        double hRatio = maxHeight / drawableHeight;
        	                // The smaller scale keeps the image inside both limits. For example, a
        	                // 300x400 space with a 100x50 drawable gives wRatio 3 and hRatio 8, so
        	                // ratio 3 yields 300x150 plus padding.
        	                double ratio = Math.min(Math.abs(wRatio), Math.abs(hRatio));

	                        super.onMeasure(
        	                        MeasureSpec.makeMeasureSpec((int)(drawableWidth * ratio + 0.5) + hPad, MeasureSpec.EXACTLY),
                	                MeasureSpec.makeMeasureSpec((int)(drawableHeight * ratio + 0.5) + vPad, MeasureSpec.EXACTLY));
                	} else {
                		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                	}
            	} else if (fixWidth) {
                	double drawableWidth = drawable.getIntrinsicWidth();

				// The width spec keeps its mode at the capped width, and the height follows the
				// drawable's aspect. Example: maxWidth 300 with a 100x50 drawable gives 150 plus vPad.
				if (drawableWidth > 0)
	                	        super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth) + hPad, widthMode),
        	                	        MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / drawableWidth) + vPad, MeasureSpec.EXACTLY));
				else
                			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	} else if (fixHeight) {
                	double drawableHeight = drawable.getIntrinsicHeight();

				// The height spec keeps its mode at the capped height, and the width follows the
				// aspect. For example, maxHeight 200 with a 100x50 drawable gives 400 plus hPad.
				if (drawableHeight > 0.0)
        		                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / drawableHeight) + hPad, MeasureSpec.EXACTLY),
                		                MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight) + vPad, heightMode));
				else
	                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	} else {
        	        // With no fix flag set, the reference cap has no effect and ImageView measures
        	        // normally.
        	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
        	} else {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
	}
}
