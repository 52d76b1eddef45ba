/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package x0;

/** An adapter's status. */
public interface a_2 {
    String a();

    int b();
}
