package com.briravio.bangalex.erangel44;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extension of ImageView that keeps the aspect ratio of its drawable.
 * The available size can optionally be limited by the dimensions of an ancestor View.
 */
public class AspectRatioImageView extends ImageView {
  private final double heightRatio;  // multiplier for the linked view's height.
  private final double widthRatio;  // multiplier for the linked view's width.
  private final int ratioViewId;  // resource ID of View used to get the dimensions (if any).
  private final boolean scaleByWidth;  // whether to scale to the width of the view.
  private final boolean scaleByHeight;  // whether to scale to the height of the view.

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The scale attribute is a bit set: 1 scales by width, 2 by height, 3 by both.
    scaleByWidth  = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
    scaleByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;
    // -1 means no linked view. The ancestor search is also skipped when both ratios are 1.0.
    ratioViewId   = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
    widthRatio    = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio   = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Store target sizes.
    double width;
    double height;
    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();
    // Target sizes exclude padding. Padding is added back when the EXACTLY specs are built.
    width = MeasureSpec.getSize(widthMeasureSpec) - (paddingWidth);
    height = MeasureSpec.getSize(heightMeasureSpec) - (paddingHeight);

    // Check for view conditions.
    if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      ViewParent v = getParent();
      View target = (View) v;
      // Only ancestors are searched, starting at the parent. The first matching id ends the
      // search.
      while (target != null) {
        if (target.getId() == ratioViewId) {
          // View found.
          ViewGroup.LayoutParams laParams = target.getLayoutParams();
          if (laParams != null) {
            // Non-positive layout sizes such as MATCH_PARENT fall back to the measured size.
            // Example: width 400, widthRatio 0.5 and padding 20 give 180.
            double newWidth = (laParams.width > 0 ? laParams.width : target.getMeasuredWidth()) * widthRatio - paddingWidth;
            double newHeight = (laParams.height > 0 ? laParams.height * heightRatio - paddingHeight : target.getMeasuredHeight() * heightRatio - paddingHeight);
            // The linked view can only shrink the target, never enlarge it. Non-positive results
            // are ignored.
            if (newWidth > 0 && width > newWidth) {
              width = newWidth;
            }
            if (newHeight > 0 && height > newHeight) {
              height = newHeight;
            }
          }
          // Exit the loop.
          break;
        } else {
          v = target.getParent();
          // The root's parent is not a View, which ends the search.
          target = v instanceof View ? (View) v : null;
        }
      }
    }

    // Check for a Drawable.
    Drawable drawable = getDrawable();
    if (drawable != null) {
      if (scaleByWidth && scaleByHeight) {
        // Scale according to both width and height (get the smaller scale factor).
        double srcWidth = drawable.getIntrinsicWidth();
        double srcHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so measuring falls back to the default.
        if (srcWidth > 0.0 && srcHeight > 0.0) {
          // The smaller factor keeps the whole drawable inside both limits. Example: 200x100 into
          // 300x300 gives min(1.5, 3) = 1.5, so 300x150. The +0.5 rounds to the nearest pixel.
          double scale = Math.min(Math.abs(width / srcWidth), Math.abs(height / srcHeight));
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (srcWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (srcHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (scaleByWidth) {
        double srcWidth = drawable.getIntrinsicWidth();
        if (srcWidth > 0.0) {
          // The width spec is kept and the height follows the drawable's ratio. A target width of
          // 300 with a 200x100 drawable gives 150.
          double newHeight = (width * drawable.getIntrinsicHeight()) / srcWidth;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (scaleByHeight) {
        double srcHeight = drawable.getIntrinsicHeight();
        if (srcHeight > 0.0) {
          double newWidth = (height * drawable.getIntrinsicWidth()) / srcHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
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
}
