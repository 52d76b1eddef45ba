/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package r0;

/** An ad request and its builder. */
public class g_2 {
    public static class a_2 {
        public g_2 g() {
            return new g_2();
        }
    }
}
