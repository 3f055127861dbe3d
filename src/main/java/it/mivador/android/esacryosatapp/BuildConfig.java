package it.mivador.android.esacryosatapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
