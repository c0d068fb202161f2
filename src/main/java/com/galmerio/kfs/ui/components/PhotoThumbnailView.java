package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.util.BitmapUtils;

import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

/**
 * Grid adapter that shows photo thumbnails, decoding them in the background and caching them in
 * memory.
 */
public class PhotoThumbnailView extends BaseAdapter {
	private Context context;
	private Vector<FileRecord> reports;
	private LruCache<Integer, Bitmap> memCache;
	private int thumbnailSize = 0;

	public PhotoThumbnailView(Context context, Vector<FileRecord> records) {
		this.context = context;
		// Each thumbnail is a third of the screen width, e.g. 1080 px gives 360 px.
		thumbnailSize = SessionHelper.getScreenWidthFor(this.context) * 2 / 6;
		this.reports = new Vector<FileRecord>();

		/* Hold at most 1/8 max memory in the cache */
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		Log.d("photo-cache", "Max memory: " + maxMemory);

		// Cache limit and entry sizes are both in KB, e.g. a 256 MB heap gives a 32768 KB cache.
		final int cacheMax = maxMemory / 8;
		Log.d("photo-cache", "Cache size: " + cacheMax);

		/* Cache pre-decoded images */
		memCache = new LruCache<Integer, Bitmap>(cacheMax) {
			@Override
			protected int sizeOf(Integer key, Bitmap bitmap) {
				return bitmapSize(key, bitmap);
			}

			protected int bitmapSize(Integer key, Bitmap bitmap) {
				// A 360x360 ARGB bitmap is 1440 bytes per row times 360 rows, which is 506 KB.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		setReports(records);
	}

	/**
	 * Sorts the caller's vector in place and keeps it, so later changes to that vector show up
	 * here.
	 */
	public synchronized void setReports(Vector<FileRecord> records) {
		/* The held vector belongs to the caller, so it is replaced rather than cleared */

		/* Sort photos by timestamp */
		ReportHandler.sortByTimestamp(records);

		/* Regenerate list */
		this.reports = records;
	}

	public Vector<FileRecord> getReports() {
		return this.reports;
	}

	public FileRecord getItem(int i) {
		synchronized (reports) {
			return reports.get(i);
		}
	}

	public long getItemId(int i) {
		return i;
	}

	public int getCount() {
		return reports.size();
	}

	/**
	 * Adds a bitmap to memory cache. Used for decoded bitmaps to avoid
	 * re-decoding of the same image.
	 * 
	 * @param key
	 *            An unique key identifying a resource.
	 * @param bmp
	 *            Bitmap to cache.
	 */
	public void addBitmapToMemCache(int key, Bitmap bmp) {
		/* Lock the cache for sure */
		synchronized (memCache) {
			// The first bitmap stored for a key wins; later puts for the same key are ignored.
			if (getBitmapFromMemCache(key) == null) {
				memCache.put(key, bmp);
			}
		}
	}

	/**
	 * Retrieves a bitmap from cache.
	 * 
	 * @param key
	 *            An unique key identifying a resource.
	 * @return Bitmap corresponding to key. Returns null if bitmap was not
	 *         found.
	 */
	public Bitmap getBitmapFromMemCache(int key) {
		/* Lock the cache for sure */
		synchronized (memCache) {
			return memCache.get(key);
		}
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup grid) {
		ImageView frameView;
		if (convertView == null) {
			frameView = new ImageView(context);
		} else {
			frameView = (ImageView) convertView;
		}
		/* Assign the index to an id which is our index in the list */
		frameView.setId(index);
		frameView.setPadding(1, 1, 1, 1);
		frameView.setAdjustViewBounds(true);
		frameView.setImageResource(R.drawable.ic_image_64dp);
		frameView.setTag(null);
		
		FileRecord rec = getItem(index);
		if (rec != null) {
			// The cache is keyed by the hash of the checksum string, the same key the load task
			// stores under.
			Bitmap bmp = getBitmapFromMemCache(rec.getChecksum().hashCode());
			if (bmp == null) {
				try {
					/* No cache, send thread task */
					ThumbnailLoadTask task = new ThumbnailLoadTask(frameView, index, (GridView) grid);
					frameView.setTag(task);
					task.execute(rec);
				} catch (RejectedExecutionException e) {
					Log.d("rejected", index + " " + e.getMessage());
					// A rejected task leaves the placeholder in place; the row gets no thumbnail
					// until it is bound again.
					System.gc();
				}
			} else {
				/* From cache */
				frameView.setImageBitmap(bmp);
				
			}
		}
		return frameView;
	}

	/**
	 * Handles thumbnail loading in background and prevents UI blocking.
	 * 
	 */
	class ThumbnailLoadTask extends AsyncTask<FileRecord, Void, Bitmap> {
		ImageView target;
		int position;
		GridView grid;
		String path;

		public ThumbnailLoadTask(ImageView imageView, int index, GridView grid) {
			this.target = imageView;
			this.position = index;
			this.grid = grid;
		}

		@Override
		protected void onPreExecute() {
			/* Abort thumbnail loading if this index is no longer near the
			 * visible range */
			if (!isInVisibleRange()) {
				// Rows more than three positions outside the visible range are cancelled before
				// any decoding starts.
				cancel(true);
			}
		}

		@Override
		protected Bitmap doInBackground(FileRecord... rec) {
			/* Skip the work if the task was already cancelled */
			if (!isCancelled()){
				path = rec[0].getChecksum();
			} else {
				return null;
			}
			
			/* Check if the current position is still its latest state relative
			 * to visible thumbnail range.
			 * Index and path should have the same values*/
			if (position < getCount()
					&& reports.get(position).getChecksum().equals(path)
					&& isInVisibleRange()) {
				Bitmap bmp = BitmapUtils.decodeSampledBitmap(path, thumbnailSize);
				if (bmp != null && isInVisibleRange()) {
					bmp = BitmapUtils.rotateImage(path, bmp);
					bmp = ThumbnailUtils.extractThumbnail(bmp, thumbnailSize, thumbnailSize);
					addBitmapToMemCache(path.hashCode(), bmp);
				}
				return bmp;
			}
			return null;
		}

		@Override
		protected void onCancelled(Bitmap bmp) {
			showFailedThumbnail(bmp);
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			showThumbnail(bmp);
		}

		protected void showThumbnail(Bitmap bmp) {
			// Off-screen rows are left untouched, because the view may be recycled for another
			// position by now.
			if (isInVisibleRange()) {
				if (bmp == null) {
					showFailedThumbnail(bmp);
				} else {
					if (position < getCount()
							&& reports.get(position).getChecksum().equals(path)
							&& !isCancelled() && target.getTag() == this) {
						target.setImageBitmap(bmp);
					} else {
						showFailedThumbnail(bmp);
					}
				}
			}
		}

		protected void showFailedThumbnail(Bitmap bmp) {
			/* The view was rebound to another position; leave it alone */
			if (target.getTag() != this) {
				return;
			}
			/* Resize the failed thumbnail icon */
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_image_failed_64dp);
			target.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize, thumbnailSize));
		}
		
		public boolean isInVisibleRange(){
		/* For holding last visible position and first visible position */
			int fvPosition, lvPosition;
				if (grid != null) {
					// Keeps a margin of three rows on each side, so rows about to scroll in still
					// load.
					fvPosition = grid.getFirstVisiblePosition() - 3;
					lvPosition = grid.getLastVisiblePosition() + 3;
		
					if (position >= fvPosition && position <= lvPosition) {
						return true;
					}
				}
			return false;
		}
	}
}
