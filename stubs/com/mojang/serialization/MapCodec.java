// Stand-in for Mojang DataFixerUpper: com.mojang.serialization.MapCodec; the stand-in game never serialises blocks by codec, so it carries nothing.
package com.mojang.serialization;

public class MapCodec<A> {
}
