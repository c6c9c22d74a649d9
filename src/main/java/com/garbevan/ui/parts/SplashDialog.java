/*
 * Shows an interstitial image dialog whose image is downloaded on a background thread started by
 * the constructor. show polls: while the download runs it shows a progress dialog and reposts
 * itself every 200 ms. Once the image arrives it sizes the image button against the display and
 * shows the dialog; if the download fails it ends as a dismiss tap would. The dismiss button
 * closes the dialog and notifies the listener. The image does the same and, when the splash has a
 * link, sends a VISITED ping and opens the link through MarketUtil.
 */
package com.garbevan.ui.parts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.Splash;
import com.garbevan.api.manager.SplashManager;
import com.garbevan.api.manager.SplashManagerListener;
import com.garbevan.api.util.AndroidTerminalUtil;
import com.garbevan.api.util.MarketUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.io.IOException;

/**
 * Display Interstitial.
 */
public class SplashDialog extends Dialog {
	private Splash mSplash;
	private ImageButton mImageButton;
	private ImageButton mDissmissButton;
	private FrameLayout mBaseFrameLayout;
	/**
	 * No-op default, so the callbacks need no null checks when the caller passes a null listener.
	 */
	private SplashManagerListener mListener = new SplashManagerListener() {
		@Override
		public void onTouchSplash() {
		}
		
		@Override
		public void onShowDialog() {
		}

		@Override
		public void onTouchDismissSplash() {
		}
	};
	/**
	 * Written by the download thread and read by show on the calling thread, hence volatile.
	 * mImageFailed is set after mImage, so a failed flag always means there is no image.
	 */
	private volatile Bitmap mImage;
	private volatile boolean mImageFailed;
	private ProgressDialog mDialog;
	/**
	 * Reposted by show until the download settles, so each retry runs the same three checks again.
	 */
	private Runnable mShowRunnable;

	/**
	 * Bitmap sizes are doubled before fitting; the two paddings are pixels reserved on each side
	 * of the frame and of the image button.
	 */
	private static final int IMAGE_MAX_MAGNIFICATION = 2;
	private static final int PADDING_DISSMISSBUTTON_SIZE = 25;
	private static final int PADDING_BACKIMAGE_SIZE = 10;

	public SplashDialog(final Context context, final Splash splash,
			SplashManagerListener listener) {
		super(context, R.style.Theme_SplashAlertDialog);
		PNLog.d(LogFilter.SPLASH, "Start. " + System.currentTimeMillis());
		setContentView(R.layout.pn_alert_splash);

		if (listener != null) {
			mListener = listener;
		}

		mImageButton = (ImageButton) findViewById(R.id.splash_imageButton);
		mDissmissButton = (ImageButton) findViewById(R.id.splash_dissmissButton);
		mBaseFrameLayout = (FrameLayout) findViewById(R.id.splash_baseFrameLayout);
		mSplash = splash;

		mShowRunnable = new Runnable() {
			@Override
			public void run() {
				show();
			}
		};

		mDialog = new ProgressDialog(context);
		mDialog.setTitle("");
		mDialog.setMessage("Loading. Please wait...");
		mDialog.setIndeterminate(true);

		// Downloads the image; an IOException or a null result leaves mImage null and marks the
		// download as failed.
		new Thread(new Runnable() {
			public void run() {
				try {
					mImage = MiscUtil.createBitmap(Uri.parse(mSplash
							.getImageUrl()));
				} catch (IOException e) {
					e.printStackTrace();
				}
				mImageFailed = (mImage == null);
			}
		}).start();
		PNLog.d(LogFilter.SPLASH, "End");
	}

	@Override
	public void show() {
		if (mImage != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			PNLog.d(LogFilter.SPLASH, "Start. " + System.currentTimeMillis());
			setImageButton(mImage);
			setDissmissButton();
			FrameLayout.LayoutParams img_params = calculateImageButtonLayout(mImage);
			mImageButton.setLayoutParams(img_params);
			setFrameLayoutPadding();
			setImageButtonPadding();
			mListener.onShowDialog();
			super.show();
		} else if (mImageFailed) {
			// Without its image the splash closes as its dismiss button would close it.
			mDialog.dismiss();
			mListener.onTouchDismissSplash();
		} else {
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
			// A Handler created here uses this thread's looper, so show must be called on a looper
			// thread; polling continues until the download sets mImage or mImageFailed.
			Handler handler = new Handler();
			handler.postDelayed(mShowRunnable, 200);
		}
	}

	private void setImageButton(Bitmap img) {
		mImageButton.setImageBitmap(img);
		mImageButton.setOnClickListener(new ClickEvent());
	}

