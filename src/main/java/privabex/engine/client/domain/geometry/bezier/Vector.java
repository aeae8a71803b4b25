package privabex.engine.client.domain.geometry.bezier;

/** Vector operations used by the Bezier curve evaluation. */
interface Vector<T extends Vector<T>> {

	/**
	 * T is the implementing type itself, so results chain without casts.
	 */
	public T add(T vector);

	public T sub(T other);

	/** Makes this vector equal to OTHER. */
	public T set(T other);

	public T scl(float scalar);

	public T cpy();

}
