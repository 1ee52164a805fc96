package com.fensatra.t1fx.activity;

import android.os.Bundle;
import android.view.View;

import com.fensatra.t1fx.R;

import app.util.BillUtils;

import uk.co.senab.photoview.PhotoView;

public class ImageDetail extends BaseScanActivity {

	private PhotoView photoView;

	private void loadImage(String url) {
		com.a.a.c_2.驶(this).驶(url).驶(photoView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photoView = (PhotoView) findView(R.id.imageView);
		uk.co.senab.photoview.d_2 mAttacher = new uk.co.senab.photoview.d_2(photoView, true);
		// A missing goodsid falls back to 0 and still yields an image URL.
		loadImage(BillUtils.imageUrl(Integer.toString(getIntent().getIntExtra(
				"goodsid", 0))));
		mAttacher.驶(new uk.co.senab.photoview.d_2.d_3() {

			@Override
			public void 驶(View view, float x, float y) {
				// Any call of this callback closes the viewer.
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
