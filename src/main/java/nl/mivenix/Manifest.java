package nl.mivenix;

/**
 * Holds the full permission name, prefixed with the nl.mivenix package.
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "nl.mivenix.permission.C2D_MESSAGE";
    }
}
