// Stand-in for TypingIndicatorView of udevel's widgetlab (not served by any registry): a plain view.
package com.udevel.widgetlab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing, unlike the library.
 */
public class TypingIndicatorView extends View {
    public TypingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
