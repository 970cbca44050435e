/*
 * Holds one ad break as public final fields: where its ads came from, its type, its position
 * index, its name, its metadata, and untyped lists of ads and events.
 */
package yads;

import java.util.ArrayList;
import java.util.List;

public final class AdBreak {
    public final AdMetadata metadata;
    public final AdSource source;
    public final AdBreakType type;
    public final long index;
    public final List ads;
    public final List events;
    public final String name;

    public AdBreak(AdSource source, ArrayList ads, ArrayList events, String name, AdMetadata metadata, AdBreakType type, long index) {
        this.source = source;
        // The caller's lists are stored by reference, not copied, so later changes to them show
        // through this break.
        this.ads = ads;
        this.events = events;
        this.name = name;
        this.metadata = metadata;
        this.type = type;
        this.index = index;
    }

    public final AdMetadata getMetadata() {
        return this.metadata;
    }

    public final AdSource getSource() {
        return this.source;
    }

    @Override
    public final String toString() {
        // Only the index appears in the text, so index 3 gives ad_break_#3.
        return "ad_break_#" + this.index;
    }
}
