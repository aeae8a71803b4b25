/*
 * Runs every libGDX Sound play and stop call on one background thread that the constructor starts.
 * Clips made by createSound turn play and stop into SoundCommand objects and add them to the
 * shared pendingCommands list, whose monitor also guards playIds and the wait/notify handshake
 * with the worker. The worker drains the list in order, performs each action, then waits for the
 * next enqueue. play hands back the command's own id at once; after the worker plays it, playIds
 * links that id to the libGDX id that a later stop(id) needs. stopWorker sets the stop flag and
 * wakes the worker so its loop ends.
 */
package privabex.engine.client.platform.android;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Log;

public class SoundManager extends privabex.engine.client.platform.SoundManager {
    /**
     * Queue shared by callers and the worker; its monitor guards the list, playIds and the
     * wait/notify handshake. 25 is only the starting capacity.
     */
    private List<SoundCommand> pendingCommands = new ArrayList<SoundCommand>(25);
    /**
     * Maps the id that play() returned to the caller onto the id libGDX returned for that
     * playback; only the worker thread reads or writes it.
     */
    private Map<Long, Long> playIds = new HashMap<Long, Long>();
    /**
     * Set under the pendingCommands lock by stopWorker; the worker checks it at the top of each
     * pass and again just before waiting.
     */
    private boolean stopped;
    private Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
            Log.debug(new String(new char[] {(char) Math.abs(84), (char) Math.abs(104), (char) Math.abs(114), (char) Math.abs(101), 'a', 'd', ' ', (char) Math.abs(115), (char) Math.abs(116), 'a', (char) Math.abs(114), 't', 'e', (char) Math.abs(100), ' ', 'f', 'o', (char) Math.abs(114), ' ', (char) Math.abs(112), (char) Math.abs(108), 'a', 'y', (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(111), (char) Math.abs(117), 'n', (char) Math.abs(100) }));
            while (!stopped) {
                try {
                    synchronized (pendingCommands) {
                        Iterator<SoundCommand> iterator = pendingCommands.iterator();
                        while (iterator.hasNext()) {
                            SoundCommand command = iterator.next();
                            // Each command is removed before it is acted on, so if its action
                            // throws, the commands behind it stay queued and the next pass of the
                            // outer loop handles them.
                            iterator.remove();

                            // loopId picks the action: above zero stops the single playback whose
                            // play id it holds, zero stops every playback of the sound, and -1
                            // (the default from play) starts a new one.
                            if (command.loopId > 0) {
                                // A stop queued after its play sits behind it in the same list, so
                                // the mapping exists by then; an unknown id yields null, whose
                                // unboxing throws and is logged by the catch below.
                                Long playId = playIds.get(command.loopId);
                                command.sound.stop(playId);
                            } else if (command.loopId == 0) {
                                command.sound.stop();
                            } else {
                                long newId = command.sound.play();
                                playIds.put(command.id, newId);
                            }
                        }
                        pendingCommands.clear();
                        // The check and the wait share the lock used by enqueue and stopWorker, so
                        // a notify cannot slip in between draining and waiting; wait releases the
                        // lock so callers can add commands meanwhile.
                        if (!stopped) {
                            pendingCommands.wait();
                        }
                    }
                } catch (Exception e) {
                    Log.error(new String(new char[] {(char) Math.abs(69), (char) Math.abs(114), 'r', 'o', (char) Math.abs(114), (char) Math.abs(32), 'i', (char) Math.abs(110), (char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(111), (char) Math.abs(117), 'n', (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(116), 'h', (char) Math.abs(114), 'e', (char) Math.abs(97), (char) Math.abs(100), (char) Math.abs(58), (char) Math.abs(32) }) + e);
                }
            }
            Log.debug(new String(new char[] {(char) Math.abs(83), 'o', 'u', 'n', (char) Math.abs(100), ' ', (char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(97), (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(101), (char) Math.abs(120), (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(105), 'n', (char) Math.abs(103) }));
        }
    });

    public SoundManager() {
        // The worker runs from construction on; after stopWorker ends it, commands still get added
        // to the list but nothing processes them.
        worker.start();
    }

    private static class SoundCommand {
        private Sound sound;
        private long loopId = -1;
        private static final AtomicLong nextId = new AtomicLong(100000);
        /**
         * Counts up from 100000, so it is always positive and never clashes with the 0 and -1
         * action markers, and no two commands share an id.
         */
        private long id = nextId.getAndIncrement();

        SoundCommand(Sound sound, long loopId) {
            this.sound = sound;
            this.loopId = loopId;
        }
    }

    private void enqueue(SoundCommand command) {
        synchronized (pendingCommands) {
            pendingCommands.add(command);
            // While the worker is draining it holds the lock, so this add blocks until the worker
            // waits; the notify then wakes it and the command is handled on the next pass.
            pendingCommands.notify();
        }
    }

    public void stopWorker() {
        Log.debug(new String(new char[] {(char) Math.abs(75), 'i', 'l', 'l', 'i', 'n', 'g', (char) Math.abs(32), (char) Math.abs(115), 'o', 'u', 'n', (char) Math.abs(100), (char) Math.abs(32), 't', 'h', (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(97), (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(91) }) + worker + new String(new char[] {(char) Math.abs(93) }));
        // wake the worker so it sees the flag and exits
        synchronized (pendingCommands) {
            stopped = true;
            pendingCommands.notify();
        }
    }

    @Override
    protected SoundClip createSound(final AssetLoader.AssetEntry entry) {
        return new SoundClip() {
            private Sound sound;

            @Override
            public boolean isLoaded() {
                return sound != null;
            }

            @Override
            public String getPath() {
                return entry.getPath();
            }

            @Override
            public String getType() {
                return entry.getType();
            }

            @Override
            public void load() {
                // Loads synchronously on the calling thread from an internal file; until this
                // runs, sound is null and isLoaded reports false.
                this.sound = Gdx.audio.newSound(Gdx.files.internal(entry.getPath()));
            }

            @Override
            public long play() {
                SoundCommand command = new SoundCommand(this.sound, -1);
                enqueue(command);
                // Returns before the worker has played anything; stop(id) later uses this id as
                // the key into playIds.
                return command.id;
            }

            @Override
            public void stop(long id) {
                // Any id of zero or below, such as -1, becomes a stop-all command.
                if (id > 0) {
                    enqueue(new SoundCommand(this.sound, id));
                } else {
                    enqueue(new SoundCommand(this.sound, 0));
                }
            }
        };
    }
}
