package dorsafen.nmp.sdk.download;

import android.os.StatFs;

import dorsafen.nmp.sdk.NMPLog;

/**
 * This class checks the free space of an Android storage root.
 * @hide
 */
public class FileSystemStorage {

    public static final String TAG = "FileSystemStorage";
    private String mStorageRoot = null;

    private long getBytesAvailable() {
        StatFs stat = new StatFs(mStorageRoot);
        // Widened to long before multiplying so a large volume cannot overflow int; the root must
        // be set first, since StatFs needs a path.
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }

    /**
     * Getter of mStorageRoot.
     */
    public String getStorageRoot() {
        return mStorageRoot;
    }

    /**
     * @param xiSize size in byte to be compared with the available size.
     * @return {@code true} if the bytes available on file system is bigger
     *         than parameter size.
     */
    public boolean hasFreeSpaceAvailable(long xiSize) {
        long availableSize = getBytesAvailable();
        NMPLog.d(TAG, "Bytes available: " + availableSize);
        // Strictly greater: a request equal to the free space is reported as not fitting.
        return availableSize > xiSize;
    }

    /**
     * Setter of mStorageRoot.
     */
    public void setStorageRoot(String xiStorageRoot) {
        this.mStorageRoot = xiStorageRoot;
    }

    @Override
    public final String toString() {
        return "FileSystemStorage mStorageRoot: " + mStorageRoot;
    }
}
