// Stands in for SQLCipher's net.sqlcipher.SQLException (served only with native libraries that can't load
// here): the unchecked base of SQLCipher's database exceptions, as in SQLCipher 3.x.
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException() {
    }

    public SQLException(String error) {
        super(error);
    }
}
