/*
 * Measures to the offered width and to a height in the image's own proportion. For example, 720 px
 * wide with a 400 by 300 image gives 720 * 300 / 400 = 540. Without a drawable of positive
 * intrinsic width, it measures as a plain ImageView.
 */
package com.selvoro.multishow.mswst.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView cuja altura segue a proporção da imagem na largura que recebe.
 */
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0) {
			int largura = MeasureSpec.getSize(widthMeasureSpec);
			int altura = largura * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			setMeasuredDimension(largura, altura);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
