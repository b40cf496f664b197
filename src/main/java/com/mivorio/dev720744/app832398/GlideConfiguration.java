package com.mivorio.dev720744.app832398;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Holds no state; the method only assigns a DecodeFormat on the given builder.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefer full-quality ARGB_8888 bitmaps
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
