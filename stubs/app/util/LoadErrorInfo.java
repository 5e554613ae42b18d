/* Stand-in (compile only): the load error information a load error policy is given. */
package app.util;

public class LoadErrorInfo {
}
