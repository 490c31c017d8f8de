// Stand-in for ChatKit's ImageLoader (not served by any registry): the app's hook that fills message images.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
