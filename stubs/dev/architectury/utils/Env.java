// Stand-in for Architectury's Env: which side of the game this is.
package dev.architectury.utils;

public enum Env {
    CLIENT,
    SERVER
}
