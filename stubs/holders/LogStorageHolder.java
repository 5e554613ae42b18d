/* Stand-in for the datatransport event store's transaction owner, which no registry serves; only an unreached branch of app.channel.ChannelHandler uses it. */
package holders;

import android.database.sqlite.SQLiteDatabase;
import com.google.android.datatransport.runtime.time.Clock;

public class LogStorageHolder {
    public Storage storage;

    public static class Storage {
        public SQLiteDatabase database;
        public Clock clock;

        public SQLiteDatabase getDatabase() {
            return database;
        }
    }
}
