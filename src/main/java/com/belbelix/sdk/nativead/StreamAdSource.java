/*
 * Keeps one ad cache per ad unit id and fills it with native ads loaded in the background, so a
 * feed can show ready ads without waiting on each request. Loads are started through a Handler
 * post into performLoadAd, which creates NativeAdImpl objects and parks them in loadingNativeAds
 * until their callbacks arrive. onAdLoaded moves ready ads into entries, replacing the worst seen
 * or expired one, and dequeueAd hands them out in rotation. Callers should call loadAd first so
 * their listener and callback are registered, then call dequeueAd when notified; nothing is loaded
 * while the weakly held context is gone.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;

import com.belbelix.sdk.base.InFeedCapacity;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable;
import com.belbelix.sdk.utils.ConnectionPolicy;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@Keep
public class StreamAdSource implements NativeAdCallback, PhasedLoadable.Listener {

    /**
     * Shared, stateless ordering used to pick the least useful entry as the maximum, so
     * Collections.max finds the one to evict.
     */
    @NonNull
    private static final EntityComparator COMPARATOR = new EntityComparator();

    /**
     * One source per ad unit id, guarded by the class lock through the two synchronized static
     * methods below.
     */
    private static final HashMap<String, StreamAdSource> INSTANCES = new HashMap<>();

    @NonNull
    private final NativeAdCallbacks adCallbacks = new NativeAdCallbacks();
    @NonNull
    private final LinkedList<WeakReference<Listener>> listenerRefs = new LinkedList<>();
    @NonNull
    private final String adUnitId;
    @NonNull
    @VisibleForTesting
    Settings settings;
    @NonNull
    @VisibleForTesting
    List<Entity> entries;
    @NonNull
    @VisibleForTesting
    private final Deque<NativeAdImpl> loadingNativeAds;
    @Nullable
    @VisibleForTesting
    WeakReference<Context> weakContext;
    @NonNull
    private final Handler handler;
    @NonNull
    private final Runnable loadAdRunnable;
    @Nullable
    private NativeAdConfig nativeAdConfig;
    private boolean dynamicTemplate;
    @VisibleForTesting
    private int threadCount;

    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    @NonNull
    public static synchronized StreamAdSource getInstance(@NonNull Context context, @NonNull String adUnitId) {
        StreamAdSource streamAdSource = INSTANCES.get(adUnitId);
        if (streamAdSource == null) {
            streamAdSource = new StreamAdSource(adUnitId);
            INSTANCES.put(adUnitId, streamAdSource);
        }
        streamAdSource.setContext(context);
        return streamAdSource;
    }

    @Keep
    @NonNull
    static synchronized StreamAdSource removeInstance(@NonNull String adUnitId) {
        return INSTANCES.remove(adUnitId);
    }


    @Override
    public synchronized void onAdLoaded(@NonNull NativeAd ad) {
        NativeAdImpl loadedAd = findLoadingAd((NativeAdImpl) ad);

        if (loadedAd == null) {
            return;
        }

        // A loaded ad that is not ready is destroyed instead of cached, but still leaves the
        // loading queue below.
        if (loadedAd.isReady()) {
            if (!entries.isEmpty()) {
                // Makes room by replacing at most one entry, and only if the worst one is already
                // seen or expired; otherwise the new ad is added on top and entries can exceed
                // capacity.max.
                Entity maxEntity = Collections.max(entries, COMPARATOR);
                if (maxEntity.impressionRecorded || maxEntity.isTtlExpired()) {
                    maxEntity.nativeAd.isCached = false;
                    entries.remove(maxEntity);
                }
            }
            loadedAd.isCached = true;
            entries.add(new Entity(loadedAd, settings.ttlMillis));

        } else {
            loadedAd.destroy();
        }

        // Removing before tryLoadAd matters only for ordering clarity; the posted load runs later
        // and needs the queue empty to start anything.
        loadingNativeAds.remove(loadedAd);
        tryLoadAd();
        // With the default min of 1, listeners are told as soon as the first ad is cached.
        if (entries.size() >= settings.capacity.min) {
            notifyAdsAvailable();
        }
        adCallbacks.onAdLoaded(ad);
    }

    @Override
    public synchronized void onAdFailed(@NonNull NativeAd ad, @NonNull ResponseStatus status) {
        NativeAdImpl loadedAd = findLoadingAd((NativeAdImpl) ad);

        if (loadedAd == null) {
            return;
        }

        loadedAd.onActivityDestroyed();
        loadingNativeAds.remove(loadedAd);
        adCallbacks.onAdFailed(ad, status);
    }

    @Override
    public synchronized void onAdOpened(@NonNull NativeAd ad) {
        NativeAdImpl openedAd = (NativeAdImpl) ad;
        for (Entity entity : entries) {
            if (openedAd.id.equals(entity.nativeAd.id)) {
                entity.impressionRecorded = true;
                tryLoadAd();
                break;
            }
        }
        adCallbacks.onAdOpened(ad);
    }

    @Override
    public synchronized void onAdClicked(@NonNull NativeAd ad) {
        NativeAdImpl clickedAd = (NativeAdImpl) ad;
        for (Entity entity : entries) {
            if (clickedAd.id.equals(entity.nativeAd.id) && !entity.impressionRecorded) {
                onAdOpened(ad);
                break;
            }
        }
        adCallbacks.onAdClicked(ad);
    }

    @Override
    public synchronized void onAdClosed(@NonNull NativeAd ad) {
        adCallbacks.onAdClosed(ad);
    }

    @Override
    public synchronized void onAdCompleted(@NonNull NativeAd ad) {
        adCallbacks.onAdCompleted(ad);
    }

    @UiThread
    @VisibleForTesting
    StreamAdSource(@NonNull String adUnitId, @NonNull Settings settings,
            @NonNull Deque<NativeAdImpl> loadingNativeAds, @NonNull Handler handler) {
        this.handler = handler;
        this.adUnitId = adUnitId;
        this.entries = new ArrayList<>(settings.capacity.max);
        this.settings = settings;
        this.loadingNativeAds = loadingNativeAds;
        // Wrapped in a single Runnable instance so repeated posts from tryLoadAd all run the same
        // performLoadAd.
        this.loadAdRunnable = new Runnable() {
            @Override
            public void run() {
                performLoadAd();
            }
        };
    }

    @UiThread
    private StreamAdSource(@NonNull String adUnitId) {
        this(adUnitId, new Settings.Builder().build(),
                new ArrayDeque<NativeAdImpl>(), new Handler());
    }

    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    @VisibleForTesting
    synchronized void setContext(@NonNull Context context) {
        this.weakContext = new WeakReference<>(context);
        threadCount = ConnectionPolicy.adjustCount(context, settings.capacity.max);
    }

    /**
     * Clearing the weak context makes every later performLoadAd return early; cached ads get
     * onActivityDestroyed but stay in entries.
     */
    void clear() {
        WeakReference<Context> weakContext = this.weakContext;
        if (weakContext != null) {
            weakContext.clear();
        }

        for (Entity entity : entries) {
            entity.nativeAd.onActivityDestroyed();
        }
    }

    /**
     * Both arguments may be null; a null is wrapped like any other reference and skipped on every
     * notification.
     */
    public synchronized void loadAd(@Nullable NativeAdCallback callback, @Nullable Listener listener) {
        listenerRefs.add(new WeakReference<>(listener));
        adCallbacks.add(callback);
        // Here any cached ad triggers a notification, unlike onAdLoaded, which waits for
        // capacity.min entries.
        if (!entries.isEmpty()) {
            notifyAdsAvailable();
        }
        tryLoadAd();
    }

    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    public synchronized void setSettings(@Nullable Long ttlMillis, @Nullable InFeedCapacity capacity) {
        settings = new Settings.Builder()
                .setTtlMillis(ttlMillis)
                .setInFeedCapacity(capacity)
                .build();

        Context context = weakContext == null ? null : weakContext.get();
        if (context != null) {
            threadCount = ConnectionPolicy.adjustCount(context, settings.capacity.max);
        }
    }

    @Nullable
    public synchronized NativeAdImpl dequeueAd() {
        tryLoadAd();

        Entity entity = null;
        if (!entries.isEmpty()) {
            entity = entries.remove(0);
        }

        // An expired head entry is removed and not put back, and null is returned even when later
        // entries are still valid.
        if (entity == null || entity.isTtlExpired()) {
            return null;
        }
        // Counting hits lets the comparator prefer the least shown ads; re-appending moves the
        // entry to the back of the rotation.
        entity.hitCount++;
        entries.add(entity);
        return entity.nativeAd;
    }

    /**
     * Posting, rather than loading inline, lets callers holding the lock return before any new
     * request starts.
     */
    private void tryLoadAd() {
        handler.post(loadAdRunnable);
    }

    private void performLoadAd() {

        synchronized (this) {

            Context context = weakContext == null ? null : weakContext.get();

            if (context == null) {
                return;
            }

            // Loads are started in batches: no new batch until every ad of the previous one has
            // loaded or failed.
            if (!loadingNativeAds.isEmpty()) {
                // wait for all to finish.
                return;
            }

            // Free slots first; with the default max of 3 and one cached ad this gives 2.
            int available = settings.capacity.max - entries.size();
            // When full, each seen or expired entry counts as a slot a new ad may replace, e.g.
            // three entries with one seen give 1.
            if (available <= 0) {
                available = 0;
                // count entries that may be replaced by a fresh ad.
                for (Entity entity : entries) {
                    if (entity.impressionRecorded || entity.isTtlExpired()) {
                        ++available;
                    }
                }
            }

            // loadingNativeAds is empty at this point, so this equals threadCount; with
            // threadCount 1 and 2 free slots only 1 ad is requested.
            int availableThread = threadCount - loadingNativeAds.size();

            if (available > availableThread) {
                available = availableThread;
            }

            if (available > 0) {
                for (int i = 0; i < available; i++) {
                    NativeAdImpl nativeAd = new NativeAdImpl(context.getApplicationContext(), adUnitId, null, null,
                            new StandaloneVisibilityChecker(), this, nativeAdConfig, dynamicTemplate);
                    nativeAd.setCallback(this);
                    // Mediation starts only for ads the queue accepted, so every running load can
                    // be matched later by findLoadingAd.
                    if (loadingNativeAds.add(nativeAd)) {
                        nativeAd.loadMediation();
                    }
                }
            }
        }
    }

    public synchronized void setDynamicTemplate(boolean dynamicTemplate) {
        this.dynamicTemplate = dynamicTemplate;
    }

    public synchronized void setNativeAdConfig(@Nullable NativeAdConfig nativeAdConfig) {
        this.nativeAdConfig = nativeAdConfig;
    }

    /**
     * Matches by ad id, not object identity, like the other lookups in this class.
     */
    public boolean hasAd(@NonNull NativeAdImpl nativeAd) {
        synchronized (this) {
            for (Entity entity : entries) {
                if (nativeAd.id.equals(entity.nativeAd.id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Orders entries so that unseen, unexpired and least shown ones come first.
     */
    static class EntityComparator implements Comparator<Entity> {

        @Override
        public int compare(Entity a, Entity b) {

            if (a.impressionRecorded && !b.impressionRecorded) {
                return 1;
            }
            if (!a.impressionRecorded && b.impressionRecorded) {
                return -1;
            }

            if (a.isTtlExpired() && !b.isTtlExpired()) {
                return 1;
            }
            if (!a.isTtlExpired() && b.isTtlExpired()) {
                return -1;
            }

            if (a.hitCount < b.hitCount) {
                return -1;
            }
            if (a.hitCount > b.hitCount) {
                return 1;
            }
            return 0;
        }
    }

    @Nullable
    private NativeAdImpl findLoadingAd(@NonNull NativeAdImpl nativeAd) {
        for (NativeAdImpl loading : loadingNativeAds) {
            if (nativeAd.id.equals(loading.id)) {
                return loading;
            }
        }
        return null;
    }

    /**
     * Runs under the source lock, so listeners are called while it is held.
     */
    private void notifyAdsAvailable() {
        synchronized (this) {
            for (WeakReference<Listener> weakReference : listenerRefs) {
                Listener listener = weakReference.get();
                if (listener != null) {
                    listener.onAdsAvailable();
                }
            }
        }
    }

    /**
     * The hex identity hash tells apart sources for the same ad unit id in the output.
     */
    public void dump(@NonNull Printer printer, @NonNull final String prefix) {
        printer.println(prefix + "StreamAdSource (adUnitId:" + adUnitId + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        printer.println(prefix + "  loadingNativeAds:");
        for (NativeAdImpl nativeAd : loadingNativeAds) {
            nativeAd.dump(printer, prefix + "    ");
        }
        printer.println(prefix + "  entries:");
        for (Entity entity : entries) {
            entity.nativeAd.dump(printer, prefix + "    ");
        }
    }

    @Override
    public synchronized void onResourcesLoaded(@NonNull PhasedLoadable nativeAdAdapter) {
        if (!nativeAdAdapter.isVideoAllowed()) {
            nativeAdAdapter.completeLoading();
        } else if (getAvailableVideosCount(nativeAdAdapter) < settings.capacity.maxVideo) {
            nativeAdAdapter.checkVideoAvailable(this);
        } else {
            nativeAdAdapter.setVideoAvailable(false);
            nativeAdAdapter.completeLoading();
        }
    }

    @Override
    public synchronized void onVideoChecked(boolean isVideoAvailable, @NonNull PhasedLoadable nativeAdAdapter) {
        nativeAdAdapter.setVideoAvailable(isVideoAvailable && getAvailableVideosCount(nativeAdAdapter) < settings.capacity.maxVideo);
        nativeAdAdapter.completeLoading();
    }

    /**
     * Counts unseen cached ads whose adapter is phased and has video, leaving out the adapter
     * being decided so it does not count against itself.
     */
    private int getAvailableVideosCount(@NonNull PhasedLoadable ignoreAdapter) {
        synchronized (this) {
            int videoAvailableCount = 0;
            for (Entity entity : entries) {
                if (entity.impressionRecorded) {
                    continue;
                }
                if (!(entity.nativeAd.adapter instanceof PhasedLoadable)) {
                    continue;
                }
                PhasedLoadable phasedLoadable = (PhasedLoadable) entity.nativeAd.adapter;
                if (phasedLoadable != ignoreAdapter && phasedLoadable.isVideoAvailable()) {
                    ++videoAvailableCount;
                }
            }
            return videoAvailableCount;
        }
    }

    @VisibleForTesting
    static class Entity {

        @NonNull
        final NativeAdImpl nativeAd;
        boolean impressionRecorded;
        int hitCount;
        long ttlExpiresAtMillis;

        Entity(@NonNull NativeAdImpl nativeAd, long ttlMillis) {
            this(nativeAd, false, 0, ttlMillis);
        }

        Entity(@NonNull NativeAdImpl nativeAd, boolean impressionRecorded, int hitCount, long ttlMillis) {
            this.nativeAd = nativeAd;
            this.impressionRecorded = impressionRecorded;
            this.hitCount = hitCount;
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes; a TTL
            // of 0 expires at once because isTtlExpired uses <=.
            ttlExpiresAtMillis = SystemClock.elapsedRealtime() + ttlMillis;
        }

        boolean isTtlExpired() {
            return ttlExpiresAtMillis <= SystemClock.elapsedRealtime();
        }
    }

    @VisibleForTesting
    static final class Settings {

        @NonNull
        final Capacity capacity;
        final long ttlMillis;

        private Settings(@NonNull Capacity capacity, long ttlMillis) {
            this.capacity = capacity;
            this.ttlMillis = ttlMillis;
        }

        @VisibleForTesting
        static final class Capacity {

            final int min;
            final int max;
            final int maxVideo;

            private Capacity(int min, int max, int maxVideo) {
                this.min = min;
                this.max = max;
                this.maxVideo = maxVideo;
            }

            @VisibleForTesting
            static class Builder {

                static final int DEFAULT_MIN = 1;
                static final int DEFAULT_MAX = 3;
                static final int DEFAULT_MAX_VIDEO = 2;

                @Nullable
                private Integer min;
                @Nullable
                private Integer max;
                @Nullable
                private Integer maxVideo;

                Builder() {
                }

                Builder(@NonNull InFeedCapacity capacity) {
                    min = capacity.min;
                    max = capacity.max;
                    maxVideo = capacity.maxVideo;
                }

                @NonNull
                public Capacity build() {
                    if (min == null) {
                        min = DEFAULT_MIN;
                    }
                    if (max == null) {
                        max = DEFAULT_MAX;
                    }
                    if (maxVideo == null) {
                        maxVideo = DEFAULT_MAX_VIDEO;
                    }
                    return new Capacity(min, max, maxVideo);
                }
            }
        }

        static class Builder {

            /**
             * Thirty minutes, 1,800,000 ms.
             */
            static final long DEFAULT_TTL_MILLIS = 30 * 60 * 1000L;

            @Nullable
            private Capacity.Builder capacity;
            @Nullable
            private Long ttlMillis;

            @NonNull
            Builder setInFeedCapacity(@Nullable InFeedCapacity capacity) {
                this.capacity = capacity == null ? null : new Capacity.Builder(capacity);
                return this;
            }

            @NonNull
            Builder setTtlMillis(@Nullable Long ttlMillis) {
                this.ttlMillis = ttlMillis;
                return this;
            }

            @NonNull
            public Settings build() {
                if (capacity == null) {
                    capacity = new Capacity.Builder();
                }
                if (ttlMillis == null) {
                    ttlMillis = DEFAULT_TTL_MILLIS;
                }
                return new Settings(capacity.build(), ttlMillis);
            }
        }
    }

    public interface Listener {

        void onAdsAvailable();
    }

    /**
     * Fans each callback out to every registered callback still reachable; dead references stay in
     * the list and are skipped.
     */
    private static class NativeAdCallbacks implements NativeAdCallback {

        @NonNull
        private final LinkedList<WeakReference<NativeAdCallback>> list = new LinkedList<>();

        /**
         * Locks on this helper rather than on the source, so registration and dispatch stay
         * serialized here.
         */
        private synchronized void add(@Nullable NativeAdCallback callback) {
            list.add(new WeakReference<>(callback));
        }

        @Override
        public void onAdLoaded(@NonNull NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : list) {
                    NativeAdCallback callback = ref.get();
                    if (callback != null) {
                        callback.onAdLoaded(ad);
                    }
                }
            }
        }

        @Override
        public void onAdFailed(@NonNull NativeAd ad, @NonNull ResponseStatus status) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : list) {
                    NativeAdCallback callback = ref.get();
                    if (callback != null) {
                        callback.onAdFailed(ad, status);
                    }
                }
            }
        }

        @Override
        public void onAdOpened(@NonNull NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : list) {
                    NativeAdCallback callback = ref.get();
                    if (callback != null) {
                        callback.onAdOpened(ad);
                    }
                }
            }
        }

        @Override
        public void onAdClicked(@NonNull NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : list) {
                    NativeAdCallback callback = ref.get();
                    if (callback != null) {
                        callback.onAdClicked(ad);
                    }
                }
            }
        }

        @Override
        public void onAdClosed(@NonNull NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : list) {
                    NativeAdCallback callback = ref.get();
                    if (callback != null) {
                        callback.onAdClosed(ad);
                    }
                }
            }
        }

        @Override
        public void onAdCompleted(@NonNull NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : list) {
                    NativeAdCallback callback = ref.get();
                    if (callback != null) {
                        callback.onAdCompleted(ad);
                    }
                }
            }
        }
    }
}
