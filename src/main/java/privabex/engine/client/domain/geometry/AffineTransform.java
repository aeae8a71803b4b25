package privabex.engine.client.domain.geometry;

import java.io.Serializable;

import privabex.engine.client.domain.map.Position;

/**
 * The {@code AffineTransform} class represents a 2D affine transform
 * that performs a linear mapping from 2D coordinates to other 2D
 * coordinates that preserves the "straightness" and
 * "parallelness" of lines.  Affine transformations can be constructed
 * using sequences of translations, flips, scaling, and rotations.
 * <p>
 * The following equations are used to transform 2D coordinates from the
 * source coordinate system to the destination coordinate system:
 * <pre>
 *    x' = m00 * x + m01 * y + m02
 *    y' = m10 * x + m11 * y + m12
 * </pre>
 */
public class AffineTransform implements Serializable {

    /**
     * This constant indicates that the transform is an identity transform.
     */
    public static final int TYPE_IDENTITY = 0;

    /**
     * This constant indicates that the transform can be represented as a
     * non-zero translation only.
     */
    public static final int TYPE_TRANSLATION = 1;

    /**
     * This constant indicates that the type of transform is isotropic
     * scale and can be represented as a non-zero scale and a
     * translation in that order.
     */
    public static final int TYPE_UNIFORM_SCALE = 2;

    /**
     * This constant indicates that the type of transform is general
     * scale and can be represented as a translation followed by a non-zero
     * scale.
     */
    public static final int TYPE_GENERAL_SCALE = 4;

    /**
     * A flag used in conjunction with the TYPE_UNIFORM_SCALE and the
     * TYPE_GENERAL_SCALE flags to indicate that the transform can also be
     * expressed as a quadrant rotation by some multiple of 90 degrees,
     * followed by a non-zero uniform or general scale, respectively.
     */
    public static final int TYPE_QUADRANT_ROTATION = 8;

    /**
     * This constant indicates that this transform can be represented as
     * a rotation by an arbitrary angle.
     */
    public static final int TYPE_GENERAL_ROTATION = 16;

    /**
     * The TYPE_GENERAL_TRANSFORM flag is used for all transforms that do
     * not fall into any of the other computable categories.
     */
    public static final int TYPE_GENERAL_TRANSFORM = 32;

    /**
     * The TYPE_ROTATION flag used for TYPE_QUADRANT_ROTATION or
     * TYPE_GENERAL_ROTATION types.
     *
     * @see AffineTransform#TYPE_QUADRANT_ROTATION
     * @see AffineTransform#TYPE_GENERAL_ROTATION
     */
    public static final int TYPE_MASK_ROTATION = TYPE_QUADRANT_ROTATION
            | TYPE_GENERAL_ROTATION;

    /**
     * The TYPE_FLIP flag indicates a transform negative determinant,
     * which denotes flip.
     */
    public static final int TYPE_FLIP = 64;

    /**
     * The TYPE_MASK_SCALE used for TYPE_UNIFORM_SCALE, and TYPE_GENERAL_SCALE
     * categories.
     *
     * @see AffineTransform#TYPE_UNIFORM_SCALE
     * @see AffineTransform#TYPE_GENERAL_SCALE
     */
    public static final int TYPE_MASK_SCALE = TYPE_UNIFORM_SCALE
            | TYPE_GENERAL_SCALE;

    /**
     * Tolerance below which a value is treated as zero.
     */
    static final double ZERO = 1E-10;

    /**
     * This constant indicates that the type of the transform is unknown.
     */
    static final int TYPE_UNKNOWN = -1;

    /**
     * The type is initialized to TYPE_IDENTITY and set to TYPE_UNKNOWN
     * whenever the matrix is changed.
     */
    transient int type = TYPE_IDENTITY;

    /**
     * Fixed so that serialized instances stay readable. The type field is transient, so it is not
     * written with the matrix.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The m0x elements feed x' and the m1x elements feed y'. m02 and m12 are the translation.
     */
    double m00, m10;
    double m01, m11;
    double m02, m12;

    /**
     * Constructs a new AffineTransform representing the Identity transform.
     */
    public AffineTransform() {
        // Unit diagonal, no shear and no translation. The type stays TYPE_IDENTITY from its
        // initializer.
        m00 = m11 = 1.0;
        m10 = m01 = m02 = m12 = 0.0;
    }

