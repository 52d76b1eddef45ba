/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package k1;

/** The rewarded ad's load callback. */
public class d_2 {
    public void a(r0.l_2 error) {
    }

    public void b(c_2 ad) {
    }
}
