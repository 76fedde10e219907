/*
 * Gets Glide's singleton for the app and reads its private decodeFormat field by reflection. This
 * shows that the app's Glide module was found and chose ARGB_8888.
 */
package com.fennolor.kidsunited;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideFindsTheModuleAndDecodesAsArgb8888() throws Exception {
		final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		final Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}
