package com.fendador.mobiledisplaycalibration.ui;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;

import com.fendador.colortrue.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the photos of the device's media store, newest first, after the photo the user picked.
 */
public class MediaStoreLoader extends AsyncTaskLoader<List<MediaItem>> {

	public MediaStoreLoader(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public List<MediaItem> loadInBackground() {
		List<MediaItem> items = new ArrayList<>();
		Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				items.add(new MediaItem(cursor.getString(0)));
			}
			cursor.close();
		}
		return items;
	}

	/**
	 * Puts the picked photo first. This runs on the main thread, so it sees a photo picked while the list loaded.
	 */
	@Override
	public void deliverResult(List<MediaItem> items) {
		String picked = ProfileManager.getInstance().getProfileName();
		if (picked != null) {
			for (Iterator<MediaItem> item = items.iterator(); item.hasNext(); ) {
				if (item.next().path.equals(picked)) {
					item.remove();
				}
			}
			items.add(0, new MediaItem(picked));
		}
		super.deliverResult(items);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}
}
