package pro.obmetix.app;

/**
 * Holds the app's permission name, prefixed with the package name.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pro.obmetix.app.permission.C2D_MESSAGE";
    }
}
