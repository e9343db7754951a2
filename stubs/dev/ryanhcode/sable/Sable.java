// Stand-in for Sable: dev.ryanhcode.sable.Sable, the mod entry holding its helper.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.companion.SableCompanion;

public final class Sable {
    /** The companion's one instance, whichever of the two classes is initialised first. */
    public static final ActiveSableCompanion HELPER = (ActiveSableCompanion) SableCompanion.INSTANCE;
}
