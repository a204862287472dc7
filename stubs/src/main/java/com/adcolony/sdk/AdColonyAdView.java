// Stand-in for the AdColony Android SDK (com.adcolony.sdk): a filled banner view.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {
    private AdColonyAdViewListener listener;

    AdColonyAdView(Context context, AdColonyAdSize size, AdColonyAdViewListener listener) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
        this.listener = listener;
    }

    /** After destroy no more callbacks are sent. */
    public boolean destroy() {
        listener = null;
        return true;
    }

    /** Test hook: a click on this banner. */
    public void simulateClick() {
        AdColony.post(() -> {
            if (listener != null) listener.onClicked(this);
        });
    }
}
