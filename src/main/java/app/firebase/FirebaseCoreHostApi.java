package app.firebase;

/** The host of FirebaseCoreHostApiHandler's work: initialising apps and reading options. */
public interface FirebaseCoreHostApi {
}
