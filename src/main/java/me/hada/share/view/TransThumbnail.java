/*
 * Draws a square file thumbnail with a translucent outline and a transfer-state badge over its
 * lower right corner, and swaps the outline while touched. Callers feed it through setThumbnail
 * and updataState, and each of these invalidates only when something changed. onLayout sizes the
 * thumbnail square, the badge rectangle and the two outline bitmaps. onDraw then paints thumbnail,
 * outline and badge in that order. Default bitmaps and badge drawables are decoded lazily into
 * static fields, so all instances in the process share one copy of each.
 */
package me.hada.share.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import me.hada.share.R;
import me.hada.share.service.IShareTask;
import me.hada.util.Util;

public class TransThumbnail extends View {
    // default thumbnail
    private static Bitmap mDefaultImageThumbnail;
    /**
     * These static caches stay null until their getter first runs, and are then kept for the life
     * of the process.
     */
    private static Bitmap mDefaultVideoThumbnail;
    private static Bitmap mDefaultMusicThumbnail;
    private static Bitmap mDefaultAppThumbnail;
    private static Bitmap mDefaultDocThumbnail;
    // state
    private static Drawable mSendState;
    private static Drawable mReceiveState;
    private static Drawable mWaitState;
    private static Drawable mErrorState;
    private static Drawable mSucceedState;
    
    /**
     * Starts as TYPE_OTHER_FILE, the doc default, but nothing is drawn until setThumbnail supplies
     * a bitmap.
     */
    private int mFileType = IShareTask.TYPE_OTHER_FILE;
    private Bitmap mThumbnail;
    /**
     * True when the shown bitmap came from the default set rather than from the caller;
     * drawOutline then skips the outline unless the view is pressed.
     */
    private boolean mIsDefaultThumbnail;
    /**
     * STATUS_WAITING maps to the wait badge in getTransState.
     */
    private int mFileState = IShareTask.TaskState.STATUS_WAITING;
    /**
     * Side of the square thumbnail in pixels, 88% of the view width, set in onLayout and reused as
     * the size of the outline bitmaps.
     */
    private int mThumbnailWidth;
    /**
     * Spans the whole source bitmap, so the thumbnail is scaled into the destination square
     * whatever its own size or aspect.
     */
    private final Rect mThumbnailSrcRect = new Rect();
    private final Rect mThumbnailDstRect = new Rect();
    private final Rect mTransStateDstRect = new Rect();
    
    /**
     * Bit kept in mCurrentPressState while a touch is down and inside the view plus the touch
     * slop.
     */
    private static final int PRESSING_FLAG = 0x0001;
    private int mCurrentPressState = 0;
    public static final int OUTLINE_EMPTY = 0;
    public static final int OUTLINE_PRESSED = 1;
    /**
     * Indexed by OUTLINE_EMPTY and OUTLINE_PRESSED and filled by generateOutlineBitmap on every
     * layout pass.
     */
    public Bitmap[] mOutline = new Bitmap[2];

    public TransThumbnail(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        
        init();
    }
    
    public TransThumbnail(Context context, AttributeSet attr) {
        super(context, attr);
        
        init();
    }
    
    public TransThumbnail(Context context) {
        super(context);
        
        init();
    }
    
    private void init() {
        
    }
    
    public void setThumbnail(Bitmap thumbnail, int fileType) {
        // Compares by reference, so passing the same Bitmap object with the same type does
        // nothing, even if its pixels changed.
        if(thumbnail != mThumbnail || fileType != mFileType) {
            mFileType = fileType;
            mIsDefaultThumbnail = (null == thumbnail);
            // A null thumbnail falls back to the shared default for the type. A type with no
            // default leaves mThumbnail null, so nothing is drawn and no redraw is requested here.
            mThumbnail = mIsDefaultThumbnail ? TransThumbnail.getDefaultThumbnail(
                            getResources(), fileType) : thumbnail;
            if(null != mThumbnail) {
                mThumbnailSrcRect.set(0, 0, mThumbnail.getWidth(), mThumbnail.getHeight());
                invalidate();
            }
        }
    }
    
    /**
     * The badge is looked up again on every draw, so storing the new status and invalidating is
     * enough.
     */
    public void updataState(int state) {
        if(mFileState != state) {
            mFileState = state;
            invalidate();
        }
    }
    
