/*
 * A LinearLayout that paints a voice-recording indicator behind its children: a white circle
 * always, plus a blurred halo and a colored disc while recording. Callers pick the mode with
 * setState and pass volume levels to animateRadius. That method animates the radius through
 * setCurrentRadius, which invalidates the view so onDraw repaints. The smallest radius comes from
 * the first child's width after layout, and the largest from half the view's size.
 */
package com.selmedor.danawahybride.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.sktelecom.Selmedor.Main.R;

public class VoiceLayout extends LinearLayout {

	private static final String TAG = VoiceLayout.class.getName();
	/**
	 * Starts stopped, but the white paint keeps the recording shadow from initPaints until
	 * setState is first called.
	 */
	private int state = STATE_STOP;
	public static final int STATE_RECORDING = 0;
	public static final int STATE_STOP = 2;
	public static final int STATE_COMPLETE = 3;
	private Paint whitePaint, currentPaint, blurPaint;
	private float minRadius;
	private float maxRadius;
	private float currentRadius;
	private AnimatorSet radiusAnimator = new AnimatorSet();
	/**
	 * Pixel sizes converted from dp. They are set in field initializers, which run before the
	 * constructor body, so initPaints can use them.
	 */
	private final int recordingShadowRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
	private final int shadowRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
	private final int blurRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

	public VoiceLayout(Context context) {
		super(context);
		initPaints();
	}

	public VoiceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public VoiceLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		// Shadow layers and blur mask filters on shapes need software rendering on many Android
		// versions.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		whitePaint = new Paint();
		whitePaint.setAntiAlias(true);
		whitePaint.setColor(ContextCompat.getColor(FacebookSdk.getApplicationContext(), R.color.voice_record_color_white));
		whitePaint.setShadowLayer(recordingShadowRadius, 0, 0, 0xCC1887F0);

		currentPaint = new Paint();
		currentPaint.setAntiAlias(true);
		currentPaint.setColor(ContextCompat.getColor(FacebookSdk.getApplicationContext(), R.color.voice_record_color_current));

		blurPaint = new Paint();
		blurPaint.setColor(0x1A1887F0);
		blurPaint.setStyle(Paint.Style.FILL);
		blurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER));
	}

	public void animateRadius(float volume) {
		// Any volume from 0.9 up counts as full. With minRadius 50 and maxRadius 100, volume 0.5
		// gives 75 and volume 0.95 gives 100.
		if (volume >= 0.9f) {
			volume = 1.0f;
		}

		// Map the volume onto the range between the minimum and maximum radius
		float targetRadius = (maxRadius - minRadius) * volume + minRadius;
		// Keeps the target within the radius range when the volume is negative or above 1.
		if (targetRadius > maxRadius) {
			targetRadius = maxRadius;
		} else if (targetRadius < minRadius) {
			targetRadius = minRadius;
		}

		// Skips starting an animation when the disc is already at the target size.
		if (targetRadius == currentRadius) return;

		if (radiusAnimator.isRunning()) {
			radiusAnimator.cancel();
		}

		// The animator finds setCurrentRadius by the "CurrentRadius" property name, so renaming
		// that setter breaks the animation. Each run starts from the present radius, so a
		// cancelled run continues smoothly. A new set each time keeps earlier runs from replaying.
		radiusAnimator = new AnimatorSet();
		radiusAnimator.playSequentially(ObjectAnimator.ofFloat(this, "CurrentRadius", getCurrentRadius(), targetRadius).setDuration(150));
		radiusAnimator.start();
	}

	public float getCurrentRadius() {
		return currentRadius;
	}

	public int getState() {
		return state;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Paints from back to front: the halo, then the volume disc, then the white circle over
		// its center.
		if (state == STATE_RECORDING) {
			canvas.drawCircle(width / 2, height / 2, currentRadius, blurPaint);
			canvas.drawCircle(width / 2, height / 2, currentRadius, currentPaint);
			canvas.drawCircle(width / 2, height / 2, minRadius, whitePaint);
		} else if (state == STATE_STOP) {
			// The stopped and complete states draw the same circle; only the shadow set in
			// setState differs.
			canvas.drawCircle(width / 2, height / 2, minRadius, whitePaint);
		} else if (state == STATE_COMPLETE) {
			canvas.drawCircle(width / 2, height / 2, minRadius, whitePaint);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ImageView centerIcon = (ImageView) getChildAt(0);

		if (centerIcon != null) {
			// Posting waits until the child has been laid out, because widths are still zero at
			// inflation. For a child 100 px wide at density 2, minRadius is 50 + 28 = 78.
			centerIcon.post(new Runnable() {
				@Override
				public void run() {
					int extraSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
					minRadius = (getChildAt(0).getWidth() / 2 + extraSize);
					// Sets maxRadius to half the width only; onSizeChanged uses the smaller side
					// instead.
					maxRadius = (getWidth() / 2);
					currentRadius = minRadius;
				}
			});
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Half of the smaller side, using integer division. A 300x200 view gives 100.
		maxRadius = Math.min(w, h) / 2;
		Log.d(TAG, "MaxRadius: " + maxRadius);
	}

	/**
	 * The animator calls this on every frame, and invalidate schedules the repaint.
	 */
	public void setCurrentRadius(float radius) {
		currentRadius = radius;
		invalidate();
	}

	public void setState(int state) {
		this.state = state;

		if (state == STATE_RECORDING) {
			whitePaint.setShadowLayer(recordingShadowRadius, 0, 0, 0xCC1887F0);
		} else if (state == STATE_STOP) {
			whitePaint.setShadowLayer(shadowRadius, 0, 0, 0x40282828);
		} else if (state == STATE_COMPLETE) {
			whitePaint.setShadowLayer(shadowRadius, 0, 0, 0xCC1887F0);
			// Complete cancels any radius animation in progress.
			if (radiusAnimator.isRunning()) {
				radiusAnimator.cancel();
			}
		}
		invalidate();
	}
}
