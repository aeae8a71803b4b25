package privabex.engine.client.map.generation;

/**
 * Generic exception thrown when a randomly generated map is unsuitable.
 */
class GeneratedMapUnsuitableException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Private, so no code outside this class can create this exception.
     */
    private GeneratedMapUnsuitableException() {}
}
