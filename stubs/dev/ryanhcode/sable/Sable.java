// Stand-in for Sable: dev.ryanhcode.sable.Sable, the mod entry holding its helper.
package dev.ryanhcode.sable;

public final class Sable {
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();
}