    private void generateOutlineBitmap() {
        final Context context = getContext();
        // a bitmap needs a size of at least one pixel, also while the view is 0 or 1 px wide
        final int tw = Math.max(mThumbnailWidth, 1);
        
        // Fresh bitmaps are allocated on each call and replace those from the previous layout.
        for(int index = 0; index < mOutline.length; ++index) {
            mOutline[index] = Bitmap.createBitmap(tw, tw, Bitmap.Config.ARGB_8888);
        }
        
        final Canvas canvas = new Canvas();
        final Paint paint = new Paint();
        final RectF outlineRect = new RectF(0, 0, tw, tw);
        final int strokeWidth = Util.dpToPx(4, context);
        
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        
        canvas.setBitmap(mOutline[OUTLINE_EMPTY]);
        // The stroke is centred on the bitmap edge, so about half of its 4 dp width falls outside
        // and is clipped. 0xB2000000 + 0x00FFFFFF gives 0xB2FFFFFF, which is white at alpha 178 of
        // 255, used for the resting frame.
        paint.setColor(0xB2000000 + 0x00FFFFFF);
        canvas.drawRect(outlineRect, paint);
        
        canvas.setBitmap(mOutline[OUTLINE_PRESSED]);
        // The pressed frame uses the same alpha on black.
        paint.setColor(0xB2000000);
        canvas.drawRect(outlineRect, paint);
    }
    
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Example: a 100 px wide view gives a thumbnail of 88 px, drawn at 88 by 88 from the top
        // left corner.
        mThumbnailWidth = (int) (getWidth() * 0.88);
        mThumbnailDstRect.set(0, 0, mThumbnailWidth, mThumbnailWidth);
        
        final int leftRatioWidth = getWidth() - mThumbnailWidth;
        final int offset = (int) (leftRatioWidth * 1.5);
        // Continuing the example, the leftover width is 12 and the offset is 18. The badge spans
        // (70, 70) to the view's right and bottom edges, overlapping the thumbnail's corner by 18
        // px.
        mTransStateDstRect.set(mThumbnailWidth - offset, mThumbnailWidth - offset, getWidth(), getHeight());
        
        generateOutlineBitmap();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {    
        final int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mCurrentPressState |= PRESSING_FLAG;
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mCurrentPressState &= ~PRESSING_FLAG;
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            // Coordinates are relative to the view. Leaving the bounds by more than the touch slop
            // clears the press, and moving back inside sets it again; each path redraws only when
            // the flag actually flips.
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (x < 0 - touchSlop || x >= getWidth() + touchSlop || 
                y < 0 - touchSlop || y >= getHeight() + touchSlop) {
                if ((mCurrentPressState & PRESSING_FLAG) != 0) {
                    mCurrentPressState &= ~PRESSING_FLAG;
                    invalidate();
                }
            } else if((mCurrentPressState & PRESSING_FLAG) == 0) {
                mCurrentPressState |= PRESSING_FLAG;
                invalidate();
            }
            break;
        default:
            break;
        }
        
