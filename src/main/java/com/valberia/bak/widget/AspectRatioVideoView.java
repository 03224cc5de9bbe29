package com.valberia.bak.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * This class resizes a video to fit inside a parent view.
 * 
 * 1. The video maintains its aspect ratio. 2. The video is scaled to fill the
 * least dimension (width or height).
 */
public class AspectRatioVideoView extends VideoView {

	/**
	 * The video dimensions.
	 */
	// Use zero dimensions when no video has yet been measured.
	private int videoWidth = 0;
	private int videoHeight = 0;

	/**
	 * Construct an aspect ratio video view.
	 * 
	 * @param context
	 *            the context object for the video view
	 * @param attrs
	 *            the attribute set for the video view
	 */
	public AspectRatioVideoView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Construct an aspect ratio video view.
	 * 
	 * @param context
	 *            the context object for the video view
	 * @param attrs
	 *            the attribute set for the video view
	 * @param defStyle
	 *            the default style
	 */
	public AspectRatioVideoView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set the video dimensions (zero while unknown) and measure the view again.
	 */
	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		requestLayout();
	}

	/**
	 * Measure the video view.
	 * 
	 * This method resizes the video view (maintaining the video aspect ratio)
	 * so that the video fills the least dimension.
	 * 
	 * @param widthSpec
	 *            the actual width spec
	 * @param heightSpec
	 *            the actual height spec
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Both dimensions must be positive to scale; while either is zero the view falls back to
		// VideoView's own measurement.
		if (videoWidth > 0 && videoHeight > 0) {
			int resizedHeight = videoHeight;
			int resizedWidth = videoWidth;
			// Each ratio compares a video dimension with the space the measure spec allows. A 1280x720
			// video in a 640x480 space gives 720/480 = 1.5 and 1280/640 = 2.0.
			float heightRatio = (float) videoHeight / (float) MeasureSpec.getSize(heightSpec);
			float widthRatio = (float) videoWidth / (float) MeasureSpec.getSize(widthSpec);
			//
			// Resize the height to the screen height, scaling the width
			// accordingly.
			//
			if (heightRatio > widthRatio) {
				// Dividing both dimensions by the larger ratio keeps the aspect ratio. The
				// limiting side matches the space and the other fits inside it. Math.ceil rounds up
				// so that side is not a pixel short.
				resizedHeight = (int) Math.ceil((float) videoHeight
						/ heightRatio);
				resizedWidth = (int) Math.ceil((float) videoWidth
						/ heightRatio);
			}
			//
			// Otherwise, resize the width to the screen width, scaling the
			// height accordingly.
			//
			else {
				// In the 1280x720 example, 2.0 is larger, so the result is 640x360, filling the
				// width.
				resizedHeight = (int) Math.ceil((float) videoHeight
						/ widthRatio);
				resizedWidth = (int) Math.ceil((float) videoWidth
						/ widthRatio);
			}
			//
			// Set the new dimensions.
			//
			setMeasuredDimension(resizedWidth, resizedHeight);
		} else {
			//
			// Use the videoView dimensions as measured.
			//
			super.onMeasure(widthSpec, heightSpec);
		}
	}
}
