package com.mivorio.dev720744.app832398;

/**
 * The attribute arrays that the custom views read.
 */
final class ViewAttrs {

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
