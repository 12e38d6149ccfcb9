// Stands in for SQLCipher's net.sqlcipher.database.SQLiteException (served only with native libraries that
// can't load here), as in SQLCipher 3.x. The SQLiteDatabase replacement hands on to Android's own SQLite,
// so at run time Android's android.database.sqlite.SQLiteException is what is thrown.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }
}