    /**
     * Constructs a new {@code AffineTransform}, initialized to the
     * specified 6 values that make up the 3x3 transform matrix.
     *
     * @param m00 the X coordinate scaling element of the 3x3 matrix
     * @param m10 the Y coordinate shearing element of the 3x3 matrix
     * @param m01 the X coordinate shearing element of the 3x3 matrix
     * @param m11 the Y coordinate scaling element of the 3x3 matrix
     * @param m02 the X coordinate translation element of the 3x3 matrix
     * @param m12 the Y coordinate translation element of the 3x3 matrix
     */
    public AffineTransform(final double m00, final double m10,
            final double m01, final double m11, final double m02, final double m12) {
        // The values are arbitrary, so the type cannot be assumed and is marked unknown.
        this.type = TYPE_UNKNOWN;
        this.m00 = m00;
        this.m10 = m10;
        this.m01 = m01;
        this.m11 = m11;
        this.m02 = m02;
        this.m12 = m12;
    }

    /**
     * Constructs a new {@code AffineTransform} from an existing
     * {@code AffineTransform}.
     *
     * @param Tx
     *            the {@code AffineTransform} to copy
     */
    public AffineTransform(final AffineTransform Tx) {
        // The cached type is copied along with the matrix because both describe the same values.
        type = Tx.type;
        m00 = Tx.m00;
        m10 = Tx.m10;
        m01 = Tx.m01;
        m11 = Tx.m11;
        m02 = Tx.m02;
        m12 = Tx.m12;
    }

    /**
     * Returns an {@code AffineTransform} object representing a
     * rotation transformation. The matrix representing the returned
     * {@code AffineTransform} is:
     *
     * <pre>
     *     [   cos(theta)    -sin(theta)    0   ]
     *     [   sin(theta)     cos(theta)    0   ]
     *     [       0              0         1   ]
     * </pre>
     *
     * @param theta
     *            the angle of rotation in radians
     * @return an {@code AffineTransform} object that rotates
     *         coordinates by the specified angle about the origin.
     */
    public static AffineTransform rotation(final double theta) {
        // setToRotation overwrites all six elements, including the translation.
        final AffineTransform Tx = new AffineTransform();
        Tx.setToRotation(theta);
        return Tx;
    }

    /**
     * Concatenates an {@code AffineTransform} {@code Tx} to
     * this {@code AffineTransform} Cx in the most commonly useful
     * way to provide a new user space that is mapped to the former user
     * space by {@code Tx}. Cx is updated to perform the combined
     * transformation. Transforming a point p by the updated transform Cx' is
     * equivalent to first transforming p by {@code Tx} and then
     * transforming the result by the original transform Cx. In matrix notation,
     * if this transform Cx is represented by the matrix [this] and
     * {@code Tx} is represented by the matrix [Tx] then this method
     * does the following:
     *
     * <pre>
     * [this] = [this] x [Tx]
     * </pre>
     *
     * @param Tx
     *            the {@code AffineTransform} object to be
     *            concatenated with this {@code AffineTransform}
     *            object.
     */
    public void concatenate(final AffineTransform Tx) {
        // multiply takes its right-hand operand first, so passing Tx and then this yields [this] x
        // [Tx]. Points go through Tx first and then through the old transform. Swapping the
        // arguments would apply them in the opposite order.
        setFrom(multiply(Tx, this));
    }

    /**
     * Returns the determinant of the matrix representation of the
     * transform. The determinant is useful both to determine if the
     * transform can be inverted and to get a single value representing
     * the combined X, Y scaling of the transform.
     * <p>
     * If the determinant is non-zero, then this transform is
     * invertible and {@code inverseTransform} can be used.
     * If the determinant is zero then this transform can not be
     * inverted since the transform maps all input coordinates onto a
     * line or a point.
     * If the determinant is near enough to zero then inversion of
     * this transform will introduce large errors caused by
     * floating point arithmetic rounding effects.
     * </p>
     * <p>
     * The determinant is computed as follows:
     * </p>
     *
     * <pre>
     *        | m00  m10 |
     *        | m01  m11 |
     * </pre>
     *
     * @return the determinant of the matrix representing this transform.
     */
    public double determinant() {
        // For example, a 90 degree rotation (m00 = m11 = 0, m01 = -1, m10 = 1) gives 0*0 - (-1)*1
        // = 1, and a uniform scale by 2 gives 4.
        return (m00 * m11 - m01 * m10);
    }

    /**
     * Returns the X coordinate scaling element (m00) of the 3x3
     * affine transformation matrix.
     *
     * @return a double value that is the X coordinate of the scaling element
     *         of the affine transformation matrix.
     */
    public double getM00() {
        return m00;
    }

    /**
     * Returns the Y coordinate scaling element (m11) of the 3x3
     * affine transformation matrix.
     *
     * @return a double value that is the Y coordinate of the scaling element
     *         of the affine transformation matrix.
     */
    public double getM11() {
        return m11;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param obj
     *            the reference object with which to compare this
     *            object
     * @return {@code true} if the specified {@code Object} is an
     *         {@code AffineTransform} with the same matrix values;
     *         {@code false} otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        // Only matrix values are compared and the cached type is ignored. Because == is used, NaN
        // elements never match and 0.0 equals -0.0.
        if (obj == this) {
            return true;
        }
        if (obj instanceof AffineTransform) {
            final AffineTransform a = (AffineTransform) obj;

            return (m00 == a.m00 && m01 == a.m01 && m02 == a.m02
                    && m10 == a.m10 && m11 == a.m11 && m12 == a.m12);
        }

        return false;
    }

