package com.fennolor.kidsunited;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide setup for the app: images are decoded as ARGB_8888.
 */
public class GlideConfiguration implements a {
	
	/**
	 * PREFER_ARGB_8888 keeps full alpha and colour at four bytes per pixel.
	 */
	@Override public final void a(final GlideBuilder builder) {
		builder.g =
				DecodeFormat.PREFER_ARGB_8888;
	}
}
