/*
 * Queues libGDX sound play and stop requests and carries them out on one background thread. play
 * returns an internal id at once; the thread later plays the sound and maps that id to the
 * instance id libGDX returns, which a later stop looks up. enqueue and the thread share the
 * operations list as both lock and wait/notify monitor. shutdown sets the stopping flag under that
 * lock and wakes the thread so it leaves its loop.
 */
package privabex.engine.client.platform.libgdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Logger2;

public class SoundManagerGDX extends SoundManager {
    private List<SoundOperation> operations = new ArrayList<>(25);
    /**
     * Maps internal ids to libGDX instance ids; read and written only by the player thread while
     * it holds the operations lock.
     */
    private Map<Long, Long> instanceMap = new HashMap<>();
    private boolean stopping;

    private static class SoundOperation {
        private Sound sound;
        /**
         * Encodes the action: -1 plays the sound, 0 stops all of its instances, and a positive
         * value stops the instance with that internal id.
         */
        private long stopInstanceId = -1L;
        private static final AtomicLong nextInternalInstanceId = new AtomicLong(100000);
        /**
         * The internal id comes from a counter starting at 100000, so it is always positive and
         * can be told apart from the 0 and -1 codes.
         */
        private long internalInstanceId = nextInternalInstanceId.getAndIncrement();

        SoundOperation(Sound sound, long stopInstanceId) {
            this.sound = sound;
            this.stopInstanceId = stopInstanceId;
        }
    }

    // Plays and stops queued sounds on a separate thread
    private Thread playerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Logger2.info("Thread started for playing sound");
            while (!stopping) {
                try {
                    synchronized (operations) {
                        Iterator<SoundOperation> iterator = operations.iterator();
                        while (iterator.hasNext()) {
                            SoundOperation operation = iterator.next();
                            iterator.remove();
                            if (operation.stopInstanceId > 0) {
                                // For an internal id with no recorded play, get returns null and
                                // unboxing throws; the outer catch logs it, and operations still
                                // in the list run on the next pass.
                                long stopInstanceId = instanceMap.get(operation.stopInstanceId);
                                operation.sound.stop(stopInstanceId);
                            } else if (operation.stopInstanceId == 0) {
                                operation.sound.stop();
                            } else {
                                long actualId = operation.sound.play();
                                instanceMap.put(operation.internalInstanceId, actualId);
                            }
                        }
                        operations.clear();
                        // wait releases the lock so enqueue can add work. Since shutdown sets
                        // stopping under the same lock, the flag check here keeps the thread from
                        // waiting after a shutdown that happened while it was busy.
                        if (!stopping)
                            operations.wait();
                    }
                } catch (Exception e) {
                    Logger2.error("Error in sound thread: " + e);
                }
            }
            Logger2.info("Sound thread exiting");
        }
    });

    public SoundManagerGDX() {
        // The thread starts with the manager, so requests are served from construction onwards.
        playerThread.start();
    }

    private void enqueue(SoundOperation operation) {
        synchronized (operations) {
            operations.add(operation);
            operations.notify();
        }
    }

    public void shutdown() {
        Logger2.info("Killing sound thread [" + playerThread + "]");
        // Wake the waiting thread so that it sees the flag
        synchronized (operations) {
            stopping = true;
            operations.notify();
        }
    }

    @Override
    protected ISound createSound(final AssetLoader.AssetDefinition asset) {
        return new ISound() {
            private Sound sound;

            @Override
            public String getAssetGroup() {
                return asset.getAssetGroup();
            }

            @Override
            public String getPath() {
                return asset.getPath();
            }

            @Override
            public boolean isLoaded() {
                return sound != null;
            }

            @Override
            public void load() {
                // load must run before play or stop, which pass this field to the queued
                // operation.
                sound = Gdx.audio.newSound(Gdx.files.internal(asset.getPath()));
            }

            @Override
            public long play() {
                SoundOperation operation = new SoundOperation(sound, -1);
                enqueue(operation);
                // The id is returned before the sound has played; passing it to stop later lets
                // the thread find the real libGDX instance.
                return operation.internalInstanceId;
            }

            @Override
            public void stop(long instanceId) {
                // A non-positive id stops every instance of this sound.
                if (instanceId > 0)
                    enqueue(new SoundOperation(sound, instanceId));
                else
                    enqueue(new SoundOperation(sound, 0));
            }
        };
    }
}
