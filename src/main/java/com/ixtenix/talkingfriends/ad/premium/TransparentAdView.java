/*
 * A MoPub ad view that is shown either as a transparent overlay in the activity's content view or
 * inside a full-screen dialog, depending on isTransparent. In overlay mode, touch interception is
 * decided per pixel: the view is rendered at most every 500 ms into an offscreen bitmap, and the
 * alpha under the touch point decides the result. Closing works by searching a view tree for the
 * MRAID web view and running mraid.close() in it. The dialog is dismissed only when its layout has
 * a child removed, which also clears dlg. Window attach and detach calls are counted, and isActive
 * reports true only while exactly one attachment is outstanding.
 */
package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubView;
import com.mopub.mraid.MraidBridge;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Date;

public class TransparentAdView extends MoPubView {

	/**
	 * Dialog that hosts the ad in dialog mode; PremiumFrameLayout.removeView sets it back to null
	 * after dismissing.
	 */
	private PremiumDialog dlg;

	/**
	 * Chooses between overlay mode and dialog mode in showAd and moveToDlg, and switches touch
	 * interception to the per-pixel check.
	 */
	protected boolean isTransparent;
	protected String position;

	private Canvas canvas;
	private Bitmap image;
	/**
	 * Time in ms of the last successful render; createViewBitmap skips redrawing until more than
	 * 500 ms have passed.
	 */
	private long bitmapLastCreated = 0;

	private int positionInWaterfall;
	private boolean is13Plus;
	private int theme;
	/**
	 * Number of attach calls minus detach calls, guarded by this object's monitor.
	 */
	private int attached;
	
	public TransparentAdView(Context context) {
		super(context);
	}
	
	boolean isTransparent() {
		return isTransparent;
	}
	
	/**
	 * In transparent mode the superclass is bypassed: the event is intercepted, so children do not
	 * get it, exactly when the touched pixel is fully transparent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !isTransparent ? super.onInterceptTouchEvent(ev)
				: isEventTargetTransparent(ev);
	}

	/**
	 * Returns false when there is no bitmap, no event, or the point lies outside the bitmap; for a
	 * 320x50 view, a touch at x=320 fails the x < width test. Any exception is logged and treated
	 * as not transparent.
	 */
	private synchronized boolean isEventTargetTransparent(MotionEvent ev) {
		try {
			createViewBitmap();
			if (image == null || ev == null
					|| ev.getX() < 0.0 || ev.getX() >= image.getWidth()
					|| ev.getY() < 0.0 || ev.getY() >= image.getHeight()) {
				return false;
			} else {
				// The casts truncate toward zero, so a touch at x=12.7 samples column 12.
				int pixel = image.getPixel((int) ev.getX(), (int) ev.getY());
				return Color.alpha(pixel) <= 0;
			}
		} catch (Exception e) {
			Logger.error("MoPubTransparentViewExtension",
					"Error while checking event target transparency ", e);
			return false;
		}
	}
	
	/**
	 * Redraws only when more than 500 ms have passed and the view has a non-zero size; otherwise
	 * the old image is kept, so a touch 300 ms after a render is tested against that earlier
	 * frame.
	 */
	private synchronized void createViewBitmap() {
		long now = new Date().getTime();
		if (now - bitmapLastCreated > 500 && getWidth() > 0
				&& getHeight() > 0) {
			if (image == null || image.getWidth() != getWidth()
					|| image.getHeight() != getHeight()) {
				if (image != null) {
					// Frees the old pixel memory before a bitmap of the new size replaces it.
					image.recycle();
				}

				try {
					image = Bitmap.createBitmap(getWidth(), getHeight(),
							Bitmap.Config.ARGB_8888);
					canvas = new Canvas(image);
				} catch (OutOfMemoryError e) {
					// On out-of-memory the image stays null and the timestamp is not updated, so
					// the next touch tries again.
					image = null;
				}
			}

			if (image != null) {
				draw(canvas);
				bitmapLastCreated = now;
			}
		}
	}

	/**
	 * Frees the bitmap; the canvas is dropped with it because it draws into that bitmap. The next
	 * createViewBitmap allocates both again.
	 */
	synchronized void cleanUp() {
		if (image != null) {
			image.recycle();
			image = null;
			canvas = null;
		}
	}

