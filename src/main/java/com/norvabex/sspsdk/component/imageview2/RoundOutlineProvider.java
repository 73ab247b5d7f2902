/*
 * Reads cornerRadius from the view each time the outline is asked for, so a changed radius shows
 * once the outline is invalidated.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** The view's bounds with corners rounded by its cornerRadius. */
final class RoundOutlineProvider extends ViewOutlineProvider {
    private final QYImageView2 view;

    RoundOutlineProvider(QYImageView2 view) {
        this.view = view;
    }

    @Override
    public void getOutline(View v, Outline outline) {
        outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), view.cornerRadius);
    }
}
