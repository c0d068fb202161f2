/*
 * Serves one prebuilt ImageView per photo to a ViewPager and fills them with decoded bitmaps in
 * the background. At construction every page starts with a placeholder icon, and the pages within
 * three of PhotoViewScreen.currentId are decoded. After that the host must call
 * loadBitmapsOnPageChange on each page change to slide that window. Decoding runs in
 * LoadImageTask, which samples the image down toward the screen width and keeps results in an
 * LruCache keyed by page index, while ResetImageTask puts the placeholder back on pages that leave
 * the window. Views are never recreated, so instantiateItem and destroyItem only attach and detach
 * them.
 */
package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.ui.screens.PhotoViewScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoViewPagerAdapter extends PagerAdapter {
	private Context context;
	private Vector<FileRecord> photos;
	private List<View> pageViews;
	int maxImageSize;
	private LruCache<Integer, Bitmap> memCache;
	private OnPhotoClickListener pageClickListener;
	/**
	 * Pages within this many of the current one are decoded, so current page 5 loads pages 2
	 * through 8.
	 */
	private final int preloadRange = 3;

	public PhotoViewPagerAdapter(Context context, Vector<FileRecord> photos) {
		this.context = context;
		this.photos = photos;
		this.pageViews = new ArrayList<View>();
		// Target for the longer side of a decoded image, compared against it in
		// calculateInSampleSize.
		this.maxImageSize = SessionHelper.getScreenWidth();

		/* Use 1/8 of max memory as cache */
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// The budget and sizeOf are both in kilobytes: a 256 MB heap gives 32768 KB, and a 1000 by
		// 750 ARGB_8888 bitmap with 4000 row bytes counts as 2929.
		final int cacheMax = maxMemory / 8;

		/* Cache pre-decoded images */
		memCache = new LruCache<Integer, Bitmap>(cacheMax) {
			@Override
			protected int sizeOf(Integer key, Bitmap bitmap) {
				return bitmapSize(key, bitmap);
			}

			protected int bitmapSize(Integer key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		populatePages(this.photos);
	}
	
	private void populatePages(Vector<FileRecord> photos) {
		this.photos = photos;
		
		// Every page view is created here, before any is shown, so getItemPosition, getView and
		// the load tasks can find them by index.
		for (int i = 0; i < getCount(); i++) {
			ImageView iv = new ImageView(this.context);
			iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			iv.setPadding(5, 5, 5, 5);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setImageResource(R.drawable.ic_image_64dp);
			this.pageViews.add(iv);
		}
		
		/* Preload nearby pages */
		loadNearbyPages();
	}
	
	private void loadNearbyPages() {
		int firstIndex, lastIndex;
		int currentIndex = PhotoViewScreen.currentId;
		firstIndex = currentIndex - preloadRange;
		lastIndex = currentIndex + preloadRange;
		int pageCount = getCount();
		// Only the lower end is clamped; the loop's i < pageCount bound limits the upper end, e.g.
		// current 1 of 4 pages gives -2 to 4 and loads 0 through 3.
		if (firstIndex <= 0) {
			firstIndex = 0; 
		}
		
		for (int i = firstIndex; i < pageCount; i++) {
			if (i <= lastIndex) {
				loadBitmap(i, (ImageView) pageViews.get(i));
			}
		}
	}
	
	public void loadBitmapsOnPageChange(int prev, int current) {
		int pageCount = getCount();
		
		int load, unload;
		
		// Loads only one page and unloads only one page for each single step, e.g. going from 5 to
		// 6 loads 9 and unloads 2.
		if (prev < current) {
			/* Load 3 pages after current */
			load = current + preloadRange;
			/* Unload 3 pages before prev */
			unload = prev - preloadRange;
		} else {
			/* Unload 3 pages after prev */
			unload = prev + preloadRange;
			/* Load 3 pages before current */
			load = current - preloadRange;
		}
		
		// Indices off either end are skipped, so near the edges a step may load or unload nothing.
		if (load >= 0 && load < pageCount) {
			loadBitmap(load, (ImageView) pageViews.get(load));
		}
		
		if (unload >= 0 && unload < pageCount) {
			unloadBitmap((ImageView) pageViews.get(unload));
		}
	}
	
	private String getPhotoPath(int index) {
		// The record's checksum field is what the decoder receives as the file path.
		return photos.get(index).getChecksum();
	}

	public void loadBitmap(int index, ImageView imageView) {
		new LoadImageTask(imageView).execute(index);
	}
	
	public void unloadBitmap(ImageView imageView) {
		new ResetImageTask(imageView).execute();
	}

	public void addBitmapToMemoryCache(Integer key, Bitmap bitmap) {
		// Only the first bitmap stored for an index is kept; later puts for it are ignored while
		// it stays cached.
		if (getBitmapFromMemCache(key) == null) {
			memCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(Integer key) {
		return memCache.get(key);
	}
	
	public void setOnPhotoClickListener(OnPhotoClickListener pageClickListener) {
		this.pageClickListener = pageClickListener;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// The object handed back by instantiateItem is the page view itself, so identity is
		// enough.
		return view == (View) o;
	}

	@Override
	public int getItemPosition(Object object) {
		// A view still in pageViews keeps its index; anything else is reported as POSITION_NONE so
		// the pager drops it.
		int index = this.pageViews.indexOf((View) object);
		if (index == -1)
			return POSITION_NONE;
		else
			return index;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = pageViews.get(position);
		// The listener is set again on every instantiation, so it reports the position the view is
		// being shown at.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pageClickListener != null) {
					pageClickListener.onPhotoClick(position);
				}
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view stays in pageViews with its bitmap, ready to be added again by instantiateItem.
		container.removeView(pageViews.get(position));
	}

	private class LoadImageTask extends AsyncTask<Integer, Void, Bitmap> {
		/* Weak reference will be assigned to the imageview
		 *  so it can be removed from memory if not used 
		 */
		private final WeakReference<ImageView> imageRef;
		private int pageIndex = 0;
		public LoadImageTask(ImageView imageView) {
			imageRef = new WeakReference<ImageView>(imageView);
		}

		private Bitmap loadBitmapForIndex(Integer... data) {
			int position = data[0];
			pageIndex = position;
			// The cache is checked first, so a page that slides back into the window is not
			// decoded again while its bitmap is still cached.
			Bitmap bmp = getBitmapFromMemCache(position);
			if (bmp == null) {
				bmp = PhotoViewPagerAdapter.this.decodeSampledBitmap(getPhotoPath(position));
				if (bmp != null) {
					addBitmapToMemoryCache(position, bmp);
				}
			}
			return bmp;
		}
		
		@Override
		protected Bitmap doInBackground(Integer... data) {
			return loadBitmapForIndex(data);
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			showBitmap(bmp);
		}

		protected void showBitmap(Bitmap bmp) {
			// A failed decode (null) leaves the placeholder in place; a cleared weak reference
			// means the view is gone and nothing is set.
			if (imageRef != null && bmp != null) {
				final ImageView imageView = imageRef.get();
				if (imageView != null) {
					// FIT_CENTER scales the photo to the page, while the placeholder uses CENTER
					// so the small icon is not stretched.
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageBitmap(bmp);
				}
			}
		}
	}
	
	private class ResetImageTask extends AsyncTask<Integer, Void, Void> {
		/* Weak reference will be assigned to the imageview
		 *  so it can be removed from memory if not used 
		 */
		private final WeakReference<ImageView> imageRef;

		public ResetImageTask(ImageView imageView) {
			imageRef = new WeakReference<ImageView>(imageView);
		}

		private Void clearImage(Integer... data) {
			return null;
		}
		
		@Override
		protected Void doInBackground(Integer... data) {
			// No background work is done; the task exists to apply the placeholder in
			// onPostExecute on the main thread.
			return clearImage(data);
		}

		@Override
		protected void onPostExecute(Void data) {
			showPlaceholder(data);
		}

		protected void showPlaceholder(Void data) {
			if (imageRef != null) {
				final ImageView imageView = imageRef.get();
				if (imageView != null) {
					imageView.setScaleType(ImageView.ScaleType.CENTER);
					imageView.setImageResource(R.drawable.ic_image_64dp);
				}
			}
		}
	}

	/**
	 * Decodes an image with respect to its approximated inSampleSize.
	 * 
	 * @param photoPath
	 *            Relative or absolute path of an image file.
	 * @return Bitmap image of the decoded file.
	 */
	private Bitmap decodeSampledBitmap(String photoPath) {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		// This first pass only fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(photoPath, bfo);
		bfo.inSampleSize = calculateInSampleSize(bfo);
		bfo.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(photoPath, bfo);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Calculates optimal inSampleSize necessary to decode an image.
	 * 
	 * @param options
	 *            Decoded bitmap options containing sampling information.
	 * @return inSampleSize
	 */
	private int calculateInSampleSize(BitmapFactory.Options options) {
		int realWidth = Math.max(options.outHeight, options.outWidth);
		// The exponent is log2(realWidth / maxImageSize) rounded: 4000 against 1080 gives 1.89,
		// rounded to 2, so sample size 4 and a longest side of 1000. An image smaller than the
		// screen gives a negative exponent and a value below 1, which BitmapFactory treats as 1.
		return (int) Math.pow(2, (int) Math.round(Math.log(maxImageSize / (double) realWidth) / Math.log(0.5)));
	}

	public View getView(int index) {
		return pageViews.get(index);
	}

	public interface OnPhotoClickListener {
		void onPhotoClick(int position);
	}
}
