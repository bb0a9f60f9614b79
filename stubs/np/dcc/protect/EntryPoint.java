package np.dcc.protect;

/**
 * Stand-in for the native-method loader of a code protector, which can't be had here. The one
 * native method it loaded for MMonoApp is written in Java, so there is nothing to load.
 */
public final class EntryPoint {
    private EntryPoint() {}

    public static void stub(int index) {}
}
