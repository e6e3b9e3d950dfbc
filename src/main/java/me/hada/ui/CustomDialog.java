/*
 * Builds a popup from a vertical layout. setView puts the caller's view at index 0, so it stays
 * above everything else, while each added button joins a horizontal row. show appends that row
 * last and opens a focusable popup centred on the anchor, so every setView and button call belongs
 * before show, and show is called once.
 */
package me.hada.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A dialog shown as a popup over an anchor view: the caller's view above a row of buttons. Each
 * button closes the dialog, then runs its listener.
 */
public class CustomDialog
{
	private final Activity mActivity;
	private final LinearLayout mLayout;
	private final LinearLayout mButtons;
	private PopupWindow mPopupWindow;

	public CustomDialog(Activity activity)
	{
		mActivity = activity;

		mLayout = new LinearLayout(activity);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setBackgroundResource(R.color.black_90);

		mButtons = new LinearLayout(activity);
		mButtons.setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setView(View view)
	{
		// Index 0 keeps the view above the button row, whichever call comes first.
		mLayout.addView(view, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setPositiveButton(String text, View.OnClickListener listener)
	{
		addButton(text, listener, R.drawable.btn_30_selector);
	}

	public void setNegativeButton(String text, View.OnClickListener listener)
	{
		addButton(text, listener, R.drawable.btn_10_selector);
	}

	public void show(View anchor)
	{
		mLayout.addView(mButtons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The popup is focusable, so it receives key events while it is shown.
		mPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(mActivity.getResources().getDrawable(R.color.black_50));
		mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	private void dismiss()
	{
		if (mPopupWindow != null)
		{
			mPopupWindow.dismiss();
		}
	}

	private void addButton(String text, final View.OnClickListener listener, int background)
	{
		Button button = new Button(mActivity);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(background);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The popup is closed before the listener runs.
				dismiss();
				listener.onClick(v);
			}
		});
		// Zero width with weight 1 splits the row equally between the buttons.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		// 8 dp margins around each button, for example 12 px at density 1.5.
		int margin = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
		params.setMargins(margin, margin, margin, margin);
		mButtons.addView(button, params);
	}
}
