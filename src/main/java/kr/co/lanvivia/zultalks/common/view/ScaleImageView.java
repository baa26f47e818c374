package kr.co.lanvivia.zultalks.common.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers, between its fitted size and four times that.
 */
public class ScaleImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private float scale = 1f;
	private final ScaleGestureDetector detector;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				if (getScaleType() != ScaleType.MATRIX) {
					// Zoom from the fitted image, not from its raw size.
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				float next = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
				matrix.postScale(next / scale, next / scale, d.getFocusX(), d.getFocusY());
				scale = next;
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		return true;
	}
}
