package privabex.engine.client.ambush;

/**
 * A task identified by a name.
 */
public abstract class NamedTask {
    /**
     * Fixed at construction; subclasses supply the work in run().
     */
    public final String name;

    public NamedTask(String name) {
        this.name = name;
    }

    public abstract void run();
}
