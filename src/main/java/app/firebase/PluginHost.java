package app.firebase;

/** The host of FirebaseCoreHandler's work: the settings and deletion of an app. */
public interface PluginHost {
}
