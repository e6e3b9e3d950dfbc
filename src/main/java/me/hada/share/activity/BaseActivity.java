/*
 * Base class for the app's screens: it builds a popup custom menu holding settings and disconnect
 * entries, shows it in place of the system options menu, and offers static dialog helpers to
 * subclasses. A menu selection travels from the CustomMenu listener to onCustomMenuItemSelected,
 * which subclasses can extend, and on to onSettingClicked or onDisconnectClicked. The details
 * overloads reduce images, pick items and share tasks to one showDetailsDialog call. The dialogs
 * and the menu anchor to the view with id layout_root, so a subclass layout needs that view.
 */
package me.hada.share.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.hada.share.R;
import me.hada.share.ShareApplication;
import me.hada.share.service.IShareTask;
import me.hada.share.service.ShareService;
import me.hada.ui.CustomDialog;
import me.hada.ui.CustomMenu;
import me.hada.util.LogEx;
import me.hada.util.Util;
import me.hada.util.image.BaseImage;
import me.hada.util.image.IImage;

public class BaseActivity extends Activity
{
	protected static final int MENU_ID_SETTING = 1;
	protected static final int MENU_ID_DISCONNECT = 2;

	private CustomMenu mCustomMenu;
	private int mMenuGravity = Gravity.BOTTOM;
	private int mMenuXOffset;
	private int mMenuYOffset;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The returned manager is not kept; the call is made before the menu is built.
		ShareApplication.instance().getConfigManager();

