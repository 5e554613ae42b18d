package app.firebase;

/** The host of FirebaseAppHandler's work: initialising apps and reading options. */
public interface AppHost {
}
