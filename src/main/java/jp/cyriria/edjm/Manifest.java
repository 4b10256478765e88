package jp.cyriria.edjm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the manifest, so this string always matches the declared permission.
         */
        public static final String C2D_MESSAGE="jp.cyriria.edjm.permission.C2D_MESSAGE";
    }
}