        // The press flag is tracked here, but the event still goes to View, which handles clicks
        // and supplies the return value.
        return super.onTouchEvent(event);
    }
    
    public boolean isPressing() {
        return PRESSING_FLAG == (mCurrentPressState & PRESSING_FLAG);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The outline is drawn after the thumbnail so it frames it, and the badge comes last so it
        // sits on top of both.
        drawThumbnail(canvas);
        drawOutline(canvas);
        drawTransState(canvas);
    }
    
    protected void drawOutline(Canvas canvas) {
        // The outline covers real thumbnails at all times and default ones only while pressed. The
        // dark pressed frame also needs the view to be enabled, otherwise the light frame is
        // drawn.
        if (isPressing() || !mIsDefaultThumbnail) {
            Bitmap out = isPressing() && isEnabled() 
                    ? mOutline[OUTLINE_PRESSED] : mOutline[OUTLINE_EMPTY];
    
            canvas.drawBitmap(out, 0, 0, null);
        }
    }
    
    protected void drawThumbnail(Canvas canvas) {
        if(null != mThumbnail) {
            canvas.drawBitmap(mThumbnail, mThumbnailSrcRect, mThumbnailDstRect, null);
        }
    }
    
    protected void drawTransState(Canvas canvas) {
        Drawable transState = getTransState(getResources(), mFileState);
        if(null != transState) {
            // The Drawable is a static shared by every instance, so its bounds are set right
            // before each draw to this view's rectangle.
            transState.setBounds(mTransStateDstRect);
            transState.draw(canvas);
        }
    }
    
    /**
     * Maps each IShareTask.TaskState status to its badge. Any other id draws no badge.
     */
    public static Drawable getTransState(Resources res, int id) {
        Drawable ret = null;
        
        switch (id) {
        case IShareTask.TaskState.STATUS_WAITING:
            ret = getWaitState(res);
            break;
        case IShareTask.TaskState.STATUS_SENDING:
            ret = getSendState(res);
            break;
        case IShareTask.TaskState.STATUS_RECVING:
            ret = getReceiveState(res);
            break;
        case IShareTask.TaskState.STATUS_SUCC:
            ret = getSucceedState(res);
            break;
        case IShareTask.TaskState.STATUS_FAIL:
            ret = getErrorState(res);
            break;
        default:
            break;
        }
        
        return ret;
    }
    
    public static Drawable getSendState(Resources res) {
        // Each badge getter decodes through the Resources of its first caller and returns that
        // same Drawable on every later call.
        if(null == mSendState) {
            mSendState = res.getDrawable(R.drawable.state_send);
        }
        
        return mSendState;
    }
    
    public static Drawable getReceiveState(Resources res) {
        if(null == mReceiveState) {
            mReceiveState = res.getDrawable(R.drawable.state_receive);
        }
        
        return mReceiveState;
    }

    public static Drawable getWaitState(Resources res) {
        if(null == mWaitState) {
            mWaitState = res.getDrawable(R.drawable.state_wait);
        }
        
        return mWaitState;
    }
    
    public static Drawable getErrorState(Resources res) {
        if(null == mErrorState) {
            mErrorState = res.getDrawable(R.drawable.state_error);
        }
        
        return mErrorState;
    }

    public static Drawable getSucceedState(Resources res) {
        if(null == mSucceedState) {
            mSucceedState = res.getDrawable(R.drawable.state_succeed);
        }
        
        return mSucceedState;
    }
    
    /**
     * Maps each IShareTask type to its default picture. Any other type returns null.
     */
    public static Bitmap getDefaultThumbnail(Resources res, int fileType) {
        Bitmap ret = null;
        
        switch (fileType) {
        case IShareTask.TYPE_PIC:
            ret = getDefaultImageThumbnail(res);
            break;
        case IShareTask.TYPE_VIDEO:
            ret = getDefaultVideoThumbnail(res);
            break;
        case IShareTask.TYPE_MUSIC:
            ret = getDefaultMusicThumbnail(res);
            break;
        case IShareTask.TYPE_APK:
            ret = getDefaultAppThumbnail(res);
            break;
        case IShareTask.TYPE_OTHER_FILE:
            ret = getDefaultDocThumbnail(res);
            break;
        default:
            break;
        }
        
        return ret;
    }
    
    public static Bitmap getDefaultImageThumbnail(Resources res) {
        // Each default bitmap getter decodes once on first use. It stays null and is retried on
        // the next call if decoding returns null.
        if(null == mDefaultImageThumbnail) {
            mDefaultImageThumbnail = BitmapFactory.decodeResource(res, 
                                        R.drawable.default_icon_image);
        }
        
        return mDefaultImageThumbnail;
    }
    
    public static Bitmap getDefaultVideoThumbnail(Resources res) {
        if(null == mDefaultVideoThumbnail) {
            mDefaultVideoThumbnail = BitmapFactory.decodeResource(res, 
                                        R.drawable.default_icon_image);
        }
        
        return mDefaultVideoThumbnail;
    }
    
    public static Bitmap getDefaultMusicThumbnail(Resources res) {
        if(null == mDefaultMusicThumbnail) {
            mDefaultMusicThumbnail = BitmapFactory.decodeResource(res, 
                                        R.drawable.default_icon_music);
        }
        
        return mDefaultMusicThumbnail;
    }
    
    public static Bitmap getDefaultDocThumbnail(Resources res) {
        if(null == mDefaultDocThumbnail) {
            mDefaultDocThumbnail = BitmapFactory.decodeResource(res, 
                                        R.drawable.default_icon_doc);
        }
        
        return mDefaultDocThumbnail;
    }
    
    public static Bitmap getDefaultAppThumbnail(Resources res) {
        if(null == mDefaultAppThumbnail) {
            mDefaultAppThumbnail = BitmapFactory.decodeResource(res, 
                                        R.drawable.default_icon_app);
        }
        
        return mDefaultAppThumbnail;
    }
}
