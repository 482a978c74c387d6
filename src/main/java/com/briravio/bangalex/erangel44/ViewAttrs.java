package com.briravio.bangalex.erangel44;

/**
 * The app's declare-styleable arrays, as the views read them.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
