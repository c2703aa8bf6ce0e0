/*
 * A MoPub banner view shows floater ads either as an overlay added to the activity's content view
 * or inside a FloaterDialog. When a custom event loads, its HTML body is scanned for o7_ad_pos
 * tokens, and the listener decides from them whether the ad is a floater, which sets
 * mIsTransparent. In that mode, touches on fully transparent pixels of a periodically redrawn
 * snapshot are intercepted by this view. Attach and detach drive the listener's pause, resume,
 * shown and hidden calls, and closing goes through mraid.close() in the web view.
 */
package com.ixtenix.ads.premiums;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mopub.common.CloseableLayout;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mraid.MraidBridge;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.premiums.listeners.DialogCallback;
import com.ixtenix.ads.premiums.listeners.TransparentAdViewListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransparentAdView extends MoPubView implements DialogCallback, MoPubView.BannerAdListener {
    private static final String TAG = Logger.createTag(TransparentAdView.class);
    /**
     * Matches o7_ad_pos followed by letters, digits or underscores; for example "o7_ad_pos_main"
     * inside the HTML is captured whole.
     */
    private static final Pattern POSITION_PATTERN = Pattern.compile("(o7_ad_pos[a-zA-Z0-9_]+)");

	private boolean mIsTransparent;
	private Bitmap mImage;
	private Canvas mCanvas;
	private long mBitmapLastCreated = 0;

    /**
     * Counts attachments minus detachments; isActive() is true only when the count is exactly 1.
     */
    private int mAttached;

	private boolean is13Plus;

	private FloaterDialog mFloaterDialog;
    private Set<String> mPositions = new HashSet<>();

	private TransparentAdViewListener mTransparentAdViewListener;
    private int theme;
    private String position;

	public TransparentAdView(Context context, TransparentAdViewListener transparentAdViewListener) {
		super(context);

		mTransparentAdViewListener = transparentAdViewListener;

		// Autorefresh is off, so a new ad loads only through explicit loadAd calls.
		setAutorefreshEnabled(false);

        setBannerAdListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mIsTransparent) {
			return super.onInterceptTouchEvent(ev);
		}

		// True makes this view take the gesture away from the ad's children; false lets the touch
		// reach the web view underneath.
		return isEventTargetTransparent(ev);
	}

	private synchronized boolean isEventTargetTransparent(MotionEvent ev) {
        try {
        	createViewBitmap();

            // If there is no bitmap (zero size or out of memory) or the point lies outside it, the
            // touch counts as not transparent and is not intercepted.
            if (mImage != null && ev != null && ev.getX() >= 0 && ev.getX() < mImage.getWidth() && ev.getY() >= 0
                    && ev.getY() < mImage.getHeight()) {
                int color = mImage.getPixel((int) ev.getX(), (int) ev.getY());

                int alpha = Color.alpha(color);

                // Only fully transparent pixels match; even alpha 1 counts as opaque.
                return alpha <= 0;
            }

            return false;
			
        } catch (Exception e) {
            Logger.error("MoPubTransparentViewExtension", "Error while checking event target transparency ", e);

            return false;
        }
	}

	private synchronized void createViewBitmap() {
		long now = new Date().getTime();
		
		// The snapshot is redrawn at most every 500 ms; two touches 200 ms apart test the same
		// image, so moving content can be up to half a second stale.
		if (now - mBitmapLastCreated > 500) {
			if (getWidth() > 0 && getHeight() > 0) {
				// A new bitmap is allocated only on first use or when the view size changes, and
				// the old one is recycled first.
				if (mImage == null || mImage.getWidth() != getWidth() || mImage.getHeight() != getHeight()) {
					// cleanup
					if (mImage != null)
						mImage.recycle();
					
					try {
						mImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
						mCanvas = new Canvas(mImage);
					} catch (OutOfMemoryError e) {
						// After an allocation failure mImage stays null and the timestamp is not
						// advanced, so the next touch retries the allocation.
						mImage = null;
					}	
				}
				
				if (mImage != null) {
					draw(mCanvas);	
					mBitmapLastCreated = now;				
				}
			}
		}
	}
	
	/**
	 * Frees the bitmap; the next touch check in transparent mode allocates a fresh one.
	 */
	synchronized void cleanUp() {
		if (mImage != null) {
			mImage.recycle();
			mImage = null;
			mCanvas = null;
		}
	}

	@Override
	public void addView(View v, ViewGroup.LayoutParams layoutParams) {
		MraidBridge.MraidWebView wv = findWebView(v);

		if (wv != null) {
			// A transparent web view background lets the app show through the ad's transparent
			// regions, which is what the pixel test relies on.
			wv.setBackgroundColor(Color.TRANSPARENT);

            Logger.debug(TAG, "Making wv transparent");
		}

        // The child is added later on the main looper with match-parent frame params, ignoring the
        // layoutParams passed in.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TransparentAdView.super.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
	}

    @Override
    protected void onAttachedToWindow() {
        Logger.debug(TAG, "onAttachedToWindow");

        super.onAttachedToWindow();

        synchronized (this) {
            mAttached++;
        }

        // Only dialog-hosted, non-transparent ads pause the app while shown.
        if (!mIsTransparent) {
            mTransparentAdViewListener.softPause();
        }

        mTransparentAdViewListener.floaterAdShown(position, mIsTransparent);
    }

    @Override protected void onDetachedFromWindow() {
        Logger.debug(TAG, "onDetachedFromWindow");

        super.onDetachedFromWindow();

        synchronized (this) {
            mAttached--;
        }

        // softResume runs on every detach, including for transparent ads that never called
        // softPause.
        mTransparentAdViewListener.softResume();
        mTransparentAdViewListener.floaterAdHidden(mIsTransparent);
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        Logger.debug(TAG, "onWindowFocusChanged = %s", hasWindowFocus);

        super.onWindowFocusChanged(hasWindowFocus);
    }

    public boolean isActive() {
        synchronized (this) {
            return mAttached == 1;
        }
    }

    @Override
    protected void loadCustomEvent(String className, Map<String, String> serverExtras) {
        Logger.debug(TAG, "loadCustomEvent");
        Logger.debug(TAG, "customEventClassName = %s", className);
        Logger.debug(TAG, "serverExtras = %s", serverExtras);

        // The listener's banner load check is reset before positions are parsed and before the
        // load proceeds.
        mTransparentAdViewListener.resetBannerLoadCheck();

        String htmlData = serverExtras.get("Html-Response-Body");

        // Without an HTML body, mPositions and mIsTransparent keep the values from the previous
        // load.
        if (htmlData != null) {
            setPositions(htmlData);
            mIsTransparent = mTransparentAdViewListener.isFloater(mPositions);
        }

        super.loadCustomEvent(className, serverExtras);
    }

    public void close() {
        // getContext() must be an Activity, as in showAd.
        Activity main = (Activity) getContext();
        View topView = main.findViewById(android.R.id.content);

        // The search starts at the whole content view, so it finds an MRAID web view anywhere
        // under it, not only inside this view.
        close(topView);
    }

    @Override public void close(View v) {
        Logger.debug(TAG, "close, v  = %s", v);

        MraidBridge.MraidWebView wv = findWebView(v);

        Logger.debug(TAG, "close, wv = %s", wv);

        if (wv != null) {
            // Closing is delegated to the ad's MRAID script; removing the views follows from the
            // ad side.
            wv.loadUrl("javascript:mraid.close()");
        }
    }

    private static MraidBridge.MraidWebView findWebView(View v) {
        if (v instanceof MraidBridge.MraidWebView) {
            return (MraidBridge.MraidWebView) v;
        }

        if (!(v instanceof ViewGroup)) {
            return null;
        }

        ViewGroup view = (ViewGroup) v;

        // Depth-first from the last child backwards, so the topmost, most recently added web view
        // is returned first.
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            MraidBridge.MraidWebView wvChild = findWebView(view.getChildAt(i));

            if (wvChild != null) {
                return wvChild;
            }
        }

        return null;
    }

    private void moveToDlg(ViewGroup vg, View v) {
        vg.removeView(v);

        // Non-transparent ads reuse the dialog created in showAd, so the moved view joins the ad
        // there; transparent ads get a new dialog that is shown for the moved view.
        if (mIsTransparent) {
            mFloaterDialog = new FloaterDialog(getContext(), theme, this);
        }

        mFloaterDialog.addView(v);

        if (mIsTransparent) {
            mFloaterDialog.show();
        }
    }

    @Override public void removeDialogReference() {
        // Called by FloaterDialog after it dismisses itself, so hideAd falls back to close() next
        // time.
        mFloaterDialog = null;
    }

    public void showAd(String position) {
        this.position = position;

        // Transparent ads overlay the activity's content view; other ads get their own dialog.
        if (mIsTransparent) {
            Activity main = (Activity) getContext();
            ViewGroup topView = main.findViewById(android.R.id.content);

            topView.addView(this);
        } else {
            mFloaterDialog = new FloaterDialog(getContext(), theme, this);

            mFloaterDialog.addView(this);
            mFloaterDialog.show();
        }
    }

    public void hideAd() {
        // With no dialog, mraid.close is sent through the content view; otherwise the dialog
        // passes its frame layout to close(View).
        if (mFloaterDialog == null) {
            close();
        } else {
            mFloaterDialog.close();
        }
    }

    public void removeAd() {
        ViewParent parent = getParent();

        if (parent != null) {
            ((ViewGroup) parent).removeView(this);
        }

        // The snapshot bitmap is freed after the view is detached from its parent.
        cleanUp();
    }

	public void mark13Plus(boolean is13Plus) {
		this.is13Plus = is13Plus;
	}

	public boolean is13Plus() {
		return is13Plus;
	}

    String getName() {
		// For example "mopub-13plus" when marked 13+, otherwise "mopub".
		return "mopub" + (is13Plus ? "-13plus" : "");
	}

    /**
     * If the found positions mix floater and non-floater ones, only the floater ones are kept.
     */
    private void setPositions(String htmlData) {
        synchronized (this) {
            Matcher matcher = POSITION_PATTERN.matcher(htmlData);

            mPositions.clear();

            while (matcher.find()) {
                mPositions.add(matcher.group(1));
            }

            int numFloaters = 0;
            int numOther = 0;

            // Each position is tested alone; for example, if pos_a is a floater and pos_b is not,
            // the counts become 1 and 1, and only pos_a is kept.
            for (String position : mPositions) {
                Set<String> singlePosition = new HashSet<>();

                singlePosition.add(position);
                
            	if (mTransparentAdViewListener.isFloater(singlePosition)) {
            		numFloaters++;
            	} else {
            		numOther++;
            	}
            }

            if (numFloaters > 0 && numOther > 0) {
                mPositions.removeIf(position -> !mTransparentAdViewListener.isFloater(Collections.singleton(position)));
            }

            Logger.debug(TAG, "mPositions = %s", mPositions);
        }
    }

    public boolean isPositionInKeywords(String positionName) {
        // True means the listener matched the requested position against the positions parsed from
        // the last load.
        if (mTransparentAdViewListener.positionInKeywords(positionName, mPositions)) {
            Logger.debug(TAG, "Won't show, requested position: %s, available mPositions: %s", positionName,
                    mPositions);

            return true;
        } else {
            return false;
        }
    }


    @Override
    public void setKeywords(String keywords) {
        super.setKeywords(keywords);
    }

    @Override
    public void loadAd() {
        super.loadAd();
    }

    @Override
    public void setAdUnitId(String adUnitId) {
        super.setAdUnitId(adUnitId);
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public boolean isTransparent() {
        return mIsTransparent;
    }

    public Set<String> getPositions() {
        // Returns the live set, which setPositions clears and refills under this object's lock.
        return mPositions;
    }

    @Override public void onBannerLoaded(MoPubView banner) {
        mTransparentAdViewListener.onBannerLoaded();
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // Only NO_FILL keeps its meaning; every other MoPub error code becomes OTHER.
        O7LoadStatus loadStatus = errorCode == MoPubErrorCode.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER;

        mTransparentAdViewListener.onBannerFailed(loadStatus);
    }

    @Override public void onBannerClicked(MoPubView banner) {
        mTransparentAdViewListener.onBannerClicked();
    }

    @Override public void onBannerExpanded(MoPubView banner) {
        mTransparentAdViewListener.onBannerExpanded();
    }

    @Override public void onBannerCollapsed(MoPubView banner) {
        mTransparentAdViewListener.onBannerCollapsed(banner.getActivity());
    }

    public void setRootListener(Activity main) {
        ViewGroup topView = main.findViewById(android.R.id.content);

        // Replaces any hierarchy listener already on the content view, since a view holds only
        // one; clearRootListener removes it again.
        topView.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                Logger.debug(TAG, "+ %s > %s", parent, child);

                // Only CloseableLayout children are moved into a dialog; other views added to the
                // content view, such as this ad in transparent mode, stay where they are.
                if (!(child instanceof CloseableLayout)) {
                    return;
                }

                ViewGroup vg = (ViewGroup) parent;

                moveToDlg(vg, child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                Logger.debug(TAG, "- %s > %s", parent, child);
            }
        });
    }

    public void clearRootListener(Activity main) {
        ViewGroup topView = main.findViewById(android.R.id.content);

        topView.setOnHierarchyChangeListener(null);
    }

    public String getProviderKeywords(boolean is13Plus) {
        return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(is13Plus));
    }

    public String getProviderUnitID(boolean is13Plus) {
        // Test mode takes precedence over the 13+ flag.
        if (O7Ads.isTestMode()) {
            return FloaterPlacements.testPremInterstitialUnitID;
        } else if (is13Plus){
            return FloaterPlacements.premInterstitialUnitID13Plus;
        } else {
            return FloaterPlacements.premInterstitialUnitID;
        }
    }
}
