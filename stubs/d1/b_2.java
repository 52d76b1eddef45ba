/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package d1;

/** The interstitial's load callback. */
public class b_2 {
    public void a(r0.l_2 error) {
    }

    public void b(a_2 ad) {
    }
}
