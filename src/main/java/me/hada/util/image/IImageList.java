package me.hada.util.image;

import android.net.Uri;

public interface IImageList
{
	public int getCount();

	public IImage getImageAt(int index);

	/**
	 * Null when no image of the list has that uri.
	 */
	public IImage getImageForUri(Uri uri);

	/**
	 * Deletes the image's MediaStore row and its file, and drops it from the list.
	 */
	public boolean removeImage(IImage image);
}
