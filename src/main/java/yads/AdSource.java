package yads;

/**
 * Part of an AdBreak; the break only keeps it.
 */
public final class AdSource {
}
