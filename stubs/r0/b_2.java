/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package r0;

/** An ad error. */
public class b_2 {
}
