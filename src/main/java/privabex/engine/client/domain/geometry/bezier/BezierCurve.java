/*
 * Evaluates a Bezier curve of degree one, two or three over any vector type that implements
 * Vector, writing each result into a vector the caller supplies instead of allocating one. The
 * constructor keeps two to four control points and clones the first point into scratch vectors.
 * evaluateInto then picks linearPoint, quadraticPoint or cubicPoint by the point count, passing
 * scratchA as the temporary that holds each weighted term before it is added.
 */
package privabex.engine.client.domain.geometry.bezier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BezierCurve<T extends Vector<T>> {

	/**
	 * Created by cloning the first control point, so it has the caller's concrete vector type
	 * without needing a factory.
	 */
	private T scratchA;
	private T scratchB;
	private T scratchC;

	/**
	 * Control points in curve order: start, any controls, then end; the list size alone picks the
	 * degree in evaluateInto.
	 */
	public List<T> points;

	public BezierCurve(T... points) {
		this.points = new ArrayList<T>();
		this.points.addAll(Arrays.asList(points));

		// Fewer than two or more than four points match no formula below, so construction stops
		// here.
		if (points.length < 2 || points.length > 4)
			throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(79.0F), 'n', 'l',
                    (char) (int) Math.abs(121.0F), ' ', (char) Math.abs(102), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(115), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(44.0F), (char) Math.abs(32), 's', (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0), (char) Math.abs(110), 'd', ' ', 'a',
                    (char) (int) Math.abs(110.0), 'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
                    (char) Math.abs(104), (char) Math.abs(105), 'r', 'd', (char) (int) Math.abs(32.0),
                    (char) Math.abs(100), (char) (int) Math.abs(101.0F), 'g', 'r', (char) Math.abs(101),
                    (char) (int) Math.abs(101.0), (char) Math.abs(32), 'B', (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(122L), (char) (int) Math.abs(105L), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), 'c', 'u', 'r',
                    (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) (int) Math.abs(115L), ' ', 'a',
                    (char) (int) Math.abs(114.0F), 'e', ' ', 's', (char) (int) Math.abs(117L),
                    (char) (int) Math.abs(112L), 'p', 'o', 'r', (char) Math.abs(116), (char) (int) Math.abs(101.0), 'd',
                    '.'}));


		if (scratchA == null)
			scratchA = points[0].cpy();
		if (scratchB == null)
			scratchB = points[0].cpy();
		if (scratchC == null)
			scratchC = points[0].cpy();

		this.points.clear();
		this.points.addAll(Arrays.asList(points));

	}

	/**
	 * Blends as p0·(1−t) + p1·t; with p0 = (0,0), p1 = (4,8) and t = 0.25 this gives (1,2). out is
	 * overwritten before p1 and scratch are read, so it must be a separate vector from both.
	 */
	public static <T extends Vector<T>> T linearPoint(T out, float t, T p0, T p1, T scratch) {
		out = out.set(p0).scl(1f - t);
		return out.add(scratch.set(p1).scl(t));
	}

	/**
	 * Quadratic Bernstein weights (1−t)², 2t(1−t) and t²; at t = 0.5 they are 0.25, 0.5 and 0.25.
	 */
	public static <T extends Vector<T>> T quadraticPoint(T out, float t, T p0, T p1, T p2, T scratch) {
		final float invT = 1f - t;
		out = out.set(p0).scl(invT * invT);
		out = out.add(scratch.set(p1).scl(invT * 2f * t));
		return out.add(scratch.set(p2).scl(t * t));
	}

	/**
	 * Cubic weights (1−t)³, 3t(1−t)², 3t²(1−t) and t³; at t = 0.5 they are 0.125, 0.375, 0.375 and
	 * 0.125, summing to one.
	 */
	public static <T extends Vector<T>> T cubicPoint(T out, float t, T p0, T p1, T p2, T p3, T scratch) {
		final float invT = 1f - t;
		final float invT2 = invT * invT;
		final float t2 = t * t;
		out = out.set(p0).scl(invT2 * invT);
		out = out.add(scratch.set(p1).scl(invT2 * 3f * t));
		out = out.add(scratch.set(p2).scl(invT * 3f * t2));
		return out.add(scratch.set(p3).scl(t2 * t));
	}

	/**
	 * t is not clamped; if the public list is resized to a count outside two to four, out comes
	 * back unchanged.
	 */
	public T evaluateInto(T out, float t) {
		int n = points.size();
		if (n == 2)
			linearPoint(out, t, points.get(0), points.get(1), scratchA);
		else if (n == 3)
			quadraticPoint(out, t, points.get(0), points.get(1), points.get(2), scratchA);
		else if (n == 4)
			cubicPoint(out, t, points.get(0), points.get(1), points.get(2), points.get(3), scratchA);
		return out;
	}

}
