package syrelia.tdm.com.SyreLia;

/**
 * Constants defined in the manifest file.
 */
public final class Manifest {

    /**
     * Permission constants.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tdm.SyreLia.permission.C2D_MESSAGE";
    }
}
