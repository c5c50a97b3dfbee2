package dorsafen.nmp.sdk.utils;

import java.util.List;

/**
 * Takes the values of the listed tags out of HLS custom data, e.g. type DATA with data
 * "Id=23211231A,Name=x" and tags [Id] gives "23211231A"; several values are joined by ','.
 */
public class HLSCustomDataExtractor {

    private final String mDataString;
    private final List<String> mTags;

    /** The values are found by their keys, whatever the metadata type. */
    public HLSCustomDataExtractor(String metadataType, String dataString, List<String> tags) {
        mDataString = dataString;
        mTags = tags;
    }

    /** The listed tags' values, "" when the data holds none of them. */
    public String parse() {
        StringBuilder values = new StringBuilder();
        if (mDataString == null || mTags == null) {
            return "";
        }
        String data = mDataString.trim();
        // Surrounding quotes are dropped: "\"Id=1\"" is read as Id=1.
        if (data.length() >= 2 && data.startsWith("\"") && data.endsWith("\"")) {
            data = data.substring(1, data.length() - 1);
        }
        // Pairs split on every ',', so a value cannot itself contain a comma.
        for (String pair : data.split(",")) {
            int equals = pair.indexOf('=');
            // A pair without a key or '=' is skipped. Keys match after trimming, case-sensitively;
            // values come in data order, and a repeated key adds each of its values.
            if (equals > 0 && mTags.contains(pair.substring(0, equals).trim())) {
                if (values.length() > 0) {
                    values.append(',');
                }
                values.append(pair.substring(equals + 1).trim());
            }
        }
        return values.toString();
    }
}
