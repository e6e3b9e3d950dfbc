/*
 * Keeps one instance per index in a static map, and creating an instance starts its first scan.
 * refresh walks external storage on a new thread, then posts the swap of the result and the
 * listener call to the main thread. The instance lock guards m_files, m_listener and the scanning
 * flag, and getFiles hands out copies. addFile appends a path at once, without waiting for a scan.
 */
package me.hada.util.file;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import me.hada.util.LogEx;

/**
 * Files of one kind found under external storage. List 0 is the documents: the .txt files.
 */
public class FileList implements IFileList
{
	private static final String[][] EXTENSIONS = { { ".txt" } };
	private static final HashMap<Integer, FileList> s_instances = new HashMap<Integer, FileList>();

	private final String[] m_extensions;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private ArrayList<File> m_files = new ArrayList<File>();
	private IFileListUpdateListener m_listener;
	private boolean m_is_scanning;

	/**
	 * The index must be inside EXTENSIONS, so 0 is the only valid value here; any other throws.
	 */
	public static synchronized IFileList getInstance(int index)
	{
		FileList file_list = s_instances.get(index);
		if (file_list == null)
		{
			file_list = new FileList(EXTENSIONS[index]);
			s_instances.put(index, file_list);
			file_list.refresh();
		}
		return file_list;
	}

	private FileList(String[] extensions)
	{
		m_extensions = extensions;
	}

	@Override
	public synchronized ArrayList<File> getFiles()
	{
		return new ArrayList<File>(m_files);
	}

	@Override
	public synchronized void refresh()
	{
		// A refresh asked for during a scan is dropped, not queued.
		if (m_is_scanning)
		{
			return;
		}
		m_is_scanning = true;

		new Thread()
		{
			@Override
			public void run()
			{
				final ArrayList<File> files = new ArrayList<File>();
				File root = Environment.getExternalStorageDirectory();
				if (root != null)
				{
					scan(root, files);
				}
				LogEx.v("num: " + files.size());

				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						boolean changed;
						synchronized (FileList.this)
						{
							m_is_scanning = false;
							// ArrayList equality compares elements in order, so the listener is
							// called only when the file set or its order changed.
							changed = !files.equals(m_files);
							// The scan result replaces the list as a whole.
							m_files = files;
						}
						if (changed)
						{
							notifyUpdate();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void addFile(String path)
	{
		File file = new File(path);
		synchronized (this)
		{
			// File equality compares paths, so the same path is added only once.
			if (m_files.contains(file))
			{
				return;
			}
			m_files.add(file);
		}
		notifyUpdate();
	}

	@Override
	public synchronized void registerListener(IFileListUpdateListener listener)
	{
		m_listener = listener;
	}

	private void notifyUpdate()
	{
		IFileListUpdateListener listener;
		synchronized (this)
		{
			// The listener is read under the lock but called outside it, so it can call back into
			// this list.
			listener = m_listener;
		}
		if (listener != null)
		{
			listener.onUpdate();
		}
	}

	private void scan(File dir, ArrayList<File> files)
	{
		File[] children = dir.listFiles();
		// listFiles returns null for unreadable folders, which are skipped.
		if (children == null)
		{
			return;
		}
		for (File child : children)
		{
			// Hidden entries are skipped, and so is everything inside a hidden folder.
			if (child.isHidden())
			{
				continue;
			}
			if (child.isDirectory())
			{
				scan(child, files);
			} else if (matches(child.getName()))
			{
				files.add(child);
			}
		}
	}

	private boolean matches(String name)
	{
		// Matching ignores case, so A.TXT counts as a document.
		String lower_name = name.toLowerCase();
		for (String extension : m_extensions)
		{
			if (lower_name.endsWith(extension))
			{
				return true;
			}
		}
		return false;
	}
}
