/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package k1;

/** The reward a rewarded ad grants. */
public class b_2 {
}
