/*
 * Wraps one MediaStore row (its content uri, row id, file path, title and date taken) as an IImage
 * whose getters return the values fixed at construction. miniThumbBitmap first asks the platform's
 * thumbnail store for a micro thumbnail of the row id. When that throws or returns null, it builds
 * one from the file: a video frame through ThumbnailUtils, or a picture decoded at a power-of-two
 * sample size that keeps both sides at least MINI_THUMB_SIZE. Two instances are equal when their
 * content uris are equal, and the hash follows the uri too.
 */
package me.hada.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import me.hada.util.LogEx;

/**
 * A MediaStore picture or video, identified by its content uri.
 */
public class BaseImage implements IImage
{
	/**
	 * Smallest side, in pixels, that decodeSampled keeps when it shrinks a picture.
	 */
	private static final int MINI_THUMB_SIZE = 96;

	private final ContentResolver m_resolver;
	private final Uri m_uri;
	private final long m_id;
	private final String m_path;
	private final String m_title;
	private final long m_date_taken;
	private final boolean m_is_video;

	/**
	 * Package-private, so instances come from code in this package, such as ImageManager's list
	 * builder.
	 */
	BaseImage(ContentResolver resolver, Uri uri, long id, String path, String title, long date_taken, boolean is_video)
	{
		m_resolver = resolver;
		m_uri = uri;
		m_id = id;
		m_path = path;
		m_title = title;
		m_date_taken = date_taken;
		m_is_video = is_video;
	}

	/**
	 * The size of the file on disk; -1 when it is missing.
	 */
	public static long getImageFileSize(IImage image)
	{
		File file = new File(image.getDataPath());
		return file.exists() ? file.length() : -1;
	}

	@Override
	public String getTitle()
	{
		return m_title;
	}

	@Override
	public long getDateTaken()
	{
		return m_date_taken;
	}

	@Override
	public String getDataPath()
	{
		return m_path;
	}

	@Override
	public Uri fullSizeImageUri()
	{
		return m_uri;
	}

	/**
	 * The MediaStore's micro thumbnail, or else one made from the file itself.
	 */
	@Override
	public Bitmap miniThumbBitmap()
	{
		Bitmap bitmap = null;
		try
		{
			// The flag picks the thumbnail table: video or image thumbnails, both looked up by the
			// same row id.
			if (m_is_video)
			{
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(m_resolver, m_id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
			} else
			{
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(m_resolver, m_id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
		} catch (Exception e)
		{
			// A failed lookup is only logged at info level, and the null bitmap then sends control
			// to the file-based fallback below.
			LogEx.i(e.toString());
		}

		if (bitmap == null)
		{
			if (m_is_video)
			{
				// Either fallback can still return null, for instance for a missing file, and that
				// null is returned as is.
				bitmap = ThumbnailUtils.createVideoThumbnail(m_path, MediaStore.Video.Thumbnails.MICRO_KIND);
			} else
			{
				bitmap = decodeSampled(m_path);
			}
		}
		return bitmap;
	}

	private static Bitmap decodeSampled(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sample_size = 1;
		// Doubles while halving again keeps both sides at least 96. For example, a 320x240 file
		// gives 160x120 at 2, then 80 fails, so the sample size is 2. A file whose bounds cannot
		// be read leaves the loop unentered and decodes at 1.
		while (options.outWidth / (sample_size * 2) >= MINI_THUMB_SIZE && options.outHeight / (sample_size * 2) >= MINI_THUMB_SIZE)
		{
			sample_size *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample_size;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public boolean equals(Object other)
	{
		// Equality ignores id, path and title, so ImageList.removeImage finds an entry by uri
		// alone.
		return other instanceof BaseImage && m_uri.equals(((BaseImage) other).m_uri);
	}

	@Override
	public int hashCode()
	{
		return m_uri.hashCode();
	}
}
