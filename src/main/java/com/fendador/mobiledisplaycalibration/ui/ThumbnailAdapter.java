/*
 * Feeds the photo viewer's thumbnail strip in page order by reading the path array back to front,
 * so each strip position matches a photo page. Each thumbnail is a 64 dp square image looked up by
 * its file name, and a tap hands its position on to the selection listener.
 */
package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fendador.mobiledisplaycalibration.CalibratedPhotographScreen;
import com.fendador.mobiledisplaycalibration.listeners.ThumbnailSelectionListener;

/**
 * Provides the thumbnails of the folder's photos, cached by the ThumbnailTask, to the photo
 * viewer's thumbnail strip, in the order of the photo pages, and tells which page a tapped one is.
 */
public class ThumbnailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Context context;
	private String[] paths;
	private ThumbnailSelectionListener listener;

	public ThumbnailAdapter(Context context, String[] paths, String dir) {
		this.context = context;
		this.paths = paths;
	}

	public void setListener(ThumbnailSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return paths.length;
	}

	@Override
	public Object getItem(int position) {
		// Reversed like the pager's pages: with 5 paths, position 0 gives paths[4].
		return paths[paths.length - 1 - position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		// 64 dp in pixels, so a density of 2.0 gives 128.
		int size = (int) (64 * context.getResources().getDisplayMetrics().density);
		view.setLayoutParams(new Gallery.LayoutParams(size, size));
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);

		String path = (String) getItem(position);
		// The cache key is the file name with all whitespace removed: "/sdcard/My Photo.jpg" gives
		// "MyPhoto.jpg".
		String key = path.substring(path.lastIndexOf("/") + 1).replaceAll("\\s", "");
		// With no cache yet, no image is set on the view.
		if (CalibratedPhotographScreen.spareCache != null)
			view.setImageBitmap(CalibratedPhotographScreen.spareCache.get(key));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The strip position is passed unchanged, because the strip and the pages share one order.
		if (listener != null)
			listener.onThumbnailSelected(position);
	}
}
