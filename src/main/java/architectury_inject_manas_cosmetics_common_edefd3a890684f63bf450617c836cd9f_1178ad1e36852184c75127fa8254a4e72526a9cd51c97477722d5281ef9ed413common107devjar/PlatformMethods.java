/*
 * Always returns the same fixed platform target id without any runtime lookup or detection.
 */
package architectury_inject_manas_cosmetics_common_edefd3a890684f63bf450617c836cd9f_1178ad1e36852184c75127fa8254a4e72526a9cd51c97477722d5281ef9ed413common107devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
