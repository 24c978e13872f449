/*
 * Holds a mutable point with three float coordinates.
 */
package ceres.maze;

public class Point3 {
	float x;
	float y;
	float z;
	
	public Point3() {
		x = 0;
		y = 0;
		z = 0;
	}
	
	public Point3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Point3(Point3 p) {
		this.x = p.x;
		this.y = p.y;
		this.z = p.z;
	}
	
	/**
	 * Copies this point's values into p, rather than copying p into this one.
	 */
	public void copy(Point3 p) {
		p.x = x;
		p.y = y;
		p.z = z;
	}
}
