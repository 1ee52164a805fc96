/*
 * Shows one goods image full screen with zoom and closes on a tap. The goodsid extra, 0 when
 * absent, is turned into a URL by BillUtils.imageUrl, and Glide loads it into the PhotoView.
 */
package com.fensatra.t1fx.activity;

import android.os.Bundle;
import android.view.View;

import com.fensatra.t1fx.R;

import app.util.BillUtils;

import com.bumptech.glide.Glide;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetail extends BaseScanActivity {

	private PhotoView photoView;

	private void loadImage(String url) {
		Glide.with(this).load(url).into(photoView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photoView = (PhotoView) findView(R.id.imageView);
		// The attacher adds pinch zoom and delivers taps, and its tap listener ends the activity.
		PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView, true);
		loadImage(BillUtils.imageUrl(Integer.toString(getIntent().getIntExtra(
				"goodsid", 0))));
		mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});
	}

	@Override
	protected void initToolbar() {
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.imageviewer);
	}

}
