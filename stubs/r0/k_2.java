/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package r0;

/** Full-screen content callback: b dismissed, c failed to show, e shown. */
public class k_2 {
    public void b() {
    }

    public void c(b_2 error) {
    }

    public void e() {
    }
}
