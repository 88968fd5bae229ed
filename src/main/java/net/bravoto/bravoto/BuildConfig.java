package net.bravoto.bravoto;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
