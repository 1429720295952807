/*
 * Custom view that loops a Movie, scaled uniformly to fit the display and centred, and redraws
 * itself continuously.
 */
package com.elvotix.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class GIFView extends View {

	private Movie mMovie;
	private long mMovieStart;
	private Paint p;

	private float scale = 1;

	private float x=0;
	private float y=0;

	@SuppressLint("NewApi")
	public GIFView(Context context, Movie movie) {

		super(context);
		setFocusable(true);
		mMovie = movie;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		p = new Paint();
		p.setAntiAlias(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// From Honeycomb on, when hardware acceleration became available, this view is drawn
			// on a software layer.
			setLayerType(View.LAYER_TYPE_SOFTWARE, p);
		}
		try
		{

			//real width is mMovie.width(), real height is mMovie.height()

			float scalex = width / (float)mMovie.width();
			float scaley = height / (float)mMovie.height();

			// The smaller ratio makes both sides fit. On a 1080x1920 display, a 200x100 movie
			// gives ratios of 5.4 and 19.2, so scale is 5.4.
			scale = Math.min(scalex, scaley);

			Log.w("width: ", ""+mMovie.width()*scale);
			Log.w("height: ", ""+height);

			// The offsets are divided by scale because onDraw scales the canvas before drawing. In
			// the example above x is 0 and y is (1920 - 540) / 2 / 5.4, about 127.8.
			x = (width - mMovie.width()*scale) / 2 / scale;
			y = (height - mMovie.height()*scale) / 2 / scale;

			Log.w("height: ", ""+y);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}



	}

	public int getDuration() {
		return mMovie != null ? mMovie.duration() : -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.drawColor(Color.TRANSPARENT);

		long now = SystemClock.uptimeMillis();

		// The animation clock starts on the first draw, not at construction.
		if (mMovieStart == 0) {
			mMovieStart = now;
		}

		if (mMovie != null) {

			int dur = mMovie.duration();
			// A zero duration would make the modulo below divide by zero, so such movies loop on a
			// 1000 ms period.
			if (dur == 0) {
				dur = 1000;
			}

			// Wraps elapsed time into one loop: with a duration of 1500 ms and 4000 ms elapsed,
			// the frame at 1000 ms is shown.
			int relTime = (int) ((now - mMovieStart) % dur);

			mMovie.setTime(relTime);

			canvas.scale(scale, scale);


			mMovie.draw(canvas, x, y);

			// Requests the next draw at once, which keeps the animation running for as long as a
			// movie is set.
			invalidate();
		}

	}
}
