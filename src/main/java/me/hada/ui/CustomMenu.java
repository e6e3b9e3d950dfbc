/*
 * Lays items out as equal-width TextViews in one horizontal row, inside a popup created once in
 * the constructor. Items and the listener can be added at any time, and showAtLocation, isShowing
 * and dismiss pass straight to the popup. A tap on an item closes the popup before its id is
 * reported.
 */
package me.hada.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu of text items. Tapping an item closes the menu and reports the item's id.
 */
public class CustomMenu
{
	public interface CustomMenuItemSelectedListener
	{
		public void onCustomMenuItemSelected(int item_id);
	}

	private final Context mContext;
	private final LinearLayout mLayout;
	private final PopupWindow mPopupWindow;
	private CustomMenuItemSelectedListener mListener;

	public CustomMenu(Context context)
	{
		mContext = context;

		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayout.setBackgroundResource(R.color.black_90);

		// Created without the focusable flag, unlike CustomDialog's popup.
		mPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setAnimationStyle(R.style.custom_menu_animation);
	}

	public void add(final int id, String title, int icon)
	{
		TextView item = new TextView(mContext);
		item.setText(title);
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER);
		item.setBackgroundResource(R.drawable.btn_70_selector);
		// 12 dp padding, for example 24 px at density 2.
		int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
		item.setPadding(padding, padding, padding, padding);
		// An icon of 0 means text only; any other value is a drawable shown above the text.
		if (icon != 0)
		{
			item.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		}
		item.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				// With no listener set, a tap only closes the menu.
				if (mListener != null)
				{
					mListener.onCustomMenuItemSelected(id);
				}
			}
		});
		mLayout.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	public void setCustomMenuItemSelectedListener(CustomMenuItemSelectedListener listener)
	{
		mListener = listener;
	}

	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		mPopupWindow.showAtLocation(parent, gravity, x, y);
	}

	public boolean isShowing()
	{
		return mPopupWindow.isShowing();
	}

	public void dismiss()
	{
		mPopupWindow.dismiss();
	}
}
