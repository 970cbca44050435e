package yads;

/**
 * Where an ad break plays.
 */
public enum AdBreakType {
    /**
     * Declared in playback order, so ordinal() follows play order; reordering changes it.
     */
    PREROLL, MIDROLL, POSTROLL
}
