/*
 * Supplies one full-page, stretched `ImageView` per drawable resource id to a `Gallery`.
 */
package com.elvonia.we.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * 整页显示图片的Gallery适配器
 */
public class WeGalleryAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Drawable resource ids in page order; `getCount` is the array length and `getItem` returns
	 * the boxed id.
	 */
	private int[] drawables;

	public WeGalleryAdapter(Context context, int[] drawables) {
		this.context = context;
		this.drawables = drawables;
	}

	@Override
	public int getCount() {
		return drawables.length;
	}

	@Override
	public Object getItem(int position) {
		return drawables[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new view on every call without reusing `convertView`; `FIT_XY` stretches the
		// image to fill the whole page.
		ImageView iv = new ImageView(context);
		iv.setImageResource(drawables[position]);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return iv;
	}
}
