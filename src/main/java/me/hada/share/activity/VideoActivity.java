/*
 * Grid of external-storage videos built on the image grid: it supplies the video query, the header
 * and delete prompt text, and draws an overlay icon on each cell after the base drawing.
 */
package me.hada.share.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import me.hada.share.R;
import me.hada.share.ShareApplication;
import me.hada.share.service.IShareTask;
import me.hada.util.LogEx;
import me.hada.util.Util;
import me.hada.util.image.IImage;
import me.hada.util.image.ImageManager;

/**
 * Video grid built on ImageActivity. It draws an overlay icon on each cell, and its type is
 * TYPE_VIDEO, the video type used in openFile.
 */
public class VideoActivity extends ImageActivity {

	private static final String HEADER_VIDEO = "视频选项";
	private static final String DELETE_PROMPT_VIDEO = "您确定删除此视频吗？";

	Drawable mVideoOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogEx.v("enter");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected ImageManager.ImageListParam allImages(boolean storage_ready) {
		// Without ready storage no query runs and an empty list is returned.
		if (!storage_ready) {
			return ImageManager.getEmptyImageListParam();
		}
		
		// The threshold is stored in KB and turned into bytes here; for example 500 becomes
		// 512000.
		int threshold = ShareApplication.instance().getConfigManager().getImageThreshold() * 1024;
		LogEx.v("threshold: " + threshold);
		return ImageManager.getImageListParam(ImageManager.DataLocation.EXTERNAL,
				ImageManager.INCLUDE_VIDEOS, ImageManager.SORT_DESCENDING, null, threshold);
	}

	@Override
	public void drawImage(Canvas canvas, IImage anoImage, Bitmap b, int xPos,
			int yPos, int w, int h) {

		// The thumbnail is drawn first so the overlay lands on top of it.
		super.drawImage(canvas, anoImage, b, xPos, yPos, w, h);

		// overlay icon in the bottom right corner
		Drawable overlay = getVideoOverlay();
		// A 35 dp square pinned to the cell's bottom-right corner; with w and h of 200 and d of 70
		// px, a cell at (0,0) gets bounds (130,130) to (200,200).
		int d = Util.dpToPx(35, this);
		int x = xPos + w - d;
		int y = yPos + h - d;
		mSrcRect.set(x, y, x + d, y + d);
		overlay.setBounds(mSrcRect);
		overlay.draw(canvas);
	}

	private Drawable getVideoOverlay() {
		// Loaded on first draw and cached for every later cell.
		if (mVideoOverlay == null) {
			mVideoOverlay = getResources().getDrawable(R.drawable.video_overlay);
		}
		return mVideoOverlay;
	}

	@Override
	protected String getHeaderTitile() {
		return HEADER_VIDEO;
	}

	@Override
	protected String getDeletePrompt() {
		return DELETE_PROMPT_VIDEO;
	}

	@Override
	protected int type() {
		return IShareTask.TYPE_VIDEO;
	}
}
