/*
 * Keeps, per key, a snapshot of the string a supplier returned at registration and later compares
 * it with the supplier's current value to report which keys changed. register takes or refreshes
 * the snapshot, verify marks an entry dirty on mismatch, and describeChanges lists every key whose
 * value differs now or was flagged earlier. A dirty flag, once set, is never cleared here and
 * stops later register calls from refreshing that snapshot.
 */
package privabex.engine.client.util.v;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.util.Supplier;

public class ChecksumRegistry
{
    /**
     * Held by describeChanges and exposed through getLock so callers can synchronize on the same
     * monitor.
     */
    private Object lock = new Object();
    private Map<String, ChecksumEntry> entries = new HashMap<String, ChecksumEntry>();
    
    public void verify(String key)
    {
        ChecksumEntry entry = entries.get(key);
        if(entry == null) return;
        
        if(!entry.hashString().equals(entry.source.perform()))
        {
            entry.dirty = true;
        }
    }
    
    public String describeChanges()
    {
        String message = null;
        
        synchronized(lock)
        {
            for(Map.Entry<String, ChecksumEntry> e : entries.entrySet())
            {
                ChecksumEntry ce = e.getValue();
                String hashString = ce.hashString();
                String latestString = ce.source.perform();
                
                if(!hashString.equals(latestString))
                {
                    // Entries are joined with "_" as key:stored/current; the first entry starts
                    // from an empty string, and null comes back when nothing is reported.
                    message = (message == null ? "" : message + "_") + e.getKey() + ":" + hashString + "/" + latestString;
                }
                else if(ce.dirty)
                {
                    // A key whose value matches now but failed an earlier verify is still
                    // reported, with "flagged" in place of the current value.
                    message = (message == null ? "" : message + "_") + e.getKey() + ":" + hashString + "/flagged";
                }
            }
            
            return message;
        }
    }
    
    public Object getLock()
    {
        return lock;
    }
    
    public void register(String key, Supplier<String> source)
    {
        ChecksumEntry entry = entries.get(key);
        if(entry == null)
        {
            entry = new ChecksumEntry(source);
            entries.put(key, entry);
        }
        
        // Re-registering a clean key retakes its snapshot; the source argument is only stored when
        // the key is new.
        if(!entry.dirty)
        {
            entry.computeHashes();
        }
    }

    private static class ChecksumEntry
    {
        private boolean dirty;
        private Supplier<String> source;
        private Integer[] hashes;
        
        public ChecksumEntry(Supplier<String> source)
        {
            this.source = source;
        }
        
        private String hashString()
        {
            String hash = "";
            Integer[] hashes = this.hashes;
            for(int i = 0; i < hashes.length; i++)
            {
                // Reversing the stored bits again restores each original character, so this
                // rebuilds the string captured by computeHashes.
                hash += (char)Integer.reverse(hashes[i]);
            }
            return hash;
        }
        
        private void computeHashes()
        {
            String latest = source.perform();
            Integer[] hashes = new Integer[latest.length()];

            for(int i = 0; i < latest.toCharArray().length; i++)
            {
                // Each character is stored bit-reversed rather than as its plain value.
                hashes[i] = Integer.reverse((int)latest.toCharArray()[i]);
            }

            this.hashes = hashes;
        }
    }
}
