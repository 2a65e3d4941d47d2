/*
 * An ImageView that reports each change of its layout size to one OnResizeListener, set through
 * setOnResizeListener. The report carries its own view id with the new and old width and height,
 * so one listener can serve several views.
 */
package se.selvalor.melodikrysset;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells its OnResizeListener when its size changes.
 */
public class SizeSensitiveImageView extends ImageView {

	private OnResizeListener onResizeListener;

	public SizeSensitiveImageView(Context context) {
		super(context);
	}

	public SizeSensitiveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeSensitiveImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnResizeListener(OnResizeListener onResizeListener) {
		this.onResizeListener = onResizeListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Until a listener is set, size changes go only to the superclass.
		if (onResizeListener != null) {
			onResizeListener.OnResize(getId(), w, h, oldw, oldh);
		}
	}
}
