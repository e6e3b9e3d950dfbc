/*
 * Turns an ImageListParam into an in-memory IImageList with one MediaStore query. makeImageList
 * picks the video or picture table from the inclusion bits, filters by minimum size and optional
 * bucket, and orders by date taken, then by row id. It copies each row into a BaseImage held by
 * the private ImageList. An empty or non-EXTERNAL param yields an empty list without any query.
 * The list is a snapshot: getImageForUri searches it linearly, and removeImage deletes the
 * MediaStore row and the file before dropping the entry.
 */
package me.hada.util.image;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import me.hada.util.LogEx;

/**
 * Builds lists of the MediaStore's pictures or videos.
 */
public class ImageManager
{
	/**
	 * Bit flags tested with a mask, and only the video bit is ever checked. An inclusion of 0
	 * therefore lists pictures, and 5 lists videos only.
	 */
	public static final int INCLUDE_IMAGES = 1;
	public static final int INCLUDE_VIDEOS = 4;
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 2;

	public static enum DataLocation
	{
		NONE, EXTERNAL
	}

	public static class ImageListParam
	{
		public DataLocation mLocation;
		public int mInclusion;
		public int mSort;
		public String mBucketId;
		public int mMinSizeBytes;
		/**
		 * Set only by getEmptyImageListParam, and it makes makeImageList return at once.
		 */
		public boolean mIsEmptyImageList;
	}

	public static ImageListParam getImageListParam(DataLocation location, int inclusion, int sort, String bucketId, int minSizeBytes)
	{
		ImageListParam param = new ImageListParam();
		param.mLocation = location;
		param.mInclusion = inclusion;
		param.mSort = sort;
		param.mBucketId = bucketId;
		param.mMinSizeBytes = minSizeBytes;
		return param;
	}

	public static ImageListParam getEmptyImageListParam()
	{
		ImageListParam param = new ImageListParam();
		param.mLocation = DataLocation.NONE;
		param.mIsEmptyImageList = true;
		return param;
	}

	/**
	 * Pictures (INCLUDE_IMAGES) or videos (INCLUDE_VIDEOS) of at least mMinSizeBytes, newest first
	 * for SORT_DESCENDING.
	 */
	public static IImageList makeImageList(ContentResolver resolver, ImageListParam param)
	{
		ImageList list = new ImageList(resolver);
		// Both checks are needed, because a param from getImageListParam can still carry
		// DataLocation.NONE.
		if (param.mIsEmptyImageList || param.mLocation != DataLocation.EXTERNAL)
		{
			return list;
		}

		boolean is_video = (param.mInclusion & INCLUDE_VIDEOS) != 0;
		Uri base_uri = is_video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Images.ImageColumns.DATE_TAKEN };

		// Values go in as bound arguments, so the bucket id is never spliced into the SQL text.
		// The first argument is the size bound, then the bucket when it is given.
		String selection = MediaStore.MediaColumns.SIZE + " >= ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(param.mMinSizeBytes));
		if (param.mBucketId != null)
		{
			selection += " AND " + MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
			args.add(param.mBucketId);
		}
		// Any sort value other than SORT_ASCENDING, including 0, gives descending order.
		String order = (param.mSort == SORT_ASCENDING) ? " ASC" : " DESC";
		// Rows with equal date taken are ordered by id in the same direction, so the order is
		// repeatable.
		String sort_order = MediaStore.Images.ImageColumns.DATE_TAKEN + order + ", " + MediaStore.MediaColumns._ID + order;

		Cursor cursor = null;
		try
		{
			cursor = resolver.query(base_uri, projection, selection, args.toArray(new String[args.size()]), sort_order);
			while (cursor != null && cursor.moveToNext())
			{
				long id = cursor.getLong(0);
				String path = cursor.getString(1);
				String title = cursor.getString(2);
				// A null title falls back to the file name. For example, /sdcard/DCIM/a.jpg gives
				// a.jpg. A null path here would throw, which ends the loop through the catch
				// below.
				if (title == null)
				{
					title = new File(path).getName();
				}
				// The item uri is the table uri with the row id appended, and the item's equality
				// rests on it.
				list.m_images.add(new BaseImage(resolver, ContentUris.withAppendedId(base_uri, id), id, path, title, cursor.getLong(3), is_video));
			}
		} catch (Exception e)
		{
			// A failing query or row is logged, and the rows read so far are still returned.
			LogEx.w(e.toString());
		} finally
		{
			if (cursor != null)
			{
				// Closed in finally on every path, including after an exception.
				cursor.close();
			}
		}
		LogEx.v("num: " + list.m_images.size());
		return list;
	}

	private static class ImageList implements IImageList
	{
		private final ContentResolver m_resolver;
		/**
		 * Package-visible so makeImageList can fill it directly; the list never re-queries.
		 */
		final ArrayList<IImage> m_images = new ArrayList<IImage>();

		ImageList(ContentResolver resolver)
		{
			m_resolver = resolver;
		}

		@Override
		public int getCount()
		{
			return m_images.size();
		}

		@Override
		public IImage getImageAt(int index)
		{
			return m_images.get(index);
		}

		@Override
		public IImage getImageForUri(Uri uri)
		{
			for (IImage image : m_images)
			{
				// Returns the first image whose uri matches, or null when none does.
				if (image.fullSizeImageUri().equals(uri))
				{
					return image;
				}
			}
			return null;
		}

		@Override
		public boolean removeImage(IImage image)
		{
			try
			{
				// A failed row delete is only logged, and the file delete and list removal still
				// go ahead.
				m_resolver.delete(image.fullSizeImageUri(), null, null);
			} catch (Exception e)
			{
				LogEx.w(e.toString());
			}
			new File(image.getDataPath()).delete();
			// The result reflects only the list removal. The file delete's outcome is ignored, and
			// the match uses the items' equals, which compares uris for BaseImage.
			return m_images.remove(image);
		}
	}
}
