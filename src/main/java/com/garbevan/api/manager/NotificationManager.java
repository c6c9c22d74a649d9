package com.garbevan.api.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.LinkedList;

/**
 * Singleton that shows queued notifications one at a time as a window attached to the current
 * activity, in the order show() was called.
 */
public class NotificationManager {
	// A flag defining whether is animation running, used to ignore incoming messages
    private boolean isAnimationRunning;
    
    // Normally, True. False indicates currently showing a notification.
    private boolean mIsFinished = true;
    
    /**
     * -1 means not measured yet; the first resize measures it from the bundled icon and every
     * later resize reuses it.
     */
    private static int defaultIconSize = -1;
    
    /** A instance of NotificationManager. */
    private static NotificationManager instance = new NotificationManager();

    /** Returns a instance of NotificationManager. */ 
    public synchronized static NotificationManager getInstance() {
        return instance;
    }
    
    /**
     * Holds what show() was given; the message is formatted with args only when it is displayed.
     */
    private class Message {
        final Drawable image;
        final String title;
        final String message;
        final String extLabel;
        final View.OnClickListener listener;
        final Object[] args;
        
        Message(Drawable image, String title, String extLabel, String message, View.OnClickListener listener, Object... args) {
            this.image = image;
            this.title = title;
            this.message = message;
            this.extLabel = extLabel;
            this.listener = listener;
            this.args = args;
        }
        
        @Override
        public String toString() {
        	// Returns "" unless all four fields are non-null, so messages from the overloads that
        	// pass a null extLabel log as an empty string.
        	if (args != null && message != null && extLabel != null && title != null) {
        		return String.format("Message(title=%s, extLabel=%s, message=%s, args=[%s])", title, extLabel, message, StringUtil.join(args));
        	} else {
        		return "";
        	}
        }
    }
    /**
     * FIFO: show() appends at the tail and flush() polls from the head.
     */
    private LinkedList<Message> queue = new LinkedList<Message>();
    
    // This class is AnimationSet extended that enable user to pause the animation.
    private static class ResumableAnimationSet extends AnimationSet {
        /**
         * start is the first frame time after a reset, passage is the time elapsed since start
         * (offset included), and offset carries the time already played across a pause.
         */
        private long passage = 0;
        private long offset = 0;
        private long start = 0;
        
        private boolean hasReset = true;
        
        public ResumableAnimationSet(boolean shareInterpolator) {
            super(shareInterpolator);
        }
        
        // Super works well if one animation runs simply and sequentially.
        // Try to change time to resume the animation.
        @Override
        public boolean getTransformation(long currentTime, Transformation t) {
            // The first frame after a reset anchors start. Later frames are shifted forward by
            // offset. Example: paused at 1200 ms gives offset 1200, so a frame 16 ms after
            // resuming is treated as 1216 ms, still inside the hold.
            if (hasReset) {
                start = currentTime;
                hasReset = false;
            } else {
                currentTime += offset;
                passage = currentTime - start;
            }
            
            return super.getTransformation(currentTime, t);
        }
        
        @Override
        public void reset() {
            // offset is cleared only if a frame has run since the last reset; passage is never
            // cleared here, because pause() needs it after reset().
            if (!hasReset) {
                hasReset = true;
                offset = 0;
            }
            super.reset();
        }
        
        /**
         * Rewinds so the next frame re-anchors start, then keeps the elapsed time so playback
         * continues instead of restarting.
         */
        public void pause() {
            reset();
            offset = passage;
        }
    }
    
    private ResumableAnimationSet mAnimation;
    /* -- view and window management -- */
    private WindowManager mWindowManager;
    public View mNotificationView;
    public View mNotificationPanel;
    
    private Handler mHandler;
    private boolean hasFinishedSetup;
    
    private WindowManager.LayoutParams mLayoutParams;
    private TextView mTitleText;
    private TextView mDetailText;
    private TextView mScoreText;
    private ImageView mIconImage;
    
    private NotificationManager() {
    	
    }
    
    // Build the slide-in / slide-out animation.
    ResumableAnimationSet createAnimation() {
        // Timeline: 0-500 ms slides down from one view height above, it is fully shown until 3000
        // ms, and 3000-3500 ms slides back up.
        ResumableAnimationSet viewShowAnimation = new ResumableAnimationSet(false);
        
        // Move downward.
        TranslateAnimation appear = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        appear.setDuration(500);
        
        // Move upward.
        TranslateAnimation disappear = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        disappear.setDuration(500);
        disappear.setStartOffset(3000);

        viewShowAnimation.addAnimation(appear);
        viewShowAnimation.addAnimation(disappear);
        
        viewShowAnimation.setAnimationListener(new Animation.AnimationListener() {
        	
        	// Set AnimationRunning true
            @Override
			public void onAnimationStart(Animation animation) {
                // While this is true flush() starts nothing; only removeView() clears it.
                isAnimationRunning = true;
            }
            
            // Animation end;
            @Override
			public void onAnimationEnd(Animation animation) {
            	// The current view is detached before the next flush is scheduled, and the 500 ms
            	// delay leaves a gap between notifications.
            	mIsFinished = true;
                removeView();
            	// Let method run after 0.5sec
                mNotificationPanel.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Shows the next pending message, now that the current view is removed.
		                flush();
					}
                }, 500);
            }
            
