package dorsafen.nmp.sdk.calibration;

/**
 * A generic calibration profile: the max bitrate for a CPU with this many cores, NEON or not, from
 * this frequency up.
 */
public class GenericProfile {
    /**
     * Plain public fields with no checks; a new instance holds zeros until they are set.
     */
    public int CPUCores;
    public int CPUNeon;
    public int CPUFreq;
    public int MaxBitrate;
}
