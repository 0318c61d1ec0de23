/*
 * Pair of float coordinates, both zero in a new instance.
 */
package acti.data.struct;

public class Point{
	public float x;
	public float y;
}
