/*
 * Checked exception whose message describes a WebVTT parse failure.
 */
package dorsafen.nmp.sdk.thumbnails;

class InvalidWEBVTTParse extends Exception {

    InvalidWEBVTTParse(String message) {
        super(message);
    }
}
