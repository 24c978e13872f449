/*
 * Projects 3D points onto a canvas with a perspective divide, x' = ofsx + x * scale / z and y' =
 * ofsy - y * scale / z, and draws lines or filled polygons with one shared Paint.
 */
package ceres.maze;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class Draw3 {

	float ofsx = 0;
	float ofsy = 0;
	float scale = 100;
	int colorLine = 0;
	int colorFill = 0;
	float strokeWidth = 0.01f;
	Paint paint;

	public Draw3() {
		paint = new Paint();
		colorLine = 0xFF000000;
		colorFill = 0xFF000000;
	}

	/**
	 * The stroke narrows with the first point's depth but never drops below 1 pixel; with scale
	 * 100 and z 2, x = 1 lands 50 pixels right of ofsx.
	 */
	public void drawLine3(Point3 p0, Point3 p1, Canvas canvas) {
		float lineWidth = strokeWidth * scale / p0.z;
		if (lineWidth < 1) {
			lineWidth = 1;
		}
		paint.setColor(colorLine);
		paint.setStrokeWidth(lineWidth);
		float x0 = ofsx + p0.x * scale / p0.z;
		float y0 = ofsy - p0.y * scale / p0.z;
		float x1 = ofsx + p1.x * scale / p1.z;
		float y1 = ofsy - p1.y * scale / p1.z;
		canvas.drawLine(x0, y0, x1, y1, paint);
	}

	/**
	 * Any point at z 0 aborts the whole polygon, and nothing is filled when colorFill is 0.
	 */
	public void drawPoli3(Point3[] points, Canvas canvas) {
		Path path = new Path();
		if (points.length > 1) {
			float lastX=0;
			float lastY=0;
			for (int i = 0; i < points.length; i++) {
				if(points[i].z==0){
					return;
				}
				float x=ofsx + points[i].x * scale / points[i].z;
				float y=ofsy - points[i].y * scale / points[i].z;
				if (i==0) {
					path.moveTo(x, y);
					lastX=x;
					lastY=y;
				} else {
					path.lineTo(x, y);
				}
			}
			path.lineTo(lastX, lastY);
			paint.setStyle(Paint.Style.FILL);
			if (colorFill != 0) {
				paint.setColor(colorFill);
				canvas.drawPath(path, paint);
			}
		}
	}
}
