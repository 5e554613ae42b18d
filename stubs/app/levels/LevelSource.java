/* Stand-in (compile only): the Health Connect client's feature-status check, as the unreached SdkCheck names it. */
package app.levels;

public interface LevelSource {
    int level();
}
