/*
 * The share list arrives as an intent extra, and the picture list is built from a query that
 * allImages describes. The adapter hands out ImageCell views, and each cell paints itself through
 * drawImage, using a thumbnail from a per-image cache. Taps and deletions change mShareList,
 * mAllImages and the cache, then redraw either one cell or the whole grid through updateImages.
 * The grid gets its adapter before mAllImages exists, so the adapter reports no items until the
 * list is built at the end of onCreate.
 */
package me.hada.share.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.HashMap;

import me.hada.share.R;
import me.hada.share.ShareApplication;
import me.hada.share.service.IShareTask;
import me.hada.util.LogEx;
import me.hada.util.Util;
import me.hada.util.image.IImage;
import me.hada.util.image.IImageList;
import me.hada.util.image.ImageManager;

/**
 * Picture grid of the exchange screen. A tap checks or unchecks a picture in the shared list; a
 * long press offers open, details and delete. Subclasses pick other media through allImages and
 * type.
 */
public class ImageActivity extends BaseActivity
{
	private static final String HEADER_IMAGE = "照片选项";
	private static final String DELETE_PROMPT_IMAGE = "您确定删除此照片吗？";

	/**
	 * Scratch rectangles reused on every draw; mSrcRect serves first as the bitmap crop and then
	 * as the check mark's bounds.
	 */
	protected Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();

