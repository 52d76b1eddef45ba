/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package r0;

/** A load error. */
public class l_2 extends b_2 {
}
