package dorsafen.cpak.api.securestorage;

import dorsafen.cpak.api.PakCoreExtension;

/**
 * To be implemented by client application.
 * Defines a way for C-PAK to store critical content permanently.
 *
 *
 */

public abstract class PakCoreSecureStorageAgent extends PakCoreExtension{

    /**
     * Get an item.
     * @param key key of item to get.
     */
    public abstract String getItem(String key);

    /**
     * Set an item.
     * @param key    key of item to set.
     * @param value  value of item to set.
     */
    public abstract boolean setItem(String key, String value);

    /**
     * Delete an item.
     * @param key key of item to delete.
     */
    public abstract void removeItem(String key);

    /**
     * Delete all items.
     */
    public abstract void clear();
}
