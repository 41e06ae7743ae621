// Stand-in for the RoundedImageView library (com.itheima.roundedimageview): a plain ImageView that
// layouts can inflate; corners are not rounded.
package com.itheima.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
