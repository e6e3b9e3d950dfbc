/*
 * Lists the device's user-installed applications, plus system apps that were updated, as checkable
 * rows. Each check or uncheck is copied into a share list that arrives with the launching intent.
 * onCreate builds the list, calls refresh, and wires row clicks and a context menu; refresh fills
 * items through quaryItems, sorts them by name and notifies the adapter. Check changes go through
 * addShareFile, which adds the item's path under type() or removes it. A subclass can override
 * getHeaderTitle, canOpenAndDelete, getOpenIntent, getDeletePrompt, type and quaryItems to list
 * other kinds of items and to enable opening and deleting them.
 */
package me.hada.share.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.hada.share.R;
import me.hada.share.service.IShareTask;
import me.hada.util.LogEx;

public class AppActivity extends BaseActivity
{

	/**
	 * One selectable row; the checked flag lives here rather than in the view, so the selection
	 * survives view recycling in the list.
	 */
	public static class PickItem implements Comparable<PickItem>
	{
		private long id;
		private long size;
		private Drawable icon;
		private String name;
		private String path;
		private String desc;
		private boolean checked = false;

		public boolean isChecked()
		{
			return checked;
		}

		public void setChecked(boolean checked)
		{
			this.checked = checked;
		}

		public void setID(long id)
		{
			this.id = id;
		}

		public void setSize(long size)
		{
			this.size = size;
		}

		public void setIcon(Drawable icon)
		{
			this.icon = icon;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setPath(String path)
		{
			this.path = path;
		}

		/**
		 * Appends desc as a new line after any existing text; the first call just sets it.
		 */
		public void addDesc(String desc)
		{
			if (this.desc == null)
			{
				this.desc = desc;
			} else
			{
				this.desc += "\n" + desc;
			}
		}

		public void setDesc(String desc)
		{
			this.desc = desc;
		}

		public long getID()
		{
			return id;
		}

		public Drawable getIcon()
		{
			return icon;
		}

		public String getName()
		{
			return name;
		}

		public String getPath()
		{
			return path;
		}

		public long getSize()
		{
			return size;
		}

		public String getDesc()
		{
			return desc;
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("name:");
			sb.append(name);
			sb.append("\nsize:");
			sb.append(size);
			return sb.toString();
		}

		/**
		 * Orders case-insensitively by name, which refresh uses to sort the list alphabetically.
		 */
		@Override
		public int compareTo(PickItem another)
		{
			return name.compareToIgnoreCase(another.name);
		}
	}

