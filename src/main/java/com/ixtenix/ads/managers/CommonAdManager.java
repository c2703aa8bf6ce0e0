/*
 * Holds what every per-type ad manager shares: the host's activity, its two handlers, the
 * selector, the event handler and a config that is parsed lazily. setGridAndRegisteredProviders
 * filters a subclass's adapters against the grid list, and setupProviders then sets up each
 * adapter that was kept. The filter must run first, because until it has run setupProviders does
 * nothing. The config is parsed from getManagerConfigClass on the first getManagerConfig call and
 * then cached for the manager's life.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the ad managers of one ad type. The host builds a manager with a manager handler on
 * a thread of its own and a UI handler, then calls setupAdProviders().
 *
 * @param <C> the manager's config class, mapped by the ConfigurationParser
 */
public abstract class CommonAdManager<C> {

    private final Activity activity;
    private final ConfigurationParser configurationParser;
    private final AdSelector adSelector;
    private final AdProvidersRegistry adProvidersRegistry;
    private final Handler managerHandler;
    private final Handler uiHandler;
    private final O7AdType adType;
    private final DeviceSizeProvider deviceSizeProvider;
    private final BaseEventHandler eventHandler;
    private final AdSummaryEventHandler adSummaryEventHandler;

    /**
     * Null until the first getManagerConfig call. It is written only under that synchronized
     * getter, so concurrent first calls parse the config once.
     */
    private C managerConfig;
    /**
     * Each setGridAndRegisteredProviders call replaces the whole list; the list is never edited in
     * place.
     */
    private List<BaseAdapter> gridAndRegisteredProviders;

    protected CommonAdManager(Activity activity, ConfigurationParser configurationParser, AdSelector adSelector,
                              AdProvidersRegistry adProvidersRegistry, Handler managerHandler, Handler uiHandler,
                              O7AdType adType, DeviceSizeProvider deviceSizeProvider,
                              BaseEventHandler baseEventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        this.activity = activity;
        this.configurationParser = configurationParser;
        this.adSelector = adSelector;
        this.adProvidersRegistry = adProvidersRegistry;
        this.managerHandler = managerHandler;
        this.uiHandler = uiHandler;
        this.adType = adType;
        this.deviceSizeProvider = deviceSizeProvider;
        this.eventHandler = baseEventHandler;
        this.adSummaryEventHandler = adSummaryEventHandler;
    }

    /** Creates the adapters and sets them up, on the manager thread. Called by the host. */
    public abstract void setupAdProviders();

    /**
     * The class that ConfigurationParser maps into this manager's config. It is parsed once, on
     * the first getManagerConfig call.
     */
    public abstract Class<C> getManagerConfigClass();

    /** The back-end ids of the providers that the grid lists; null lists no filter. */
    public abstract List<String> getGridProviderList();

    protected Handler getUiHandler() {
        return uiHandler;
    }

    protected Handler getManagerHandler() {
        return managerHandler;
    }

    /** Parsed on first use; never null. */
    protected synchronized C getManagerConfig() {
        if (managerConfig == null) {
            managerConfig = configurationParser.parse(getManagerConfigClass());
        }
        return managerConfig;
    }

    protected Activity getActivity() {
        return activity;
    }

    /** The host's event handler; may be null. */
    public BaseEventHandler getEventHandler() {
        return eventHandler;
    }

    protected AdSelector getAdSelector() {
        return adSelector;
    }

    protected O7AdType getAdType() {
        return adType;
    }

    /**
     * Keeps the registered adapters that the grid lists, in their given order. An adapter's
     * toString() is its back-end id, by which the grid lists it.
     */
    protected void setGridAndRegisteredProviders(List<BaseAdapter> adapters) {
        List<String> gridProviders = getGridProviderList();
        List<BaseAdapter> kept = new ArrayList<>();
        for (BaseAdapter adapter : adapters) {
            // A null grid list keeps every adapter. Example: with grid ["b","a"] and adapters with
            // ids a, c, b, the kept list is a then b, because the adapters' order wins over the
            // grid's. An adapter that appears twice is kept twice.
            if (gridProviders == null || gridProviders.contains(String.valueOf(adapter))) {
                kept.add(adapter);
            }
        }
        gridAndRegisteredProviders = kept;
    }

    /** Null until setupAdProviders has run. */
    protected List<BaseAdapter> getGridAndRegisteredProviders() {
        return gridAndRegisteredProviders;
    }

    /** Sets up each adapter of the intersected list. */
    protected void setupProviders() {
        // Before the filter has run there is nothing to set up, so the call returns instead of
        // failing.
        if (gridAndRegisteredProviders == null) {
            return;
        }
        for (BaseAdapter adapter : gridAndRegisteredProviders) {
            // Runs on the caller's thread, using the activity given at construction. An adapter
            // that throws stops the setup of every adapter after it.
            adapter.setup(activity);
        }
    }
}
