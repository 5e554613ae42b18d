/* Stand-in (compile only): the load error policy whose fallback choice the unreached PlaylistLoadHandler asks for. */
package app.playlist;

import app.fallback.FallbackCounts;
import app.retry.RetryDecision;
import app.util.LoadErrorInfo;

public interface RetryPolicy {
    RetryDecision getRetryBackoff(FallbackCounts counts, LoadErrorInfo info);
}
