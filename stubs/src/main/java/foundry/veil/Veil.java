// Stand-in for Veil's main class: only the members this project calls.
package foundry.veil;

public final class Veil {
    /** Whether Iris drives rendering; false unless the host says otherwise. */
    public static boolean IRIS;

    private Veil() {
    }
}
