/*
 * Ammo type plus a count of rounds whose reads are checked against a ChecksumRegistry. setCount
 * stores the value and registers a supplier under a fixed key, and getCount verifies that key
 * before returning, both while holding the registry lock. The registry is transient, so the
 * constructor and readObject both go through refreshCount to register the current count with it.
 */
package privabex.engine.client.domain.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.v.ChecksumRegistry;

public class AmmoCount extends Persistable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not written by Java serialization; readObject builds a fresh one.
     */
    private transient ChecksumRegistry valueManager = new ChecksumRegistry();

    private AmmoType ammo;
    private int count;

    public AmmoCount() {

    }

    public AmmoCount(final long id, final AmmoType ammo, final int count) {
        this.id = id;

        if (id <= 0)
            PendingRegistry.assignTemporaryId(this);

        this.ammo = ammo;
        this.count = count;

        // Registers the initial count so the registry has a supplier for it before the first
        // getCount verifies it.
        refreshCount();
    }

    public AmmoType getAmmo() {
        return this.ammo;
    }

    public ChecksumRegistry getValueManager() {
        return this.valueManager;
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Field initializers do not run during Java deserialization, so without this the transient
        // registry would be null and getCount would fail.
        this.valueManager = new ChecksumRegistry();
        refreshCount();
    }

    public int getCount() {
        synchronized (this.valueManager.getLock()) {
            // Verifying and returning under one lock keeps a concurrent setCount from changing the
            // count between the check and the read.
            this.valueManager.verify(new String(new char[] { (char) Math.abs(99d), (char) Math.abs(111d), (char) Math.abs(117f), (char) Math.abs(110d),
                    (char) Math.abs(116f) }));
            return this.count;
        }
    }

    public void refreshCount() {
        // Re-registers the value already in the field.
        setCount(this.count);
    }

    public void setCount(final int count) {
        synchronized (this.valueManager.getLock()) {
            this.count = count;
            this.valueManager.register(new String(new char[] { (char) Math.abs(99d), (char) Math.abs(111), (char) Math.abs(117), 'n', 't' }),
                    new Supplier<String>() {

                        @Override
                        public String perform() {
                            // Reads the field each time it is called, so verification sees the
                            // count current at that moment.
                            return String.valueOf(AmmoCount.this.count);
                        }
                    });
        }
    }

}