    /**
     * Returns the Y coordinate shearing element (m10) of the 3x3
     * affine transformation matrix.
     *
     * @return a double value that is the Y coordinate of the shearing element
     *         of the affine transformation matrix.
     */
    public double getM10() {
        return m10;
    }

    /**
     * Returns the X coordinate shearing element (m01) of the 3x3
     * affine transformation matrix.
     *
     * @return a double value that is the X coordinate of the shearing element
     *         of the affine transformation matrix.
     */
    public double getM01() {
        return m01;
    }

    /**
     * Returns the X coordinate of the translation element (m02) of
     * the 3x3 affine transformation matrix.
     *
     * @return a double value that is the X coordinate of the translation
     *         element of the affine transformation matrix.
     */
    public double getM02() {
        return m02;
    }

    /**
     * 
     * @return a hash code for this object.
     */
    @Override
    public int hashCode() {
        // The value is constant, so any two transforms that are equal under equals share a hash
        // code whatever their elements are.
        return 1;
    }

    /**
     * Returns the Y coordinate of the translation element (m12) of
     * the 3x3 affine transformation matrix.
     *
     * @return a double value that is the Y coordinate of the translation
     *         element of the affine transformation matrix.
     */
    public double getM12() {
        return m12;
    }

    /**
     * Inverse transforms the specified position.
     *
     * @param src
     *            the position to transform by the inverse of this transform
     * @return a new position holding the rounded result
     * @throws RuntimeException
     *             if the matrix cannot be inverted
     */
    public Position inverseTransform(final Position src) {
        final double det = determinant();
        // A determinant within ZERO of zero is treated as singular. Dividing by it below would
        // give huge or infinite coordinates.
        if (Math.abs(det) < ZERO) {
            throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(78.0), (char) (int) Math.abs(111L),
                    'n', 'i', (char) (int) Math.abs(110.0F), (char) Math.abs(118), (char) Math.abs(101),
                    (char) Math.abs(114), 't', (char) (int) Math.abs(105.0), (char) (int) Math.abs(98L),
                    (char) (int) Math.abs(108.0), 'e', (char) Math.abs(84), (char) (int) Math.abs(114L), 'a',
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), 'm', (char) (int) Math.abs(69.0), 'x',
                    (char) Math.abs(99), (char) (int) Math.abs(101L), (char) (int) Math.abs(112.0F), 't', 'i',
                    (char) Math.abs(111), 'n'}));
        }

        // The translation is undone first, and then the inverse of the 2x2 part is applied by
        // Cramer's rule. With the 90 degree rotation above, (0, 2) gives x = 0, y = 2, and the
        // result is ((0*0 - 2*(-1))/1, (2*0 - 0*1)/1) = (2, 0).
        final double x = src.getRoundedX() - m02;
        final double y = src.getRoundedY() - m12;
        // Inputs are already rounded and outputs are rounded to int. A transform followed by
        // inverseTransform can therefore land one unit off when the matrix scales by non-integers.
        return new Position((int) Math.round((x * m11 - y * m01) / det),
                (int) Math.round((y * m00 - x * m10) / det));
    }

    /**
     * Multiplies together the two specified AffineTransforms and
     * returns the result.
     *
     * Note that in matrix notation, the first AffineTransform
     * corresponds to the right-hand operand and the second
     * AffineTransform corresponds to the left-hand operand.
     *
     * @param t1
     *            the first {@code AffineTransform} object
     * @param t2
     *            the second {@code AffineTransform} object
     * @return an {@code AffineTransform} that is the result of
     *         multiplying the two input {@code AffineTransform}
     *         objects.
     */
    AffineTransform multiply(final AffineTransform t1, final AffineTransform t2) {
        // t1 is the right-hand operand. Each linear element is a row of t2 times a column of t1,
        // and the translation is t2 applied to t1's translation plus t2's own.
        final double m0, m1, m2;
        final double mt00 = t1.m00;
        final double mt01 = t1.m01;
        final double mt02 = t1.m02;
        final double mt10 = t1.m10;
        final double mt11 = t1.m11;
        final double mt12 = t1.m12;
        final double mx00 = t2.m00;
        final double mx01 = t2.m01;
        final double mx02 = t2.m02;
        final double mx10 = t2.m10;
        final double mx11 = t2.m11;
        final double mx12 = t2.m12;

        m0 = mt00 * mx00 + mt10 * mx01;
        m1 = mt00 * mx10 + mt10 * mx11;
        m2 = mt01 * mx00 + mt11 * mx01;
        final double m3 = mt01 * mx10 + mt11 * mx11;
        final double m4 = mx00 * mt02 + mx01 * mt12 + mx02;
        final double m5 = mx10 * mt02 + mx11 * mt12 + mx12;
        // The six-value constructor is used, so the result's type is TYPE_UNKNOWN.
        return new AffineTransform(m0, m1, m2, m3, m4, m5);
    }

    /**
     * Rotates the Cartesian space.
     * <p>
     * Convenience method that calls the more general "concatenate" method
     * with a rotation {@code AffineTransform}.
     *
     * @param theta
     *            the angle of rotation in radians
     */
    public void rotate(final double theta) {
        // The rotation is about the origin and is applied before the existing transform.
        concatenate(rotation(theta));
    }

    /**
     * Sets this transform to a rotation transformation. The matrix representing
     * this transform becomes:
     * 
     * <pre>
     * [   cos(theta)    -sin(theta)    0   ]
     * [   sin(theta)     cos(theta)    0   ]
     * [       0              0         1   ]
     * </pre>
     * 
     * Sine and cosine values within {@code ZERO} of zero are snapped to
     * exact quadrant values.
     * 
     * @param theta
     *            an angle that specifies the angle of rotation in radians
     */
    public void setToRotation(final double theta) {
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);

        // At multiples of pi/2, Math.sin and Math.cos return tiny nonzero values instead of exact
        // zeros. Snapping keeps quadrant rotations exact, so rounded positions and equals
        // comparisons are not disturbed by the residue. For example, theta = pi/2 yields exactly
        // cos = 0 and sin = 1.
        if (Math.abs(cos) < ZERO) {
            cos = 0.0;
            sin = sin > 0.0 ? 1.0 : -1.0;
        } else if (Math.abs(sin) < ZERO) {
            sin = 0.0;
            cos = cos > 0.0 ? 1.0 : -1.0;
        }

        this.m00 = cos;
        this.m11 = cos;
        // (1, 0) maps to (cos, sin) and (0, 1) maps to (-sin, cos).
        this.m01 = -sin;
        this.m10 = sin;
        // Any previous translation is discarded, because this replaces the whole matrix instead of
        // composing with it.
        this.m02 = 0.0;
        this.m12 = 0.0;
        this.type = TYPE_UNKNOWN;
    }

    /**
     * Sets this transform to the matrix specified by the 6 double precision
     * values.
     *
     * @param m00
     *            the X coordinate scaling element of the 3x3 matrix
     * @param m10
     *            the Y coordinate shearing element of the 3x3 matrix
     * @param m01
     *            the X coordinate shearing element of the 3x3 matrix
     * @param m11
     *            the Y coordinate scaling element of the 3x3 matrix
     * @param m02
     *            the X coordinate translation element of the 3x3 matrix
     * @param m12
     *            the Y coordinate translation element of the 3x3 matrix
     */
    public void setTransform(final double m00, final double m10,
            final double m01, final double m11, final double m02, final double m12) {
        // Every matrix change invalidates the cached type.
        this.type = TYPE_UNKNOWN;
        this.m00 = m00;
        this.m10 = m10;
        this.m01 = m01;
        this.m11 = m11;
        this.m02 = m02;
        this.m12 = m12;
    }

    /**
     * Sets this transform to a copy of the transform in the specified
     * {@code AffineTransform} object.
     * @param Tx the {@code AffineTransform} object from which to copy the transform
     */
    public void setFrom(final AffineTransform Tx) {
        type = Tx.type;
        setTransform(Tx.m00, Tx.m10, Tx.m01, Tx.m11, Tx.m02, Tx.m12);
    }

    /**
     * Transforms the specified position.
     *
     * @param src
     *            the position to transform
     * @return a new position holding the rounded result
     */
    public Position transform(final Position src) {
        // Only the rounded coordinates are read, so any fraction in src is lost before the
        // mapping, and the result is rounded to int as well. For example, a 90 degree rotation
        // maps (2, 0) to (0, 2).
        final double x = src.getRoundedX(), y = src.getRoundedY();
        return new Position((int) Math.round(m00 * x + m01 * y + m02),
                (int) Math.round(x * m10 + y * m11 + m12));
    }

    /**
     * Returns a {@code String} that represents the value of this
     * {@link Object}.
     */
    @Override
    public String toString() {
        // Lists the first row (m00, m01, m02) and then the second row (m10, m11, m12).
        return getClass().getName() + new String(new char[]{(char) (int) Math.abs(91.0), (char) (int) Math.abs(91.0)})
                + m00 + new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32)}) + m01
                + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0)}) + m02
                + new String(new char[]{(char) (int) Math.abs(93.0), ',', (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(91.0)}) + m10
                + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L)}) + m11
                + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32)}) + m12
                + new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(93.0)});
    }

}
