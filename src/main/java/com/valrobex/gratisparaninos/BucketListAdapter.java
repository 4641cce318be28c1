/*
 * Groups a flat list of items into rows for a ListView. Each list position is one row (bucket) of
 * bucketSize equal-width cells, and each cell is built by the subclass's getBucketElement from the
 * items at the same index in four parallel lists. enableAutoMeasure picks how many cells fit the
 * screen and makes the list rebuild.
 */
package com.valrobex.gratisparaninos;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;

/*******************
 * Lays its items out in rows ("buckets") of several cells
 ******************/
public abstract class BucketListAdapter<T> extends BaseAdapter {

	protected Activity ctx;
	protected List<T> elements;
	/**
	 * Parallel to elements: getView reads links, infos and images at every index below
	 * elements.size(), so each must be at least that long.
	 */
	protected List<T> links;
	protected List<T> infos;
	protected List<T> images;
	protected int bucketSize = 1;

	public BucketListAdapter(Activity ctx, List<T> elements, List<T> links, List<T> infos, List<T> images) {
		this.ctx = ctx;
		this.elements = elements;
		this.links = links;
		this.infos = infos;
		this.images = images;
	}

	public void enableAutoMeasure(int minBucketElementWidthDip) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Cells per row are the screen width in pixels over the minimum cell width in pixels, but
		// never below 1. For example, 1080 px at density 3 with 120 dip gives 1080 / 360 = 3.
		bucketSize = Math.max(1, (int) (metrics.widthPixels / (minBucketElementWidthDip * metrics.density)));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Rounds up, so 7 items at 3 per row give (7 + 2) / 3 = 3 rows.
		return (elements.size() + bucketSize - 1) / bucketSize;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int bucket, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(ctx);
		// Slots past the last item get an empty View, so the cells of a short final row keep the
		// same width as the cells of full rows.
		for (int i = bucket * bucketSize; i < (bucket + 1) * bucketSize; i++) {
			View cell = i < elements.size()
					? getBucketElement(i, elements.get(i), links.get(i), infos.get(i), images.get(i))
					: new View(ctx);
			row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		return row;
	}

	protected abstract View getBucketElement(int position, T element, T link, T info, T image);
}
