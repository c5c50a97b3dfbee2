package dorsafen.cpak.api;

/**
 * Fixed-size 16-byte key identifier passed to updateKeyId.
 */
public class PakCoreUniversalUniqueID {
    private final byte[] mUuid;
    public static final int C_UUID_BYTESLEN = 16;

    /**
     * Constructs a UniversalUniqueID from a byte array.
     *
     * @param uuid 16-bytes array UUID representation, big endian ordering,
     *          javascript-like format \x21\xf5...
     * @throws NullPointerException     If the given byte array is null
     * @throws IllegalArgumentException If the given byte array's length is not 16.
     */
    public PakCoreUniversalUniqueID(final byte[] uuid) {
        // A null array throws NullPointerException here when its length is read.
        if (uuid.length != C_UUID_BYTESLEN)
            throw new IllegalArgumentException("UUID size is not 16 bytes");
        // Keeps the caller's array itself, so changes made later by the caller show through.
        mUuid = uuid;
    }

    /**
     * Retrieves the uuid as defined per constructor and validated as 16-bytes long.
     * @return the 16-bytes uuid array.
     */
    public final byte[] getUuid() {
        // Returns the internal array itself, so a caller that changes it also changes this ID.
        return mUuid;
    }
}
