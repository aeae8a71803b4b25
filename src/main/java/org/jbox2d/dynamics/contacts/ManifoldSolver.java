/*
 * Turns one point of a contact position constraint into world-space values that a position solver
 * reads back: a unit normal pointing from body A toward body B, a contact point stored in
 * midpoint, and a signed separation where a negative value means overlap. Each call overwrites all
 * three fields, so one instance can be reused point by point as long as its results are read
 * before the next call.
 */
package org.jbox2d.dynamics.contacts;

import org.jbox2d.common.Rot;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;

class ManifoldSolver {
    public final Vec2 normal;
    public final Vec2 midpoint;
    public float separation;

    ManifoldSolver() {
        normal = new Vec2();
        midpoint = new Vec2();
    }

    /**
     * indexA picks the clip point from input.localPoints. It is read before the switch, so it must
     * be a valid index even for CIRCLES, which ignores it. A type other than the three cases
     * leaves every field as the previous call left it.
     */
    public void computeManifold(ContactPositionConstraint input, Transform xfA, Transform xfB, int indexA) {
        float d;
        Rot rA = xfA.q;
        Rot rB = xfB.q;
        Vec2 clipPoint = input.localPoints[indexA];

        switch (input.type) {
            case CIRCLES: {
                Vec2 localPointA = input.localPoint;
                Vec2 localPointB = input.localPoints[0];

                Vec2 pointA = new Vec2();
                Vec2 pointB = new Vec2();

                // Each pair of lines maps a local point to world space as q * local + p, where the
                // rotation q is stored as cosine c and sine s.
                pointA.x = (rA.c * localPointA.x - rA.s * localPointA.y) + xfA.p.x;
                pointA.y = (rA.s * localPointA.x + rA.c * localPointA.y) + xfA.p.y;
                pointB.x = (rB.c * localPointB.x - rB.s * localPointB.y) + xfB.p.x;
                pointB.y = (rB.s * localPointB.x + rB.c * localPointB.y) + xfB.p.y;

                normal.x = pointB.x - pointA.x;
                normal.y = pointB.y - pointA.y;
                normal.normalize();
                midpoint.x = 0.5f * (pointA.x + pointB.x);
                midpoint.y = 0.5f * (pointA.y + pointB.y);

                // Because normal is the unit direction of pointB - pointA, d is the distance
                // between the centres. For example, centres (0,0) and (3,4) with radii 1 and 2
                // give d = 5, separation 2 and midpoint (1.5, 2).
                d = normal.x * (pointB.x - pointA.x) + normal.y * (pointB.y - pointA.y);
                separation = d - input.radiusA - input.radiusB;
                break;
            }
            case FACE_A: {
                Vec2 localNormal = input.localNormal;
                Vec2 localPoint = input.localPoint;
                normal.x = rA.c * localNormal.x - rA.s * localNormal.y;
                normal.y = rA.s * localNormal.x + rA.c * localNormal.y;

                Vec2 pointA = new Vec2();
                Vec2 pointB = new Vec2();

                pointA.x = (rA.c * localPoint.x - rA.s * localPoint.y) + xfA.p.x;
                pointA.y = (rA.s * localPoint.x + rA.c * localPoint.y) + xfA.p.y;
                pointB.x = (rB.c * clipPoint.x - rB.s * clipPoint.y) + xfB.p.x;
                pointB.y = (rB.s * clipPoint.x + rB.c * clipPoint.y) + xfB.p.y;

                // This is the signed distance of B's clip point in front of A's face plane,
                // measured along the face normal. The contact point reported is the clip point
                // itself, not a midpoint.
                d = normal.x * (pointB.x - pointA.x) + normal.y * (pointB.y - pointA.y);
                separation = d - input.radiusA - input.radiusB;
                midpoint.x = pointB.x;
                midpoint.y = pointB.y;

                break;
            }
            case FACE_B: {
                Vec2 localNormal = input.localNormal;
                Vec2 localPartialPoint = input.localPoint;

                normal.x = rB.c * localNormal.x - rB.s * localNormal.y;
                normal.y = rB.s * localNormal.x + rB.c * localNormal.y;

                Vec2 localPointA = new Vec2();
                Vec2 localPointB = new Vec2();

                localPointB.x = (rB.c * localPartialPoint.x - rB.s * localPartialPoint.y) + xfB.p.x;
                localPointB.y = (rB.s * localPartialPoint.x + rB.c * localPartialPoint.y) + xfB.p.y;
                localPointA.x = (rA.c * clipPoint.x - rA.s * clipPoint.y) + xfA.p.x;
                localPointA.y = (rA.s * clipPoint.x + rA.c * clipPoint.y) + xfA.p.y;

                // Here the face belongs to B, so the distance is measured from B's plane to A's
                // clip point, and A's clip point becomes the contact point.
                d = normal.x * (localPointA.x - localPointB.x) + normal.y * (localPointA.y - localPointB.y);

                separation = d - input.radiusA - input.radiusB;
                midpoint.x = localPointA.x;
                midpoint.y = localPointA.y;

                // The normal is flipped only after separation is computed, so the reported normal
                // points from A toward B as in the other two cases.
                normal.x *= -1;
                normal.y *= -1;

                break;
            }
        }
    }

}