	/**
	 * Makes any MRAID web view in the child transparent at once, but posts the actual add to the
	 * main thread. The caller's params are ignored and replaced by MATCH_PARENT in both
	 * dimensions, and the child is not yet attached when this returns.
	 */
	@Override
	public void addView(final View v, ViewGroup.LayoutParams params) {
		final MraidBridge.MraidWebView wv = findWebView(v);

		if (wv != null) {
			wv.setBackgroundColor(Color.TRANSPARENT);
			Logger.debug("==1190==", "Making wv transparent");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				TransparentAdView.super.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow() {
		Logger.debug("==1190==", "onAttachedToWindow");
		super.onAttachedToWindow();
		
		synchronized (this) {
			attached++;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		Logger.debug("==1190==", "onDetachedFromWindow");
		super.onDetachedFromWindow();

		synchronized (this) {
			attached--;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		Logger.debug("==1190==", "onWindowFocusChanged = %s", hasWindowFocus);
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Returns true for a count of exactly 1, so both 0 and 2 give false.
	 */
	boolean isActive() {
		synchronized (this) {
			return attached == 1;
		}
	}

	/**
	 * Searches the activity's content view; the context must be an Activity or the cast throws.
	 */
	void close() {
		View v = ((Activity) getContext())
				.findViewById(android.R.id.content);

		close(v);
	}
	
	/**
	 * Asks the ad to close itself through MRAID JavaScript. Nothing happens when v is null or
	 * holds no MRAID web view.
	 */
	void close(View v) {
		Logger.debug("==1190==", "close, v  = %s", v);
		MraidBridge.MraidWebView wv = v == null ? null : findWebView(v);
		Logger.debug("==1190==", "close, wv = %s", wv);
		if (wv != null) {
			wv.loadUrl("javascript:mraid.close()");
		}
	}

	/**
	 * Depth-first search that visits children from last to first, so the most recently added match
	 * is returned.
	 */
	private static MraidBridge.MraidWebView findWebView(View root) {
		if (root instanceof MraidBridge.MraidWebView) {
			return (MraidBridge.MraidWebView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			for (int i = vg.getChildCount() -1; i >= 0; i--) {
				View v = vg.getChildAt(i);
				MraidBridge.MraidWebView wv = findWebView(v);
				if (wv != null) {
					return wv;
				}
			}
		}

		return null;
	}
	
	/**
	 * Only transparent mode creates and shows a new dialog here. Otherwise the existing dlg is
	 * reused and must be non-null, as it is after a dialog-mode showAd.
	 */
	void moveToDlg(ViewGroup vg, View v) {
		vg.removeView(v);
		if (isTransparent) {
			dlg = new PremiumDialog(getContext());
		}
		dlg.addView(v);
		if (isTransparent) {
			dlg.show();
		}
	}

	/**
	 * Full-screen dialog that holds the ad in a frame layout. A theme value of 0 selects the
	 * translucent, no-title, full-screen default.
	 */
	private class PremiumDialog extends Dialog {
		private PremiumFrameLayout fl;
		private Activity main;

		PremiumDialog(Context context) {
			super(context, TransparentAdView.this.theme == 0
				? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
				: TransparentAdView.this.theme);

			// The context must be an Activity; show() copies that activity's system UI visibility.
			this.main = (Activity) context;
			
			fl = new PremiumFrameLayout(getContext());
			setContentView(fl, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			// Not cancelable. The key listener consumes only the first press of the search key, so
			// other keys, including back, pass through.
			setCancelable(false);
			setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0);
				}
			});
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}

		void addView(View view) {
			fl.addView(view);
		}

		void removeView(View view) {
			fl.removeView(view);
		}
		
		private class PremiumFrameLayout extends FrameLayout {
			PremiumFrameLayout(Context context) {
				super(context);
			}

			@Override
			public void addView(View child) {
				super.addView(child);
				Logger.debug("==1190==", "addView = %s", child);
			}

			/**
			 * Any removal dismisses the dialog and clears the outer dlg, so the dialog lasts only
			 * until its child is removed.
			 */
			@Override
			public void removeView(View view) {
				super.removeView(view);
				Logger.debug("==1190==", "removeView = %s", view);
				dismiss();
				dlg = null;
			}
		}

		/**
		 * Copies the activity's system UI visibility so the dialog matches its screen state. The
		 * not-focusable flag is set only around super.show() and then cleared, so the dialog can
		 * take focus and key events afterwards.
		 */
		@Override
		public void show() {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

			getWindow().getDecorView().setSystemUiVisibility(main.getWindow()
					.getDecorView().getSystemUiVisibility());

			super.show();

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}

		@Override
		public void onBackPressed() {
			close();
		}

		void close() {
			TransparentAdView.this.close(fl);
		}
	}
	
	/**
	 * In overlay mode the add goes through the addView override above, so the view is attached
	 * asynchronously at full size.
	 */
	void showAd(String position) {
		this.position = position;
		if (isTransparent) {
			((ViewGroup)((Activity) getContext()).findViewById(android.R.id.content)).addView(this);
		} else {
			dlg = new PremiumDialog(getContext());
			dlg.addView(this);
			dlg.show();
		}
	}

	/**
	 * Without a dialog the content view is searched; with one, only the dialog's layout is
	 * searched.
	 */
	void hideAd() {
		if (dlg == null) {
			close();
		} else {
			dlg.close();
		}
	}

	/**
	 * If the parent is the dialog's layout, its removeView override also dismisses the dialog. The
	 * bitmap is freed afterwards.
	 */
	void removeAd() {
        ViewParent parent = getParent();
        if (parent != null) {
        	((ViewGroup) parent).removeView(this);
        }
		cleanUp();
	}

	void setTheme(int theme) {
		this.theme = theme;
	}

	void markPositionInWaterfall(int index) {
		positionInWaterfall = index;
	}

	int positionInWaterfall() {
		return positionInWaterfall;
	}

	void mark13Plus(boolean is13Plus) {
		this.is13Plus = is13Plus;
	}

	boolean is13Plus() {
		return is13Plus;
	}

	/**
	 * Gives "mopub", or "mopub-13plus" when the 13+ mark is set.
	 */
	String getName() {
		return "mopub" + (is13Plus ? "-13plus" : "");
	}

	void clicked() {
	}
}