	/**
	 * Reads the activity's items field on every call, so replacing that list in refresh and then
	 * notifying is enough to show the new contents.
	 */
	class PickItemListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Returns the position as the id; the context menu listener relies on this to turn its
			// menu info id back into an index into items.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = lf.inflate(R.layout.pick_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.desc = (TextView) convertView.findViewById(R.id.item_desc);
				holder.check = (CheckBox) convertView.findViewById(R.id.item_check);
				// Attached once per inflated row; it finds the item through the checkbox tag, so a
				// recycled row always updates the item it currently shows.
				holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						PickItem item = (PickItem) buttonView.getTag();
						item.setChecked(isChecked);
						addShareFile(item, isChecked);
					}
				});
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			PickItem item = items.get(position);
			holder.name.setText(item.getName());
			if (item.getIcon() != null)
			{
				holder.icon.setImageDrawable(item.getIcon());
			}
			// The tag must be set before setChecked, because setChecked fires the listener above
			// when the state changes, and that listener must act on this item, not the one the row
			// showed before; such a change also calls addShareFile for this item with its stored
			// state.
			holder.check.setTag(item);
			holder.check.setChecked(item.isChecked());
			if (item.desc != null)
			{
				holder.desc.setText(item.getDesc());
			}
			return convertView;
		}
	}

	private class ViewHolder
	{
		public ImageView icon;
		public TextView name;
		public TextView desc;
		public CheckBox check;
	}

	private LayoutInflater lf;
	private ArrayList<PickItem> items;
	private PickItemListAdapter listAdapter;
	private ListView itemsList;
	protected ExchangeActivity.IShareList mShareList;
	private static final String HEADER_APP = "应用选项";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogEx.v("enter");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_activity);

		// The share list arrives serialized in the launching intent under EXTRA_SHARE_LIST.
		mShareList = (ExchangeActivity.IShareList) getIntent().getSerializableExtra(ExchangeActivity.EXTRA_SHARE_LIST);
		lf = getLayoutInflater();
		items = new ArrayList<PickItem>();
		itemsList = (ListView) findViewById(R.id.app_list);
		listAdapter = new PickItemListAdapter();
		itemsList.setAdapter(listAdapter);
		refresh();

		itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Flipping the checkbox runs its change listener, which updates the item's checked
				// flag; the share list is then updated for the new state.
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.check.setChecked(!holder.check.isChecked());

				PickItem item = items.get(position);
				addShareFile(item, holder.check.isChecked());
			}
		});

		itemsList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				AdapterView.AdapterContextMenuInfo item_info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				// The id is the position returned by getItemId, so it indexes items directly.
				int position = (int) item_info.id;

				final PickItem pick_item = items.get(position);
				if (pick_item != null)
				{
					menu.setHeaderTitle(getHeaderTitle());

					// In this class canOpenAndDelete returns false, so only the details entry is
					// shown unless a subclass enables opening and deleting.
					if (canOpenAndDelete())
					{
						menu.add("打开").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								Intent intent = getOpenIntent(pick_item);
								startActivity(intent);
								return true;
							}
						});
					}

					menu.add("详情").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							details(AppActivity.this, pick_item);
							return true;
						}
					});

					if (canOpenAndDelete())
					{
						menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								delete(AppActivity.this, getDeletePrompt(), getDeleteRunnable(pick_item));
								return true;
							}
						});
					}
				}
			}
		});
	}

	protected String getDeletePrompt()
	{
		return "";
	}

	protected String getHeaderTitle()
	{
		return HEADER_APP;
	}

	protected boolean canOpenAndDelete()
	{
		return false;
	}

	/**
	 * Drops the path from the share list first, then deletes the file and its row; returns null
	 * when opening and deleting are disabled.
	 */
	protected Runnable getDeleteRunnable(final PickItem pick_item)
	{
		return canOpenAndDelete() ? (new Runnable()
		{
			@Override
			public void run()
			{
				mShareList.remove(pick_item.path);
				removeFile(pick_item);
			}
		}) : null;
	}

	/**
	 * Removes the row even if the path is not a regular file; only an existing regular file is
	 * deleted from disk before the adapter refreshes.
	 */
	protected void removeFile(PickItem pick_item)
	{
		File file = new File(pick_item.getPath());
		items.remove(pick_item);
		if (file.isFile() && file.exists())
		{
			file.delete();
		}
		listAdapter.notifyDataSetChanged();
	}

	protected Intent getOpenIntent(PickItem pick_item)
	{
		return null;
	}

	/**
	 * The share list is keyed by path: checking adds the path with this screen's type, and
	 * unchecking removes it by the same path.
	 */
	protected void addShareFile(PickItem item, boolean bChecked)
	{
		if (bChecked)
		{
			LogEx.v("type: " + this.type() + ", path: " + item.path);
			// an installed application is shared under its label as an .apk
			if (IShareTask.TYPE_APK == this.type())
			{
				mShareList.add(item.path, this.type(), item.name + ".apk");
			} else
			{
				mShareList.add(item.path, this.type(), null);
			}
		} else
		{
			mShareList.remove(item.path);
		}
	}

	@Override
	public void onResume()
	{
		LogEx.v("enter");
		super.onResume();
	}

	public int type()
	{
		return IShareTask.TYPE_APK;
	}

	/**
	 * Replaces items with a freshly queried list rather than updating it in place, so every new
	 * item starts unchecked.
	 */
	protected void refresh()
	{
		LogEx.v("enter");
		items = quaryItems();
		Collections.sort(items);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps apps without FLAG_SYSTEM and system apps that were updated. The id is the index in the
	 * full installed list, not in the filtered result. The size is the length of the source file,
	 * and the description starts as that size formatted.
	 */
	protected ArrayList<PickItem> quaryItems()
	{
		ArrayList<PickItem> apps = new ArrayList<PickItem>();
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (int i = 0; i != packages.size(); i++)
		{
			ApplicationInfo appInfo = packages.get(i);
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
			{
				PickItem item = new PickItem();
				item.setID(i);
				item.setIcon(appInfo.loadIcon(pm));
				item.setName(pm.getApplicationLabel(appInfo).toString());
				item.setPath(appInfo.sourceDir);

				// 获取文件
				File file = new File(item.getPath());
				item.setSize(file.length());

				item.setDesc(formatSize(item.getSize()));
				apps.add(item);
			}
		}
		return apps;
	}

	/**
	 * Rounds up to whole kilobytes, then converts to megabytes truncated to two decimals:
	 * 2,621,440 bytes gives k = 2560 and m = 256000 / 1024 = 250 hundredths, shown as "2.50M";
	 * 1000 bytes gives k = 1 and m = 0, shown as "1K"; 0 bytes gives "0K".
	 */
	protected String formatSize(long size)
	{
		StringBuffer sb = new StringBuffer();
		long k = (size + 1023) / 1024;
		// k * 100 / 1024 is integer division, so hundredths of a megabyte are truncated before
		// scaling by 0.01.
		float m = (k * 100 / 1024) * 0.01f;
		if (m > 1)
		{
			DecimalFormat dcmFmt = new DecimalFormat("0.00");
			sb.append(dcmFmt.format(m));
			sb.append("M");
		} else
		{
			sb.append(k);
			sb.append("K");
		}
		return sb.toString();
	}
}
