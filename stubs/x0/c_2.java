/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package x0;

/** Hears that initialization is complete. */
public interface c_2 {
    void a(b_2 status);
}
