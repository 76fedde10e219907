/*
 * Implements Glide's module hooks: applyOptions asks for ARGB_8888 decoding as a preference, not a
 * requirement, and registerComponents adds nothing.
 */
package com.fennolor.kidsunited;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide setup for the app: images are decoded as ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {
	
	@Override public final void applyOptions(final Context context, final GlideBuilder builder) {
		builder.setDecodeFormat(
				DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Empty, so Glide keeps its default components.
	 */
	@Override public void registerComponents(final Context context, final Glide glide) {
	}
}