	private void setDissmissButton() {
		final Dialog dialog = this;
		mDissmissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mListener.onTouchDismissSplash();
			}
		});
	}

	private void setFrameLayoutPadding() {
		mBaseFrameLayout.setPadding(PADDING_DISSMISSBUTTON_SIZE, PADDING_DISSMISSBUTTON_SIZE, PADDING_DISSMISSBUTTON_SIZE, PADDING_DISSMISSBUTTON_SIZE);
	}

	private void setImageButtonPadding() {
		mImageButton.setPadding(PADDING_BACKIMAGE_SIZE, PADDING_BACKIMAGE_SIZE, PADDING_BACKIMAGE_SIZE, PADDING_BACKIMAGE_SIZE);
	}

	/**
	 * Fits the doubled bitmap, less 70 pixels of padding per axis, into the display less the same
	 * 70 pixels, keeping the aspect ratio when scaling down. Example: a 300x200 bitmap gives
	 * 530x330; on a 480x800 display the room is 410x730, so only the width is too large, giving
	 * w=410 and h=330*410/530, truncated to 255.
	 */
	private FrameLayout.LayoutParams calculateImageButtonLayout(Bitmap bitmap) {
		int w = 0;
		int h = 0;
		int bm_width = bitmap.getWidth() * IMAGE_MAX_MAGNIFICATION - PADDING_DISSMISSBUTTON_SIZE*2 - PADDING_BACKIMAGE_SIZE * 2;
		int bm_height = bitmap.getHeight() * IMAGE_MAX_MAGNIFICATION - PADDING_DISSMISSBUTTON_SIZE*2 - PADDING_BACKIMAGE_SIZE * 2;
		int dp_width = AndroidTerminalUtil.getDisplayWidth() - PADDING_DISSMISSBUTTON_SIZE*2 - PADDING_BACKIMAGE_SIZE * 2;
		int dp_height = AndroidTerminalUtil.getDisplayHeight() - PADDING_DISSMISSBUTTON_SIZE*2 - PADDING_BACKIMAGE_SIZE * 2;
		PNLog.d(LogFilter.SPLASH, "Size(w:h) Bitmap " + bm_width + ":"
				+ bm_height + " Display " + dp_width + ":" + dp_height);

		if ((bm_width < dp_width) && (bm_height < dp_height)) {
			PNLog.d(LogFilter.SPLASH, "Display both size is larger than.");
			w = bm_width;
			h = bm_height;
		} else if ((dp_width < bm_width) && (dp_height < bm_height)) {
			float width_mag = (float) dp_width / bm_width;
			float height_mag = (float) dp_height / bm_height;
			PNLog.d(LogFilter.SPLASH, "Bitmap both size is larger than.  mag(w:h) " + width_mag + ":" + height_mag);
			// When both sides are too large the smaller ratio wins, so both sides fit.
			if (width_mag < height_mag) {
				w = dp_width;
				float magnification = (float) dp_width / bm_width;
				h = (int) (bm_height * magnification);
			} else {
				h = dp_height;
				float magnification = (float) dp_height / bm_height;
				w = (int) (bm_width * magnification);
			}
		} else if (dp_width < bm_width) {
			PNLog.d(LogFilter.SPLASH, "Bitmap width is larger than.");
			w = dp_width;
			float magnification = (float) dp_width / bm_width;
			h = (int) (bm_height * magnification);
		} else if (dp_height < bm_height) {
			PNLog.d(LogFilter.SPLASH, "Bitmap height is larger than.");
			h = dp_height;
			float magnification = (float) dp_height / bm_height;
			w = (int) (bm_width * magnification);
		}

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mImageButton.getLayoutParams();
		params.height = h;
		params.width = w;
		PNLog.d(LogFilter.SPLASH, "Layout(w:h) " + params.width + ":" + params.height);
		return params;
	}


	/**
	 * Closes the dialog and notifies the listener; with a link URL, the ping and the link launch
	 * are posted to the main looper of the controller's current activity.
	 */
	private class ClickEvent implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			dismiss();
			mListener.onTouchSplash();
			if (mSplash.getLinkUrl() != null) {
				Handler handler = new Handler(GarbevanController.getInstance().getCurrentActivity().getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The ping result is only logged, and the link opens whether or not the
						// ping succeeds.
						SplashManager.sendPing(mSplash.getSplashId(), SplashManager.SplashPingType.VISITED, new SplashManager.SendPingListener() {
							@Override
							public void onSuccess() {
								PNLog.d(LogFilter.SPLASH, "Sent ping successfully.");
							}

							@Override
							public void onFailure(Throwable error) {
								PNLog.w( "Failed to send ping: " + error);
							}
						});
						Context context = GarbevanController.getInstance().getAppContext();
						String url = mSplash.getLinkUrl();
						MarketUtil.startMarketActivity(context, url);
					}
				});
			}
		}
	}
}
