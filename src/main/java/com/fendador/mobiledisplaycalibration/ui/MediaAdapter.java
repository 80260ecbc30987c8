package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.fendador.colortrue.profile.ProfileManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

/**
 * Shows the photos one to a page, each through the lookup table from its source profile to the display profile.
 */
public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<MediaItem> {

	private final List<MediaItem> items;
	private final ImageRequestManager requestManager;

	public MediaAdapter(Context context, List<MediaItem> items) {
		this.items = items;
		requestManager = GlideUtils.with(context);
	}

	public String getImagePath(int position) {
		return items.get(position).path;
	}

	public String getItem(int position) {
		return getImagePath(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		ImageView photo = new ImageView(parent.getContext());
		photo.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return new RecyclerView.ViewHolder(photo) {};
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		getPreloadRequestBuilder(items.get(position)).into((ImageView) holder.itemView);
	}

	@NonNull
	@Override
	public List<MediaItem> getPreloadItems(int position) {
		return Collections.singletonList(items.get(position));
	}

	@Override
	public RequestBuilder<Bitmap> getPreloadRequestBuilder(@NonNull MediaItem item) {
		return requestManager.asBitmap().apply(new ImageRequestOptions().withBitmapTransform(new DisplayProfileTransformation())).load(item.path);
	}

	/**
	 * Puts the photo's pixels through the table of the moment it is made, while calibration is on (the
	 * calibrate button not held). Glide tells the photos apart by it, so a new table loads the photo again.
	 */
	static class DisplayProfileTransformation extends BitmapTransformation {

		private static final byte[] ID = DisplayProfileTransformation.class.getName().getBytes(CHARSET);
		/** The table's version, 0 while calibration is off. */
		private final int tableVersion;

		DisplayProfileTransformation() {
			tableVersion = ProfileManager.getInstance().isEnabled() ? ProfileManager.getInstance().getCache().getTableVersion() : 0;
		}

		@Override
		protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap photo, int outWidth, int outHeight) {
			if (tableVersion == 0) {
				return photo;
			}

			int width = photo.getWidth();
			int height = photo.getHeight();
			int[] colors = new int[width * height];
			Bitmap stored = photo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && photo.getColorSpace() != ColorSpace.get(ColorSpace.Named.SRGB)) {
				// Decoded in its own colour space, the photo would read as sRGB; the table takes the values its file holds
				ByteBuffer bytes = ByteBuffer.allocate(photo.getByteCount());
				photo.copyPixelsToBuffer(bytes);
				stored = Bitmap.createBitmap(width, height, photo.getConfig());
				stored.copyPixelsFromBuffer((ByteBuffer) bytes.rewind());
			}
			stored.getPixels(colors, 0, width, 0, 0, width, height);
			ByteBuffer pixels = ByteBuffer.allocate(4 * colors.length);
			for (int color : colors) {
				// ARGB to the RGBA bytes the table takes
				pixels.putInt(Integer.rotateLeft(color, 8));
			}
			byte[] shown = ProfileManager.getInstance().getCache().translate(pixels.array(), width, height, 4 * width);
			if (shown == null) {
				return photo;
			}

			ByteBuffer.wrap(shown).asIntBuffer().get(colors);
			for (int i = 0; i < colors.length; i++) {
				colors[i] = Integer.rotateRight(colors[i], 8);
			}
			Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
			result.setPixels(colors, 0, width, 0, 0, width, height);
			return result;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof DisplayProfileTransformation && ((DisplayProfileTransformation) other).tableVersion == tableVersion;
		}

		@Override
		public int hashCode() {
			return 31 * DisplayProfileTransformation.class.getName().hashCode() + tableVersion;
		}

		@Override
		public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
			messageDigest.update(ID);
			messageDigest.update(ByteBuffer.allocate(4).putInt(tableVersion).array());
		}
	}
}
