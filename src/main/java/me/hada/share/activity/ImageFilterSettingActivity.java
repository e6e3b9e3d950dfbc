/*
 * Lets the user pick one of five minimum photo sizes and saves the choice through the shared
 * ConfigManager when OK is pressed. initResBind tags each option row with its threshold in KB and
 * wires each row to setRaido. It then preselects the row that matches the stored threshold.
 * setRaido keeps only one row highlighted and records it in mCurThreshold, and the OK handler
 * reads that row's tag back. Back finishes without saving anything.
 */
package me.hada.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import me.hada.share.ConfigManager;
import me.hada.share.R;
import me.hada.share.ShareApplication;

public class ImageFilterSettingActivity extends Activity
{
	private ConfigManager	mConfigManager;
	private TextView		mTextPrompt;
	private View			mThreshold_0KB;
	private View			mThreshold_50KB;
	private View			mThreshold_100KB;
	private View			mThreshold_500KB;
	private View			mThreshold_1MB;

	private View			mCurThreshold;

	/**
	 * The choice is not returned in the result Intent; it reaches the rest of the app through
	 * ConfigManager.
	 */
	public static void launchForResult(Activity activity, int requestCode)
	{
		Intent i = new Intent(activity, ImageFilterSettingActivity.class);
		activity.startActivityForResult(i, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_filter_setting_activity);

		mConfigManager = ShareApplication.instance().getConfigManager();
		
		initResBind();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		MobclickAgent.onResume(this);
	}

	private void initResBind()
	{
		((TextView) findViewById(R.id.text_title)).setText("照片大小过滤");

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		mTextPrompt = (TextView) findViewById(R.id.text_prompt);

		mThreshold_0KB = findViewById(R.id.image_threshold_0kb);
		// The tag is the threshold in KB that the OK button stores. 1MB is tagged 1000, not 1024,
		// and the switch below matches on the same values.
		mThreshold_0KB.setTag(0);
		mThreshold_0KB.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setRaido(mThreshold_0KB, "0KB");
			}
		});

		mThreshold_50KB = findViewById(R.id.image_threshold_50kb);
		mThreshold_50KB.setTag(50);
		mThreshold_50KB.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setRaido(mThreshold_50KB, "50KB");
			}
		});

		mThreshold_100KB = findViewById(R.id.image_threshold_100kb);
		mThreshold_100KB.setTag(100);
		mThreshold_100KB.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setRaido(mThreshold_100KB, "100KB");
			}
		});

		mThreshold_500KB = findViewById(R.id.image_threshold_500kb);
		mThreshold_500KB.setTag(500);
		mThreshold_500KB.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setRaido(mThreshold_500KB, "500KB");
			}
		});

		mThreshold_1MB = findViewById(R.id.image_threshold_1mb);
		mThreshold_1MB.setTag(1000);
		mThreshold_1MB.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setRaido(mThreshold_1MB, "1MB");
			}
		});
		
		// Preselects the saved option. The case labels must match the tags set above, so a stored
		// 500 highlights the 500KB row.
		switch (mConfigManager.getImageThreshold())
		{
		case   0: setRaido(mThreshold_0KB,    "0KB"); break;
		case  50: setRaido(mThreshold_50KB,  "50KB"); break;
		case 100: setRaido(mThreshold_100KB,"100KB"); break;
		case 500: setRaido(mThreshold_500KB,"500KB"); break;
		case 1000:setRaido(mThreshold_1MB,  "1MB");   break;
		}

		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Reads the threshold from the tag of whichever row setRaido marked last.
				Integer threshold = (Integer) mCurThreshold.getTag();

				mConfigManager.setImageThreshold(threshold);

				finish();
			}
		});
	}

	private void setRaido(View view, String size)
	{
		// Clicking the row that is already selected does nothing, so the prompt and backgrounds
		// are not redrawn.
		if (view == mCurThreshold)
			return;

		// mCurThreshold is null only before any row has been marked, as on the preselect call from
		// initResBind.
		if (mCurThreshold != null)
		{
			// Each option row contains its own image_raido child, found by searching within that
			// row.
			ImageView cur_raido = (ImageView) mCurThreshold.findViewById(R.id.image_raido);

			mCurThreshold.setBackgroundResource(R.drawable.btn_10_selector);
			cur_raido.setBackgroundResource(R.drawable.raido_unselected);
		}

		ImageView next_raido = (ImageView) view.findViewById(R.id.image_raido);

		view.setBackgroundResource(R.drawable.btn_30_selector);
		next_raido.setBackgroundResource(R.drawable.raido_selected);

		mTextPrompt.setText("只显示大于" + size + "的照片");
		
		// This must be set last so that the next call can unhighlight this row.
		mCurThreshold = view;
	}
}
