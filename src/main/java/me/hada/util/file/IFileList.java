package me.hada.util.file;

import java.io.File;
import java.util.ArrayList;

public interface IFileList
{
	public interface IFileListUpdateListener
	{
		public void onUpdate();
	}

	public ArrayList<File> getFiles();

	/**
	 * Rescans in the background; the listener hears of it when the list has changed.
	 */
	public void refresh();

	public void addFile(String path);

	/**
	 * One listener at a time; null detaches it.
	 */
	public void registerListener(IFileListUpdateListener listener);
}