		mCustomMenu = new CustomMenu(this);
		mCustomMenu.setCustomMenuItemSelectedListener(new CustomMenu.CustomMenuItemSelectedListener()
		{

			@Override
			public void onCustomMenuItemSelected(int item_id)
			{
				LogEx.d("menu_item=" + item_id);
				BaseActivity.this.onCustomMenuItemSelected(item_id);
			}
		});
		// Called after the listener is set, so a subclass overriding addCustomMenuItem can add or
		// replace entries when the screen is created.
		addCustomMenuItem(mCustomMenu);
	}

	protected void addCustomMenuItem(CustomMenu menu)
	{
		menu.add(MENU_ID_SETTING, "设置", 0);
		menu.add(MENU_ID_DISCONNECT, "断开连接", 0);
	}

	/**
	 * The stored values are used the next time onMenuOpened shows the menu; the default is bottom
	 * gravity with zero offsets.
	 */
	protected void setMenuPosition(int gravity, int x_offset, int y_offset)
	{
		mMenuGravity = gravity;
		mMenuXOffset = x_offset;
		mMenuYOffset = y_offset;
	}

	/**
	 * Returns false for ids it does not know, so an overriding subclass can call this first and
	 * handle its own entries when it gets false.
	 */
	protected boolean onCustomMenuItemSelected(int item_id)
	{
		boolean handled = true;
		if (item_id == MENU_ID_SETTING)
		{
			onSettingClicked();
		} else if (item_id == MENU_ID_DISCONNECT)
		{
			onDisconnectClicked();
		} else
		{
			handled = false;
		}

		return handled;
	}

	protected void onSettingClicked()
	{
		SettingActivity.launch(this);
	}

	protected void onDisconnectClicked()
	{
		showDisconnectDialog(this);
	}

	protected static void showDisconnectDialog(final Activity activity)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(Util.dpToPx(10, activity), Util.dpToPx(20, activity), Util.dpToPx(10, activity), Util.dpToPx(20, activity));
		layout.setBackgroundResource(R.color.black_70);

		TextView prompt = new TextView(activity);
		prompt.setText("确定停止分享？");
		prompt.setTextColor(Color.WHITE);
		prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.spToPx(10, activity));
		prompt.setGravity(Gravity.CENTER);
		layout.addView(prompt);

		final CustomDialog dialog = new CustomDialog(activity);
		dialog.setView(layout);
		dialog.setPositiveButton("确定", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disconnects the share service before returning to the phone connection screen.
				ShareService.getInstance().disconnect(true);
				Intent intent = new Intent(activity, ConnectPhoneActivity.class);
				activity.startActivity(intent);
			}
		});
		dialog.setNegativeButton("取消", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});

		dialog.show(activity.findViewById(R.id.layout_root));
	}

	/**
	 * Sends the user to the home screen first and then ends the whole process with System.exit, so
	 * nothing after this call runs.
	 */
	public static void exit(Context context)
	{
		Intent start_main = new Intent(Intent.ACTION_MAIN);
		start_main.addCategory(Intent.CATEGORY_HOME);
		start_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start_main);
		System.exit(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// A placeholder item is needed so the menu key reaches onMenuOpened; the item is not
		// displayed because onMenuOpened returns false.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// Acts as a toggle: each menu key press either dismisses the custom menu or shows it at
		// the configured position.
		if (mCustomMenu.isShowing())
		{
			mCustomMenu.dismiss();
		} else
		{
			mCustomMenu.showAtLocation(findViewById(R.id.layout_root), mMenuGravity, mMenuXOffset, mMenuYOffset);
		}

		// Returning false keeps the system options menu from opening, so only the custom menu
		// appears.
		return false;
	}

	protected static void details(Activity activity, IImage image)
	{
		showDetailsDialog(activity, image.getTitle(), BaseImage.getImageFileSize(image), image.getDateTaken(), image.getDataPath());
	}

	/**
	 * The date comes from the file's last-modified time, which is 0 for a missing file and then
	 * shows as blank.
	 */
	protected static void details(Activity activity, AppActivity.PickItem pick_item)
	{
		File file = new File(pick_item.getPath());
		long dateTaken = file.lastModified();
		showDetailsDialog(activity, pick_item.getName(), pick_item.getSize(), dateTaken, pick_item.getPath());
	}

	/**
	 * The size comes from the task's transfer state rather than the file on disk, so it does not
	 * depend on the file existing locally.
	 */
	protected static void details(Activity activity, IShareTask task)
	{
		File file = new File(task.getPath());
		long dateTaken = file.lastModified();
		long size = task.getState().m_file_size;
		showDetailsDialog(activity, task.getName(), size, dateTaken, task.getPath());
	}

	protected static void showDetailsDialog(Activity activity, String title, long length, long dateTaken, String path)
	{
		View view = LayoutInflater.from(activity).inflate(R.layout.image_details_dialog, null);
		TextView text_name = (TextView) view.findViewById(R.id.text_name);
		TextView text_size = (TextView) view.findViewById(R.id.text_size);
		TextView text_date = (TextView) view.findViewById(R.id.text_date);
		TextView text_path = (TextView) view.findViewById(R.id.text_path);

		text_name.setText(title);
		// A negative length leaves the size blank; otherwise the platform file-size formatter
		// formats it.
		text_size.setText("大小：" + (length < 0 ? "" : Formatter.formatFileSize(activity, length)));

		String str_date = "";
		if (dateTaken != 0)
		{
			Date date = new Date(dateTaken);
			// No pattern is given, so the locale's default date and time format is used.
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			str_date = dateFormat.format(date);
		}
		text_date.setText("时间：" + str_date);

		text_path.setText(path);

		CustomDialog dialog = new CustomDialog(activity);
		dialog.setView(view);
		dialog.setPositiveButton("确定", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});
		dialog.show(activity.findViewById(R.id.layout_root));
	}

	/**
	 * Builds the same prompt layout as the disconnect dialog and runs deleteRunable only when the
	 * positive button is pressed; the negative button does nothing else.
	 */
	protected static void delete(Activity activity, String text, final Runnable deleteRunable)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(Util.dpToPx(10, activity), Util.dpToPx(20, activity), Util.dpToPx(10, activity), Util.dpToPx(20, activity));
		layout.setBackgroundResource(R.color.black_70);

		TextView prompt = new TextView(activity);
		prompt.setText(text);
		prompt.setTextColor(Color.WHITE);
		prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.spToPx(10, activity));
		prompt.setGravity(Gravity.CENTER);
		layout.addView(prompt);

		final CustomDialog dialog = new CustomDialog(activity);
		dialog.setView(layout);
		dialog.setPositiveButton("确定", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deleteRunable.run();
			}
		});
		dialog.setNegativeButton("取消", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{ 
			}
		});
		dialog.show(activity.findViewById(R.id.layout_root));
	}
}
