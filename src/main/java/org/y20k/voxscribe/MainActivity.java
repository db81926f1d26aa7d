/*
 * Main screen that styles the status and navigation bars for edge-to-edge display, inflates the
 * main layout and follows theme changes while it is visible. onCreate picks an edge-to-edge
 * handler for the API level and builds a SystemBarUpdater from it and the two bar styles. It
 * attaches a hidden view holding the updater to the decor view and applies the styles before
 * setting the content. The preference listener is added in onResume and removed in onPause, so
 * theme changes are handled only while the activity is in the foreground.
 */
package org.y20k.voxscribe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.WeakHashMap;

import unnamed.AppHelpers;
import unnamed.BarStyle;
import unnamed.BaseActivity;
import unnamed.CompatUtils;
import unnamed.ContextReadyListener;
import unnamed.DarkModeDetector;
import unnamed.EdgeToEdgeHandler;
import unnamed.EdgeToEdgeHandlerApi30;
import unnamed.EdgeToEdgeHandlerApi35;
import unnamed.InsetsCallback;
import unnamed.InsetsHelper;
import unnamed.PreferencesStore;
import unnamed.StateRegistry;
import unnamed.StateSaver;
import unnamed.SystemBarTag;
import unnamed.SystemBarUpdateView;
import unnamed.SystemBarUpdater;
import unnamed.ViewTagRegistry;

public final class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int DEFAULT_FLAG = 0;


    /**
     * Runs at construction, before onCreate, so the state provider and context listener are in
     * place before the base class restores state or attaches a context.
     */
    public MainActivity() {
        ((StateRegistry) stateController.registry).registerProvider("androidx:appcompat", new StateSaver(this));
        addContextListener(new ContextReadyListener(this));
    }


    /**
     * Overrides onCreate
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // styles for status bar and navigation bar
        BarStyle statusBarStyle = new BarStyle(0, 0, new DarkModeDetector((byte) 1));
        // Status bar style passes zero for both values, while the navigation bar passes two fixed
        // nonzero values; both use the same detector argument.
        BarStyle navigationBarStyle = new BarStyle(-419430401, -2145707237, new DarkModeDetector((byte) 1));
        View decorView = getWindow().getDecorView();

        // pick the edge-to-edge handler for this API level once
        EdgeToEdgeHandler handler = CompatUtils.edgeToEdgeHandler;
        // The handler is cached in a static field, so it is chosen once per process and later
        // activities reuse it; for example, SDK 33 skips the first branch and gets
        // EdgeToEdgeHandlerApi30.
        if (handler == null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= 35) {
                handler = new EdgeToEdgeHandlerApi35();
            } else if (sdkVersion >= 30) {
                handler = new EdgeToEdgeHandlerApi30();
            } else {
                handler = new EdgeToEdgeHandler();
            }
            CompatUtils.edgeToEdgeHandler = handler;
        }
        SystemBarUpdater updater = new SystemBarUpdater(handler, statusBarStyle, navigationBarStyle, this, decorView);

        // add the hidden update view unless a tagged child is already attached
        ViewGroup decorGroup = (ViewGroup) decorView;
        boolean attached = false;
        // Scans the decor view's direct children and stops at the first whose tag is a
        // SystemBarTag, so a recreated window does not get a second update view.
        for (int i = 0; i < decorGroup.getChildCount(); i++) {
            View child = decorGroup.getChildAt(i);
            // getChildAt returns null only for an index outside the child range, which the loop
            // bound should exclude.
            if (child == null) {
                throw new IndexOutOfBoundsException();
            }
            if (child.getTag() instanceof SystemBarTag) {
                attached = true;
                break;
            }
        }
        if (!attached) {
            Context context = decorGroup.getContext();
            View updateView = new SystemBarUpdateView(updater, context);
            updateView.setTag(handler);
            // GONE together with willNotDraw keeps the helper view out of layout and drawing.
            updateView.setVisibility(8);
            updateView.setWillNotDraw(true);
            decorGroup.addView(updateView);
        }
        // Applies the bar styles right away, before the window is configured and the content view
        // is set.
        updater.run();
        Window window = getWindow();
        handler.configureWindow(window);

        setContentView(R.layout.activity_main);

        // R.id.main must exist in activity_main, or the insets listener is attached to null.
        View mainView = findViewById(R.id.main);
        InsetsCallback insetsCallback = new InsetsCallback((byte) 11);
        WeakHashMap viewTags = ViewTagRegistry.tags;
        InsetsHelper.setInsetsListener(mainView, insetsCallback);
    }


    /**
     * Overrides onPause
     */
    @Override
    public final void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferencesStore.sharedPreferences;
        // If throwUninitialized ever returns, throw null raises a NullPointerException, so the
        // code never goes on with a missing store; the application fills the store in its
        // onCreate.
        if (sharedPreferences == null) {
            AppHelpers.throwUninitialized("sharedPreferences");
            throw null;
        }
        // Unregistering here pairs with the registration in onResume and stops a paused activity
        // from receiving callbacks.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Overrides onResume
     */
    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferencesStore.sharedPreferences;
        if (sharedPreferences == null) {
            AppHelpers.throwUninitialized("sharedPreferences");
            throw null;
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }


    /**
     * Overrides / Listener for shared preferences changes
     * Only reacts to changes to theme
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored, so editing any other setting never re-applies the theme.
        if (AppHelpers.areEqual(key, "prefThemeSelection")) {
            /* Get new theme from SharedPreferences and set it*/
            int flags = AppHelpers.flags;
            SharedPreferences preferences = PreferencesStore.sharedPreferences;
            if (preferences == null) {
                AppHelpers.throwUninitialized("sharedPreferences");
                throw null;
            }
            // Reads the value from the shared store, not from the callback argument; a missing key
            // falls back to stateFollowSystem.
            String themeSelection = preferences.getString("prefThemeSelection", "stateFollowSystem");
            AppHelpers.applyTheme(themeSelection != null ? themeSelection : "stateFollowSystem");
            return;
        }
    }

}