	protected ExchangeActivity.IShareList mShareList;
	private IImageList mAllImages;
	/**
	 * Null thumbnails are stored too, so an image without a thumbnail is looked up only once.
	 */
	private final HashMap<IImage, Bitmap> mThumbnails = new HashMap<IImage, Bitmap>();
	private ImageAdapter mAdapter;
	private GridView mGridImages;
	private View mNoImages;
	private Drawable mCheckedMark;
	private Drawable mMissingThumbnail;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogEx.v("enter");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_activity);

		mShareList = (ExchangeActivity.IShareList) getIntent().getSerializableExtra(ExchangeActivity.EXTRA_SHARE_LIST);
		mCheckedMark = getResources().getDrawable(R.drawable.hook_checked);
		mMissingThumbnail = getResources().getDrawable(R.drawable.ic_missing_thumbnail_picture);

		mNoImages = findViewById(R.id.no_images);
		mGridImages = (GridView) findViewById(R.id.grid_images);
		mAdapter = new ImageAdapter();
		mGridImages.setAdapter(mAdapter);

		mGridImages.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Grid positions map directly to indexes in mAllImages.
				IImage image = mAllImages.getImageAt(position);
				if (mShareList.contains(image))
				{
					mShareList.remove(image);
				} else
				{
					mShareList.add(image, type(), null);
				}
				// Only the tapped cell is redrawn, which is enough to add or remove its check
				// mark.
				view.invalidate();
			}
		});

		mGridImages.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				// The menu is built for a grid item, so menuInfo carries that item's position.
				final IImage image = mAllImages.getImageAt(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
				menu.setHeaderTitle(getHeaderTitile());

				menu.add("打开").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						// Subclasses that report a non-picture type get the video viewer instead.
						if (type() == IShareTask.TYPE_PIC)
						{
							Util.openImage(ImageActivity.this, image.getDataPath());
						} else
						{
							Util.openVideo(ImageActivity.this, image.getDataPath());
						}
						return true;
					}
				});

				menu.add("详情").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						details(ImageActivity.this, image);
						return true;
					}
				});

				menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						delete(ImageActivity.this, getDeletePrompt(), new Runnable()
						{
							@Override
							public void run()
							{
								// Runs after the user confirms; the image leaves the share list,
								// the picture list and the cache, and then the grid is refreshed.
								mShareList.remove(image);
								mAllImages.removeImage(image);
								mThumbnails.remove(image);
								updateImages();
							}
						});
						return true;
					}
				});
			}
		});

		// Without mounted external storage, allImages returns the empty list parameter.
		boolean storage_ready = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		mAllImages = ImageManager.makeImageList(getContentResolver(), allImages(storage_ready));
		updateImages();
	}

	/**
	 * The external pictures at least the photo filter's threshold (KB in the config), newest first.
	 */
	protected ImageManager.ImageListParam allImages(boolean storage_ready)
	{
		if (!storage_ready)
		{
			return ImageManager.getEmptyImageListParam();
		}

		// The configured threshold is in KB, so 50 becomes 51200 bytes.
		int threshold = ShareApplication.instance().getConfigManager().getImageThreshold() * 1024;
		LogEx.v("threshold: " + threshold);
		return ImageManager.getImageListParam(ImageManager.DataLocation.EXTERNAL, ImageManager.INCLUDE_IMAGES, ImageManager.SORT_DESCENDING, null, threshold);
	}

	/**
	 * Draws the thumbnail cropped to fill the cell, then the check mark in the top right corner
	 * when the image is chosen.
	 */
	public void drawImage(Canvas canvas, IImage image, Bitmap b, int xPos, int yPos, int w, int h)
	{
		// The destination is the whole cell; the missing-picture drawable is stretched to fill it.
		mDstRect.set(xPos, yPos, xPos + w, yPos + h);
		if (b == null)
		{
			mMissingThumbnail.setBounds(mDstRect);
			mMissingThumbnail.draw(canvas);
		} else
		{
			// Centre crop to a square: a 320x240 bitmap gives side 240, left 40 and top 0, so the
			// source is (40, 0, 280, 240).
			int side = Math.min(b.getWidth(), b.getHeight());
			int left = (b.getWidth() - side) / 2;
			int top = (b.getHeight() - side) / 2;
			mSrcRect.set(left, top, left + side, top + side);
			canvas.drawBitmap(b, mSrcRect, mDstRect, null);
		}

		if (mShareList.contains(image))
		{
			// A 24 dp square in the top right corner: at density 2, d is 48, so a 200-pixel cell
			// at 0,0 gets the mark at (152, 0, 200, 48).
			int d = Util.dpToPx(24, this);
			mSrcRect.set(xPos + w - d, yPos, xPos + w, yPos + d);
			mCheckedMark.setBounds(mSrcRect);
			mCheckedMark.draw(canvas);
		}
	}

	protected String getHeaderTitile()
	{
		return HEADER_IMAGE;
	}

	protected String getDeletePrompt()
	{
		return DELETE_PROMPT_IMAGE;
	}

	/**
	 * IShareTask.TYPE_PIC or TYPE_VIDEO: the share type of a checked image.
	 */
	protected int type()
	{
		return IShareTask.TYPE_PIC;
	}

	private void updateImages()
	{
		// Shows the empty view in place of the grid when there are no pictures.
		boolean empty = mAllImages.getCount() == 0;
		mNoImages.setVisibility(empty ? View.VISIBLE : View.GONE);
		mGridImages.setVisibility(empty ? View.GONE : View.VISIBLE);
		mAdapter.notifyDataSetChanged();
	}

	private Bitmap thumbnail(IImage image)
	{
		if (!mThumbnails.containsKey(image))
		{
			mThumbnails.put(image, image.miniThumbBitmap());
		}
		return mThumbnails.get(image);
	}

	private class ImageCell extends View
	{
		IImage mImage;

		ImageCell()
		{
			super(ImageActivity.this);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// square cells as wide as the grid's column
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			drawImage(canvas, mImage, thumbnail(mImage), 0, 0, getWidth(), getHeight());
		}
	}

	private class ImageAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// The adapter is attached before mAllImages is built, so this reports 0 until then.
			return mAllImages == null ? 0 : mAllImages.getCount();
		}

		@Override
		public Object getItem(int position)
		{
			return mAllImages.getImageAt(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Every view this adapter returns is an ImageCell, so a recycled view can be cast.
			ImageCell cell = (ImageCell) convertView;
			if (cell == null)
			{
				cell = new ImageCell();
				cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// A recycled cell may still show its old picture, so it is rebound and redrawn.
			cell.mImage = mAllImages.getImageAt(position);
			cell.invalidate();
			return cell;
		}
	}
}
