package me.hada.util.image;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One picture or video of the MediaStore.
 */
public interface IImage
{
	public String getTitle();

	public long getDateTaken();

	public String getDataPath();

	public Uri fullSizeImageUri();

	public Bitmap miniThumbBitmap();
}
