/*
 * Decides by part name whether a part renders, in one of three modes: every part, only the listed
 * parts, or every part except the listed ones. Each setter replaces both the mode and the name set
 * instead of merging with them. Every setter returns this, so calls can be chained.
 */
package com.brivirix.modelloader.client.render;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class PartFilter {

    private enum Mode { ALL, INCLUDE, EXCLUDE }

    private Mode mode = Mode.ALL;
    private final Set<String> names = new HashSet<>();

    public static PartFilter all() { return new PartFilter(); }

    public static PartFilter only(String... parts) {
        PartFilter f = new PartFilter();
        f.showOnly(parts);
        return f;
    }

    public static PartFilter excluding(String... parts) {
        PartFilter f = new PartFilter();
        f.exclude(parts);
        return f;
    }

    /**
     * Replaces any earlier list, so calling exclude and then showOnly keeps only the names given
     * here.
     */
    public PartFilter showOnly(String... parts) {
        this.mode = Mode.INCLUDE;
        this.names.clear();
        this.names.addAll(Arrays.asList(parts));
        return this;
    }

    public PartFilter showOnly(Collection<String> parts) {
        this.mode = Mode.INCLUDE;
        this.names.clear();
        this.names.addAll(parts);
        return this;
    }

    public PartFilter exclude(String... parts) {
        this.mode = Mode.EXCLUDE;
        this.names.clear();
        this.names.addAll(Arrays.asList(parts));
        return this;
    }

    public PartFilter exclude(Collection<String> parts) {
        this.mode = Mode.EXCLUDE;
        this.names.clear();
        this.names.addAll(parts);
        return this;
    }

    public PartFilter showAll() {
        this.mode = Mode.ALL;
        this.names.clear();
        return this;
    }

    /**
     * For example, only("arm") passes "arm" and rejects "leg", while excluding("arm") does the
     * reverse. An empty INCLUDE set rejects every name, and an empty EXCLUDE set passes them all.
     * Matching is exact HashSet equality.
     */
    public boolean test(String partName) {
        return switch (mode) {
            case ALL -> true;
            case INCLUDE -> names.contains(partName);
            case EXCLUDE -> !names.contains(partName);
        };
    }
}
