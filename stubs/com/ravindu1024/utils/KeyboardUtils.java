/*
 * Stand-in for KeyboardUtils of the android-keyboardlistener library, which no package registry
 * reached here serves. Written from MainActivity's calls: it watches the activity's layout and
 * tells the listener each time the soft keyboard shows or hides.
 */
package com.ravindu1024.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    // The keyboard counts as shown when it hides more than this share of the root view.
    private static final float KEYBOARD_SHARE = 0.15f;

    private static final List<KeyboardUtils> active = new ArrayList<>();

    private final View rootView;
    private final SoftKeyboardToggleListener listener;
    private boolean visible = false;

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        this.rootView = activity.getWindow().getDecorView().getRootView();
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        active.add(new KeyboardUtils(activity, listener));
    }

    public static void removeAllKeyboardToggleListeners() {
        for (KeyboardUtils watcher : active) {
            watcher.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(watcher);
        }
        active.clear();
    }

    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        rootView.getWindowVisibleDisplayFrame(frame);
        boolean isVisible = rootView.getHeight() - frame.height() > rootView.getHeight() * KEYBOARD_SHARE;
        if (isVisible != visible) {
            visible = isVisible;
            listener.onToggleSoftKeyboard(isVisible);
        }
    }
}
