package app.diagnostics;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

/**
 * Remembers checksums of the last 255 texts to spot repeats; Adler32 collisions can mark different
 * texts as repeats.
 */
public class DuplicateFilter {

    private LinkedList recentHashes = new LinkedList<Long>();

    private long computeChecksum(String text) {
        Checksum checksumInterface = new Adler32();

        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logError("CRUFT_CLEANER", "Could not convert string to bytes: " + text);
            // If encoding fails, every such text gets checksum 1, so they all count as repeats of
            // each other.
            return 1;
        }
        checksumInterface.update(bytes, 0, bytes.length);
        long checksum = checksumInterface.getValue();

        return checksum;
    }

    public boolean isRepeat(String text) {
        long hash = computeChecksum(text);

        // A Long is boxed for the search, so entries match by value.
        int index = recentHashes.indexOf(hash);
        if (index >= 0) {
            // A repeat moves to the newest end, which keeps frequent texts from being evicted.
            recentHashes.remove(index);
            recentHashes.add(hash);
            return true;
        } else {
            recentHashes.add(hash);
            if (recentHashes.size() > 0xff) {
                // drop the oldest entry
                recentHashes.remove(0);
            }
            return false;
        }
    }
}
