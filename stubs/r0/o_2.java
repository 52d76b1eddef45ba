/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package r0;

/** Hears that the user earned a reward. */
public interface o_2 {
    void a(k1.b_2 item);
}
