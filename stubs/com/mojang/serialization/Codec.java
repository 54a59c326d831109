// Stand-in for DataFixerUpper's Codec: turns a value into a plain saved form and back. Only the
// string codec is used.
package com.mojang.serialization;

public interface Codec<A> {
    Object encode(A value);

    A decode(Object saved);

    Codec<String> STRING = new Codec<>() {
        @Override
        public Object encode(String value) { return value; }

        @Override
        public String decode(Object saved) { return (String) saved; }
    };
}
