/*
 * Measures an image view so that its drawable keeps its aspect ratio. The constructor reads the
 * ratio flags, an optional ancestor view id and two scale ratios from XML attributes into final
 * fields. onMeasure first caps the available content size at the matching ancestor's size times
 * those ratios. Then, depending on the flags, it derives the missing dimension from the drawable's
 * intrinsic size and hands EXACTLY specs to ImageView.
 */
package com.selvavel.baqarah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This class extends the ImageView to add the ability to resize the width, height or both of the
 * displayed image so that it retains its aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    // Delegates with a defStyle of 0, so only the XML attributes and the theme supply values.
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // ratio_flags is a bit flag. Bit 1 keeps the width and derives the height, bit 2 keeps the
    // height and derives the width, and 3 derives both to fit.
    useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_ratio_flags, 0) & 0x1) == 0x1;
    useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_ratio_flags, 0) & 0x2) == 0x2;
    // -1 means no ratio view, which turns off the ancestor lookup in onMeasure.
    ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratio_view, -1);
    // Both ratios default to 1.0, and if both stay at 1.0 the ancestor lookup is skipped even when
    // a view id is set.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1.0f);
    // Returns the TypedArray to its pool, so every attribute must be read before this call.
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int padding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();

    // Content size is the spec size minus padding, and the spec mode is ignored here.
    double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
    double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;

    if (ratioViewId != -1 && !(widthRatio == 1.0 && heightRatio == 1.0)) {
      View viewRoot = (View) getParent();
      // Walks up the parents and stops at the first one with the matching id; if none matches, the
      // sizes stay as taken from the specs.
      while (viewRoot != null) {
        if (viewRoot.getId() == ratioViewId) {
          ViewGroup.LayoutParams layoutParams = viewRoot.getLayoutParams();
          if (layoutParams != null) {
            double ratioWidth;
            // A fixed layout width is used directly; MATCH_PARENT, WRAP_CONTENT or 0 fall back to
            // the ancestor's last measured width. For example, a width of 600 with widthRatio 0.5
            // and 20 px padding gives 280.
            if (layoutParams.width > 0) {
              ratioWidth = layoutParams.width * widthRatio - padding;
            } else {
              ratioWidth = viewRoot.getMeasuredWidth() * widthRatio - padding;
            }
            double ratioHeight;
            if (layoutParams.height > 0) {
              ratioHeight = layoutParams.height * heightRatio - vPadding;
            } else {
              ratioHeight = viewRoot.getMeasuredHeight() * heightRatio - vPadding;
            }
            // The ancestor only ever shrinks the size, never grows it, and a ratio size of zero or
            // less is ignored.
            if (ratioHeight > 0) {
              if (viewHeight > ratioHeight) {
                viewHeight = ratioHeight;
              }
            }
            if (ratioWidth > 0) {
              if (viewWidth > ratioWidth) {
                viewWidth = ratioWidth;
              }
            }
          }
          break;
        }
        viewRoot = (View) viewRoot.getParent();
      }
    }

    Drawable drawable = getDrawable();

    if (drawable != null) {

      // With both flags, the drawable is scaled by the smaller factor so it fits both ways. For
      // example, 300x300 of space and a 200x100 drawable give min(1.5, 3) = 1.5, so the result is
      // 300x150 plus padding, and the +0.5 rounds to the nearest pixel.
      if (useWidthRatio && useHeightRatio) {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report zero or less, and they fall back to plain
        // ImageView measuring.
        if (drawableWidth > 0 && drawableHeight > 0) {
          double ratio = Math.min(Math.abs(viewWidth / drawableWidth), Math.abs(viewHeight / drawableHeight));
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (ratio * drawableWidth + 0.5) + padding, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) (ratio * drawableHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (useWidthRatio) {
        double drawableHeight = drawable.getIntrinsicHeight();
        double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0) {
          // Keeps the width spec and derives the height: 400 px of width and a 200x100 drawable
          // give a height of 200 plus the vertical padding.
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
              (int) ((drawableHeight * viewWidth / drawableWidth) + 0.5) + vPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (useHeightRatio) {
        double drawableHeight = drawable.getIntrinsicHeight();
        double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableHeight > 0) {
          // The same as the width case turned around: the width is derived from the available
          // height times the drawable's width-to-height ratio.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) ((drawableWidth * viewHeight / drawableHeight) + 0.5) + padding, MeasureSpec.EXACTLY),
              heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * These are set once in the constructor and only read in onMeasure.
   */
  private final boolean useWidthRatio;
  private final boolean useHeightRatio;
  private final int ratioViewId;
  private final double widthRatio;
  private final double heightRatio;
}
