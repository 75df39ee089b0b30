/*
 * Holds the package-prefixed C2D_MESSAGE permission name as a constant.
 */
package jp.co.valrevex.starlet_game;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.valrevex.starlet_game.permission.C2D_MESSAGE";
    }
}