            @Override
			public void onAnimationRepeat(Animation animation) {
            	
            }
        });
        return viewShowAnimation;
    }
    
    /**
     * Needs to call this method in onResume().<br>
     * The implementation allows a library to show notifications on game screens.
     * @param context A reference to Activity.
     */
    public void onResume(Context context) {
    	// Views, handler and animation are built only on the first call, from the application
    	// context, so they outlive any one activity.
    	if (mNotificationView == null) {
    		Context appContext = context.getApplicationContext();
            // Uses the main looper, so the delayed flush from show() runs on the UI thread
            // whatever thread calls show().
            mHandler = new Handler(appContext.getMainLooper());
    		
    		// Load view
    		mNotificationView = View.inflate(appContext, R.layout.pn_notification, null);
    		mNotificationView.setDrawingCacheEnabled(true);
    		mNotificationPanel = mNotificationView.findViewById(R.id.NotificationLayout);
    		mNotificationPanel.setVisibility(View.VISIBLE);

    		// New animation.
    		mAnimation = createAnimation();
    		
    		// This layoutparams makes the view flat like status bar.
    		mLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
    		// Place top
            mLayoutParams.gravity = Gravity.TOP;
            
    		mTitleText = (TextView)mNotificationView.findViewById(R.id.TitleTextView);
    		mDetailText = (TextView)mNotificationView.findViewById(R.id.DetailTextView);
    		mScoreText = (TextView)mNotificationView.findViewById(R.id.ScoreTextView);
    		mIconImage = (ImageView)mNotificationView.findViewById(R.id.IconImageView);
    	}
    	
    	// Also shows messages queued while paused or before the first resume.
    	hasFinishedSetup = true;
        flush(); // Do the pending task.
    }
    
    /**
     * Needs to call this method in onPause()
     */
    public void onPause() {
      hasFinishedSetup = false;
      // If animation running, just pause it.
      mIsFinished = !isAnimationRunning;
      removeView();
    }
    
    /**
     * Does nothing unless set up, the view exists and is not attached, no animation is running
     * and an activity is current. Either starts the next queued message or resumes an interrupted
     * one, then attaches the view to that activity's window.
     */
    synchronized void flush() {
        Activity mainActivity = GarbevanController.getInstance().getCurrentActivity();
    	if (hasFinishedSetup && mNotificationView != null && mWindowManager == null && !isAnimationRunning && mainActivity != null) {
    	    if (mIsFinished) {
	    		if (queue.isEmpty()) {
	    			return;
	    		}
	    		
	    		// Get pending message.
	    		Message msg = queue.poll();
                // String.format throws if the message's format specifiers do not match args; a
                // null message shows an empty detail.
                PNLog.i(LogFilter.NOTIFICATION, msg.message == null ? "message is null" : String.format(msg.message, msg.args));
	    		
	    		// Verify.
	    		if (mTitleText == null || mDetailText == null || mScoreText == null || mIconImage == null) {
	    			// The message is already polled, so it is dropped here.
	    			PNLog.e("Invalid message data");
	    			return;
	    		}
	    		
	    		// Fill in the view.
        		mNotificationView.bringToFront();
	    		mTitleText.setText(msg.title);
	    		mScoreText.setText(msg.extLabel);
	    		mDetailText.setText(msg.message == null ? "" : String.format(msg.message, msg.args));
	    		
	    		if (msg.image instanceof BitmapDrawable) {
	    		    Bitmap bmp = resizeToDefaultSize(((BitmapDrawable)msg.image).getBitmap());
	    		    mIconImage.setImageBitmap(bmp);
	    		} else if (msg.image != null) {
	    		    // Other drawables, such as shapes and vectors, are shown at their own size.
	    		    mIconImage.setImageDrawable(msg.image);
	    		} else {
	    		    // Otherwise the previous message's icon would stay visible.
	    		    mIconImage.setImageBitmap(null); // clear the reference to extra bitmap object
	    		}
	    		
	    		if (msg.listener != null) {
	    		    mNotificationPanel.setOnClickListener(msg.listener);
	    		} else {
	    		    // Cleared so a previous message's listener cannot fire for this one.
	    		    mNotificationPanel.setOnClickListener(null);
	    		}
	    		// A new message starts from zero, while pause() keeps the elapsed time of an
	    		// interrupted one.
	    		mAnimation.reset();
    	    } else {
    	        mAnimation.pause();
    	    }
    		mNotificationPanel.startAnimation(mAnimation);
    		
    		// Attach the view to the current activity's window.
    		mLayoutParams.token = null;
        	// Kept so removeView() detaches from the same window manager the view was added to.
        	mWindowManager = mainActivity.getWindowManager();
        	mWindowManager.addView(mNotificationView, mLayoutParams);
        }
    }
    
    private void removeView() {
    	// Does nothing when not attached, so onPause followed by onAnimationEnd does not remove
    	// twice.
    	if (mWindowManager != null) {
    		mWindowManager.removeView(mNotificationView);
    		mWindowManager = null;
    		isAnimationRunning = false;
    	}
    }

    /**
     * Show a notification on game screen.
     * @param image An icon image. If you want to show a icon image, provides drawable object.
     * @param title A title of notification.
     * @param extLabel A text near the title.
     * @param message A text to be shown. The message format is compatible with String#format.
     * @param listener A listener on click event.
     * @param args A arguments to message.
     */
    public synchronized void show(
        Drawable image,
        String title,
        String extLabel,
        String message,
        View.OnClickListener listener,
        Object... args)
    {
        // Messages queue even before onResume. mHandler is null until the first onResume, so
        // nothing is scheduled and onResume's flush picks the message up.
        queue.add(new Message(image, title, extLabel, message, listener, args));
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            }, 100);
        }
    }

    /**
     * Show a notification on game screen.
     * @param image An icon image. If you want to show a icon image, provides drawable object.
     * @param title A title of notification.
     * @param message A text to be shown. The message format is compatible with String#format.
     * @param listener A listener on click event.
     * @param args A arguments to message.
     */
    public void show(
            Drawable image,
            String title,
            String message,
            View.OnClickListener listener,
            Object... args)
    {
        // With no extLabel the score label is cleared when shown.
        show(image, title, null, message, listener, args);
    }
    
    /**
     * Show a notification on game screen.
     * @param res A resource.
     * @param imageId An ID of image resource.
     * @param titleId An ID of title string resource.
     * @param messageId An ID of message string resource.
     * @param args A arguments to message.
     */
    public void show(
        Resources res,
        int imageId,
        int titleId,
        int messageId,
        Object... args)
    {
        // No click listener in this form.
        show(
            res.getDrawable(imageId),
            res.getString(titleId),
            res.getString(messageId),
            null,
            args);
    }

    /**
     * Show a notification on game screen.
     * @param res A resource.
     * @param image A image resource for icon.
     * @param titleId An ID of title string resource.
     * @param messageId An ID of message string resource.
     * @param args A arguments to message.
     */
    public void show(
        Resources res,
        Drawable image,
        int titleId,
        int messageId,
        Object... args)
    {
        show(
            image,
            res.getString(titleId),
            res.getString(messageId),
            null,
            args);
    }
    
    /**
     * Show a notification on game screen.
     * @param res A resource.
     * @param imageId An ID of image resource.
     * @param title A title of notification.
     * @param message A text to be shown. The message format is compatible with String#format.
     * @param listener A listener on click event.
     * @param args A arguments to message.
     */
    public void show(
        Resources res,
        int imageId,
        String title,
        String message,
        View.OnClickListener listener,
        Object... args)
    {
        show(
            res.getDrawable(imageId),
            title,
            message,
            listener,
            args);
    }

    /**
     * Resize the image to default notification image size.
     * @param bmp image.
     * @return new bitmap
     */
    private static Bitmap resizeToDefaultSize(Bitmap bmp) {
        if (defaultIconSize == -1) {
            defaultIconSize = getIconSizeFromDisplayResolution();
        }
        
        float scale;
        // Scales the longer side to the default size, keeping the aspect ratio, and upscales small
        // images too. Example: 200x100 with size 48 gives scale 0.24 and 48x24.
        if (bmp.getHeight() >= bmp.getWidth()) {
            scale = (float)defaultIconSize / bmp.getHeight();
        } else {
            scale = (float)defaultIconSize / bmp.getWidth();
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
    
    /**
     * Scan the height of resource bitmap whose name is "@drawable/pn_notification_garbevan_icon".
     * @return default bitmap image height
     */
    private static int getIconSizeFromDisplayResolution() {
        // Decodes the bundled icon just to read its height; the caller caches the result.
        return BitmapFactory.decodeResource(GarbevanController.getInstance().getAppContext().getResources(), R.drawable.pn_notification_garbevan_icon).getHeight();
    }
}
