/*
 * Checks three things: AspectRatioImageView sizing from a 200 by 100 drawable, with and without a
 * linked ancestor; DetachingRecyclerView dropping its adapter once it is removed from the window;
 * and the decode format Glide ends up with.
 */
package com.briravio.bangalex.erangel44;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Builds the view from the three custom attributes; the 200 by 100 drawable gives every case a
	 * 2:1 ratio.
	 */
	private AspectRatioImageView image(String scale, String ratioView, String widthRatio) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectScale, scale)
				.addAttribute(R.attr.ratioView, ratioView)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * Both specs are EXACTLY, yet the view may come out smaller than offered; the result reads as
	 * width "x" height.
	 */
	private static String measure(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawablesRatio() {
		// With width, 300 wide gives 300 / 2 = 150 tall despite 1000 offered; with height, 300
		// tall gives 600 wide; with both, the 2:1 shape fits in 300x300 only at 300x150.
		assertEquals("300x150", measure(image("width", "@null", "1"), 300, 1000));
		assertEquals("600x300", measure(image("height", "@null", "1"), 1000, 300));
		assertEquals("300x150", measure(image("width|height", "@null", "1"), 300, 300));
	}

	@Test
	public void aspectRatioImageViewIsLimitedByLinkedAncestor() {
		FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication());
		// With the linked outer frame 400 wide and widthRatio 0.5, the width is limited to 200,
		// and the 2:1 ratio then gives 100, far below the 1000 offered.
		outer.setId(R.id.audio_download_notification);
		outer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
		outer.addView(inner);
		AspectRatioImageView view = image("width|height", "@id/audio_download_notification", "0.5");
		inner.addView(view);
		assertEquals("200x100", measure(view, 1000, 1000));

		// A linked id that no ancestor has: the search ends at the window's root, not in a crash.
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		AspectRatioImageView unlinked = image("width|height", "@id/audio_download_notification", "0.5");
		root.addView(unlinked);
		assertEquals("300x150", measure(unlinked, 300, 300));
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		root.addView(list);
		assertNotNull(list.getAdapter());
		// Removing the list from an attached root detaches it from the window, which is when its
		// adapter is expected to be dropped.
		root.removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	public void glideFindsTheModuleAndPrefersArgb8888() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Glide.get sets Glide up on first call; the format it settled on is read by reflection
		// and must be ARGB_8888.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
	}
}
