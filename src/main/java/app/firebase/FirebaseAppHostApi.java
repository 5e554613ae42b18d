package app.firebase;

/** The host of FirebaseAppHostApiHandler's work: the settings and deletion of an app. */
public interface FirebaseAppHostApi {
}
