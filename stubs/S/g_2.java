// Stand-in for an obfuscated datatransport type (SQLite event store, S.g_2): the members
// MultiPurposeHelper calls. No database stands behind it: a() gives none and b() finds no context row.
package S;

import android.database.sqlite.SQLiteDatabase;

public class g_2 implements c_2 {
    public static final J.b e = new J.b("proto");
    public a_2 d;

    public SQLiteDatabase a() {
        return null;
    }

    public static Long b(SQLiteDatabase database, M.c_2 transportContext) {
        return null;
    }

    public Object c(e_2 function) {
        return function.apply(a());
    }
}
