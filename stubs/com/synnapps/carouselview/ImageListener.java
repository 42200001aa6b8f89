// Small replacement of CarouselView's ImageListener: fills the Fresco view of one page.
package com.synnapps.carouselview;

import com.facebook.drawee.view.SimpleDraweeView;

public interface ImageListener {
    void setImageForPosition(int position, SimpleDraweeView imageView);
}
