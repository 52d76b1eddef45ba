/* Stand-in for the Google Mobile Ads SDK (under its shrunk names), which no registry here serves: only the members Card calls. */
package x0;

import java.util.Map;

/** The initialization status: adapters by class name. */
public interface b_2 {
    Map<String, a_2> a();
}
