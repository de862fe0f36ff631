package vrei.mancare;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
