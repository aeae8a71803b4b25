/*
 * Turns a three-point curve description into 16 sampled (x, y) pairs. When the middle point sits
 * at an axis-aligned corner of the start and end, sampleCurve replaces it with two controls for a
 * cubic BezierCurve that rounds the corner. Otherwise the middle point becomes the control of a
 * quadratic curve. Either curve is then sampled at 15 even steps of t.
 */
package privabex.engine.client.domain.geometry.bezier;

public class BezierSampler {

	/**
	 * Samples a curve from (x1, y1) through the control point (x2, y2) to (x3, y3) into 16 points.
	 */
	public static float[][] sampleCurve(float x1, float y1, float x2, float y2, float x3,
										   float y3) {
		BezierCurve cv;
		// True when the control shares an x with the start or end and also a y with the start or
		// end, so it forms an axis-aligned corner.
		if (
			(
				(x2 == x3 || x2 == x1)
					&&
					(y2 == y3 || y2 == y1)
			)

		) {
			// Offset pulled in from each end along its leg: the x gap between start and control,
			// or the y gap when they share an x. For start (0,0), corner (10,0) and end (10,10) it
			// is 4.4772.
			float anchorOffsetDistance = 0.44772f *
				(
					x2 != x1 ? (
						(x2 > x1) ? (x2 - x1) :
							(x1 - x2)
					)
						:
						(
							(y2 > y1) ? (y2 - y1) :
								(y1 - y2)
						)
				);
			float newControlX1;
			float newControlY1;
			float newControlX2;
			float newControlY2;
			// Each branch matches one direction of travel and turn; it moves control one from the
			// start toward the corner and control two from the end toward it. Traced with (0,0),
			// (10,0), (10,10): controls (4.4772,0) and (10,5.5228).
			if (
				(
					(x3 > x1)
						&&
						(y3 > y1)
				)
					&&
					(
						(x2 > x1)
							&&
							(y2 < y3)
					)
			) {
				newControlX1 = x1 + anchorOffsetDistance;
				newControlY1 = y1;
				newControlX2 = x3;
				newControlY2 = y3 - anchorOffsetDistance;
			} else if (
				(
					(x3 < x1)
						&&
						(y3 < y1)
				)
					&&
					(
						(x2 > x3)
							&&
							(y2 < y1)
					)
			) {
				newControlX1 = x1;
				newControlY1 = y1 - anchorOffsetDistance;
				newControlX2 = x3 + anchorOffsetDistance;
				newControlY2 = y3;
			} else if (
				(
					(x3 < x1)
						&&
						(y3 > y1)
				)
					&&
					(
						(x2 > x3)
							&&
							(y2 > y1)
					)
			) {
				newControlX1 = x1;
				newControlY1 = y1 + anchorOffsetDistance;
				newControlX2 = x3 + anchorOffsetDistance;
				newControlY2 = y3;
			} else if (
				(
					(x3 > x1)
						&&
						(y3 < y1)
				)
					&&
					(
						(x2 > x1)
							&&
							(y2 > y3)
					)
			) {
				newControlX1 = x1 + anchorOffsetDistance;
				newControlY1 = y1;
				newControlX2 = x3;
				newControlY2 = y3 + anchorOffsetDistance;
			} else if (
				(
					(x3 < x1)
						&&
						(y3 < y1)
				)
					&&
					(
						(x2 < x1)
							&&
							(y2 > y3)
					)
			) {
				newControlX1 = x1 - anchorOffsetDistance;
				newControlY1 = y1;
				newControlX2 = x3;
				newControlY2 = y3 + anchorOffsetDistance;
			} else if (
				(
					(x3 > x1)
						&&
						(y3 > y1)
				)
					&&
					(
						(x2 < x3)
							&&
							(y2 > y1)
					)
			) {
				newControlX1 = x1;
				newControlY1 = y1 + anchorOffsetDistance;
				newControlX2 = x3 - anchorOffsetDistance;
				newControlY2 = y3;
			} else if (
				(
					(x3 > x1)
						&&
						(y3 < y1)
				)
					&&
					(
						(x2 < x3)
							&&
							(y2 < y1)
					)
			) {
				newControlX1 = x1;
				newControlY1 = y1 - anchorOffsetDistance;
				newControlX2 = x3 - anchorOffsetDistance;
				newControlY2 = y3;
			} else if (
				(
					(x3 < x1)
						&&
						(y3 > y1)
				)
					&&
					(
						(x2 < x1)
							&&
							(y2 < y3)
					)
			) {
				newControlX1 = x1 - anchorOffsetDistance;
				newControlY1 = y1;
				newControlX2 = x3;
				newControlY2 = y3 - anchorOffsetDistance;
			} else {
				// Reached whenever start and end share an x or a y, since every branch needs both
				// to differ strictly, or when the control lies on no matched side. Both controls
				// then sit on the endpoints, so the cubic traces the straight segment.
				newControlX1 = x1;
				newControlY1 = y1;
				newControlX2 = x3;
				newControlY2 = y3;
			}
			cv = new BezierCurve(
				new Vector2(x1, y1),
				new Vector2(newControlX1, newControlY1),
				new Vector2(newControlX2, newControlY2),
				new Vector2(x3, y3)
			);
		} else {
			cv = new BezierCurve(new Vector2(x1, y1), new Vector2(x2, y2), new Vector2(x3, y3));
		}
		Vector2 previousPoint = new Vector2();
		Vector2 nextPoint = new Vector2();
		// Row 0 is the start copied exactly; row i+1 is the curve at t = (i+1)/15, so row 5 is at
		// t = 1/3 and row 15 at t = 1, the end point.
		float[][] ret = new float[16][2];
		ret[0][0] = x1;
		ret[0][1] = y1;
		for (int i = 0; i < 15; i++) {
			float tPrevious = i / 15f;
			float tNext = (i + 1) / 15f;
			cv.evaluateInto(previousPoint, tPrevious);
			cv.evaluateInto(nextPoint, tNext);
			ret[i + 1][0] = nextPoint.x;
			ret[i + 1][1] = nextPoint.y;
		}
		return ret;
	}

}
