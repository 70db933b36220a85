package com.galvolix.bluetooth_app_sender_apk.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The photos grid with a header row per bucket; the library view does the work.
 */
public class StickyGridHeadersGridView extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
