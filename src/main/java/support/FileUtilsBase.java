package support;

/** Base of app.filewalk.FileUtils, which holds all of its helpers. */
public abstract class FileUtilsBase {
}
