// Stand-in for DataFixerUpper's Codec: how a value is saved. Only the string codec is used, and
// only handed to data component types.
package com.mojang.serialization;

public interface Codec<A> {
    /**
     * Unlike DataFixerUpper's, this codec can neither encode nor decode.
     */
    Codec<String> STRING = new Codec<>() {
    };
}
