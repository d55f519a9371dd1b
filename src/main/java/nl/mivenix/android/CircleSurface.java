/*
 * SurfaceView whose child drawing can be clipped to a circle: setCircle builds a clockwise
 * circular path in view coordinates, and dispatchDraw clips the canvas to it before the children
 * draw.
 */
package nl.mivenix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CircleSurface extends SurfaceView {
	private Path clipPath;
	
	public CircleSurface(Context context) {
		super(context);
		this.setDrawingCacheEnabled(true);
	}

	public CircleSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDrawingCacheEnabled(true);

	}

	
	public CircleSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setDrawingCacheEnabled(true);
	}
	
	public void setCircle(int x,int y,int radius)
	{
		clipPath = new Path();
		clipPath.addCircle(x, y, radius, Path.Direction.CW);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Until setCircle is called, drawing is not clipped; each setCircle call replaces the
		// earlier path.
		if(clipPath!=null)
			canvas.clipPath(clipPath);
		super.dispatchDraw(canvas);
	}

	
}
