/*
 * Lists audio files from the external media store for the picker that AppActivity provides, and
 * supplies the music-specific prompt, title, open intent and delete action. quaryItems walks the
 * media cursor once and turns each track larger than 100 KB into a PickItem. Each item gets its
 * name, album, formatted size, path and a shared icon. Opening hands the track's content URI to an
 * audio viewer in a new task. Deleting removes the media store row, then the file.
 */
package me.hada.share.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;

import java.util.ArrayList;

import me.hada.share.R;
import me.hada.share.service.IShareTask;
import me.hada.util.LogEx;

public class MusicActivity extends AppActivity
{
	private static final String	DELETE_PROMPT_MUSIC	= "您确定删除此音乐吗？";
	private static final String	HEADER_MUSIC		= "音乐选项";

	private Drawable icon;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogEx.v("enter");

		// The icon is set before super.onCreate runs, so it is already available to anything that
		// call triggers.
		icon = getResources().getDrawable(R.drawable.list_item_music_icon);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected ArrayList<PickItem> quaryItems()
	{
		ArrayList<PickItem> items = new ArrayList<PickItem>();

		{
			ContentResolver resolver = getContentResolver();

			// Only these names are used, to look up column indexes. The query below passes a null
			// projection and gets all columns.
			final String columns[] = { MediaColumns._ID, // 0
					Media.ALBUM, // 1
					Media.DATA, // 2
					Media.SIZE, // 3
					Media.DISPLAY_NAME
			};

			Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);

			// The outer do/while(false) acts as a block that can be broken out of. break jumps
			// straight to closing the cursor when the query returned nothing.
			do
			{
				if (cursor == null || cursor.getCount() == 0 || cursor.moveToFirst() == false)
					break;

				int idColumn = cursor.getColumnIndex(columns[0]);
				int albumColumn = cursor.getColumnIndex(columns[1]);
				int pathColumn = cursor.getColumnIndex(columns[2]);
				int sizeColumn = cursor.getColumnIndex(columns[3]);
				int nameColumn = cursor.getColumnIndex(columns[4]);

				do
				{
					long size = cursor.getLong(sizeColumn);
					// Only tracks over 102400 bytes are listed. For example, a 90 KB clip is
					// skipped and a 3 MB song is kept.
					if (size > 100 * 1024)
					{
						PickItem item = new PickItem();

						long id = cursor.getLong(idColumn);
						item.setID(id);
						item.setName(cursor.getString(nameColumn));
						item.addDesc(cursor.getString(albumColumn));
						item.setSize(size);
						item.addDesc(formatSize(size));
						item.setPath(cursor.getString(pathColumn));
						item.setIcon(icon);

						items.add(item);
					}
				}
				while (cursor.moveToNext());

			} while (false);

			if (cursor != null)
				cursor.close();
		}

		return items;
	}

	@Override
	public int type()
	{
		return IShareTask.TYPE_MUSIC;
	}
	
	@Override
	protected String getDeletePrompt()
	{
		return DELETE_PROMPT_MUSIC;
	}

	@Override
	protected String getHeaderTitle()
	{
		return HEADER_MUSIC;
	}

	@Override
	protected boolean canOpenAndDelete()
	{
		return true;
	}

	@Override
	protected Runnable getDeleteRunnable(PickItem pick_item)
	{
		// This always returns a DeleteRunnable here, because canOpenAndDelete is true.
		return canOpenAndDelete() ? new DeleteRunnable(pick_item) : null;
	}

	private Uri contentUri(long id)
	{
		// For example, id 42 gives the external audio content URI with /42 appended.
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	protected Intent getOpenIntent(PickItem pick_item)
	{
		Intent intent = new Intent();

		intent.setAction(android.content.Intent.ACTION_VIEW);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// 在新任务中打开播放器
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// 반복하지 않는다
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);

		// 음악의 액세스경로지정
		intent.setDataAndType(contentUri(pick_item.getID()), "audio/*");

		return intent;
	}

	class DeleteRunnable implements Runnable
	{
		private PickItem	pick_item;

		public DeleteRunnable(PickItem pick_item)
		{
			this.pick_item = pick_item;
		}

		public void run()
		{
			ContentResolver resolver = getContentResolver();

			// The path leaves mShareList only when the media store actually deleted a row.
			// removeFile runs either way.
			if (resolver.delete(contentUri(pick_item.getID()), null, null) > 0)
				mShareList.remove(pick_item.getPath());

			removeFile(pick_item);
		}
	}
}
