/*
 * Keeps site definitions in an SQLite database with three tables: a site table keyed by SITE_ID, a
 * device table whose rows reuse their site's SITE_ID as key, and a notification table keyed by
 * NOTIFI_ID. The create statements are built at class load from the static field arrays and are
 * run by onCreate on a fresh install, while onUpgrade walks older schema versions forward inside
 * one transaction. Reads go through getReadableDb, which closes the handle kept from the previous
 * read before fetching a new one. Writes use getWritableDatabase directly. Returned cursors belong
 * to the caller, except the one from selectWithJoin, which is kept in a field and closed by the
 * next method that calls closeCursor.
 */
package acti.tool.db;

import acti.com.util.JLog;
import acti.data.struct.VideoServer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SiteDBHelper extends SQLiteOpenHelper {

    public static final String MainTable = "SiteManagerTb";
    public static final String DeviceServerTable = "DeviceServerTable";
    public static final String NotificationTable = "NotificationTable";
    public static final String DatabaseName = "MobileClientDB.db";
    /**
     * Passed to SQLiteOpenHelper as the schema version; a stored database with a lower version is
     * handed to onUpgrade as oldVersion.
     */
    public static final int lastReadDbVersion = 2015;

    private enum DBTable{
        Site,
        Device,
        Notification
    }

    /**
     * Other methods pick columns by position, so the order matters: [0] is the primary key, [1] is
     * matched by hasDuplicateName, [2] and [3] by the host/port lookups, [7] is read by
     * selectSite, and [11] and [12] are rewritten by unRegisterEndpoint_Site.
     */
    public static String[] MAIN_TABLE_FIELDS = new String[] {
            "SITE_ID",
            "NAME",
            "HOST",
            "PORT",
            "TIMEOUT",
            "ACCOUNT",
            "PASSWORD",
            "TYPE_ID",
            "LONGITUDE",
            "LATITUDE",
            "NOTIFI_ID",
            "ALLOW_NOTIFI",
            "SUBSCRIPTIONARN",
            "PROTOCOL",
            "URI",
    };
    /**
     * Entry [0] has the same name as the site key so the joins can match on it, and entry [3] is
     * the column that the channel filters compare against.
     */
    public static String[] DeviceServerTable_Field = new String[] {
            "SITE_ID",
            "Name",
            "TotalChannel",
            "SelectChannel",
            "Comment"
    };
    public static String[] NotificationTable_Field = new String[] {
            "NOTIFI_ID",
            "IP",
            "Port",
            "Account",
            "Password",
            "DeviceName",
            "MobileArn",
            "Comment"
    };

    /**
     * Each string lists every name except the first, for example "NAME, HOST, …, URI", with no
     * declared column types.
     */
    public static String
            CreateMainFieldsStr = SiteDBHelper.fieldString(SiteDBHelper.MAIN_TABLE_FIELDS),
            CreateDeviceServerTableFieldsStr = SiteDBHelper.fieldString(SiteDBHelper.DeviceServerTable_Field),
            CreateNotificationTableFieldsStr = SiteDBHelper.fieldString(SiteDBHelper.NotificationTable_Field);

    /**
     * Static fields initialise in textual order, so these must stay below the arrays and the
     * strings they read, or fieldString and creatTableQuery would be handed null.
     */
    public static String
            SqlMainTable = creatTableQuery(SiteDBHelper.MainTable, CreateMainFieldsStr),
            SqlSecondTable = creatTableQuery(SiteDBHelper.DeviceServerTable, CreateDeviceServerTableFieldsStr),
            SqlNotifiTable = creatTableQuery(SiteDBHelper.NotificationTable, CreateNotificationTableFieldsStr);

    /**
     * Only selectWithJoin assigns this field, so closeCursor closes nothing but that method's last
     * result.
     */
    private Cursor cursor = null;
    /**
     * Holds the handle from the most recent getReadableDb call so that the next read or close()
     * can close it.
     */
    private SQLiteDatabase db = null;
    private Context context = null;

    /**
     * The context is kept for onUpgrade, which passes it to NotificationMsgDBHelper.getInstance.
     */
    public SiteDBHelper(Context context) {
        super(context, DatabaseName, null, lastReadDbVersion);
        this.context = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets all three tables at the current schema directly, so none of the
        // upgrade steps run for it.
        db.execSQL(SqlMainTable);
        db.execSQL(SqlSecondTable);
        db.execSQL(SqlNotifiTable);
    }

    /**
     * For DeviceServerTable this yields "CREATE TABLE IF NOT EXISTS DeviceServerTable (SITE_ID
     * INTEGER PRIMARY KEY, Name, TotalChannel, SelectChannel, Comment);".
     */
    private static String creatTableQuery(String table, String fieldsStr){
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ")
                .append(table)
                .append(" (");

        // The device table takes SITE_ID as its own primary key, which allows at most one device
        // row per site; for any other table name no key column name is written before the type.
        if(table.equals(MainTable) || table.equals(DeviceServerTable)){
            sb.append(MAIN_TABLE_FIELDS[0]);
        }else if (table.equals(NotificationTable)){
            sb.append(NotificationTable_Field[0]);
        }

        sb.append(" INTEGER PRIMARY KEY, ")
                .append(fieldsStr)
                .append(");");

        JLog.d("SiteDB", "creatTableQuery " + sb.toString());
        return sb.toString();
    }

    // The first field is the primary key and is declared separately, so it is skipped here
    private static String fieldString(String [] fields){
        StringBuilder sb = new StringBuilder();
        // Starting at 1 drops the key; for {A, B, C} the result is "B, C", and a one-element array
        // gives an empty string.
        for(int i = 1; i < fields.length ; i++){
            sb.append(fields[i]);
            if(i != fields.length - 1)
                sb.append(", ");
        }

        return sb.toString();
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version check keeps the schema steps from running unless the stored version is lower
        // than the requested one.
        if(newVersion>oldVersion){
            // All steps share one transaction; it is marked successful only at the end of the 2014
            // case, so an oldVersion outside 2012 to 2014 commits nothing.
            db.beginTransaction();
            try {
                // Cases fall through, so every step from the exact oldVersion onward runs in order.
                // Raising lastReadDbVersion needs a new case here that brings older schemas
                // forward.
                switch(oldVersion){
                    case 2012:
                        // The ALTER statements declare no type, which matches the untyped columns
                        // that fieldString produces for new installs.
                        db.execSQL(" ALTER TABLE SiteManagerTb ADD  LONGITUDE ; ");
                        db.execSQL(" ALTER TABLE SiteManagerTb ADD  LATITUDE ; ");
                    case 2013:
                        // This step's table is dropped again in the 2014 step and recreated with
                        // the current notification fields.
                        db.execSQL(SqlNotifiTable);
                    case 2014:
                        db.execSQL("DROP TABLE IF EXISTS "+NotificationTable);
                        db.execSQL(" ALTER TABLE SiteManagerTb ADD  NOTIFI_ID ; ");
                        db.execSQL(" ALTER TABLE SiteManagerTb ADD  ALLOW_NOTIFI ; ");
                        db.execSQL(" ALTER TABLE SiteManagerTb ADD  SUBSCRIPTIONARN ; ");
                        db.execSQL(" ALTER TABLE SiteManagerTb ADD  PROTOCOL ; ");
                        db.execSQL(" ALTER TABLE SiteManagerTb ADD  URI ; ");
                        db.execSQL(SqlNotifiTable);

                        // The message store is upgraded through the same database handle and
                        // version pair, so its changes commit or roll back together with this
                        // helper's steps.
                        NotificationMsgDBHelper notifiMsg = NotificationMsgDBHelper.getInstance(context);
                        notifiMsg.onUpgrade(db, oldVersion, newVersion );
                        db.setTransactionSuccessful();
                        break;
                    default:
                        break;
                }
            }catch(SQLException e) {
                JLog.d("SiteDB", "DataBase Upgrade Error " + e.getMessage());
                // The error is logged and rethrown; the finally block then ends the transaction
                // without the success mark, which undoes every step already run.
                throw e;
            }finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Closes the helper's own databases and also the handle kept from the last read.
     */
    public synchronized void close() {
        super.close();
        if(db != null){
            db.close();
            db = null;
        }
    }

    /**
     * The previous read handle is closed before a new one is fetched, so a caller should finish
     * with an earlier result before starting another read through this helper.
     */
    private SQLiteDatabase getReadableDb(){
        if(db != null){
            db.close();
        }

        db = getReadableDatabase();
        return db;
    }


    /**
     * Asking for MAIN_TABLE_FIELDS as the column list makes cursor column i line up with array
     * index i.
     */
    public Cursor selectAll() {
        closeCursor();

        String columns[] = MAIN_TABLE_FIELDS;
        return getReadableDb().query(MainTable, columns, null, null, null, null,
                null, null);
    }
    /**
     * Descending SITE_ID puts the most recently inserted sites first.
     */
    public Cursor selectAll_DESC() {
        closeCursor();

        String columns[] = MAIN_TABLE_FIELDS;
        return getReadableDb().query(MainTable, columns, null, null, null, null,
                MAIN_TABLE_FIELDS[0]+" DESC ", null);
    }
    /**
     * The result is kept in the cursor field and is closed by the next call that runs closeCursor,
     * so it must not be used after another such read. SELECT * returns the site columns first,
     * followed by the device columns.
     */
    public Cursor selectWithJoin(String SITE_ID) {
        closeCursor();

        String sql_query = " SELECT * FROM " + MainTable + " a INNER JOIN " +
                DeviceServerTable + " b ON a." + MAIN_TABLE_FIELDS[0] + " = b." +
                MAIN_TABLE_FIELDS[0] + " WHERE b." + MAIN_TABLE_FIELDS[0] +
                " =? ORDER BY "+MAIN_TABLE_FIELDS[0]+" DESC";

        String[] sub_query ={
                SITE_ID
        };
        cursor = getReadableDb().rawQuery(sql_query, sub_query);

        return cursor;
    }
    /**
     * Returns every site column for the one site whose key matches.
     */
    public Cursor selectSiteTable(String SITE_ID) {
        closeCursor();

        return getReadableDb().query(MainTable, null, MAIN_TABLE_FIELDS[0] +
                        " = ? ", new String[] {SITE_ID}, null, null, null);
    }
    public Cursor selectDeviceServerTable(String SITE_ID) {
        closeCursor();

        return getReadableDb().query(DeviceServerTable, null, DeviceServerTable_Field[0] +
                        " = ? ", new String[] {SITE_ID}, null, null, null);
    }
    private void closeCursor() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Returns the new SITE_ID, or -1 when the site insert fails, in which case the device row is
     * still written with key "-1".
     */
    public long insert(ContentValues value, VideoServer videoServer) {
        SQLiteDatabase dbw = getWritableDatabase();

        long site_ID = dbw.insert(MainTable, null, value);
        // The device row is written with the new site's SITE_ID as its key.
        dbw.insert(DeviceServerTable, null, videoServerCV(String.valueOf(site_ID), videoServer, ""));

        return site_ID;
    }
    /**
     * No SITE_ID is put in the values, so SQLite assigns the device row a fresh key of its own.
     */
    private long insertDeviceServerTable(SQLiteDatabase db, VideoServer videoServer, String comment){
        return db.insert(DeviceServerTable, null, videoServerCV(videoServer, comment));
    }
    /**
     * The channel counts are stored as their decimal strings, which is what the channel filters in
     * the lookups compare against.
     */
    private ContentValues videoServerCV(VideoServer videoServer, String comment){
        ContentValues value = new ContentValues();

        value.put(DeviceServerTable_Field[1], videoServer.name);
        value.put(DeviceServerTable_Field[2], String.valueOf(videoServer.channels));
        value.put(DeviceServerTable_Field[3], String.valueOf(videoServer.selectedChannel));
        value.put(DeviceServerTable_Field[4], comment);

        return value;
    }
    private ContentValues videoServerCV(String site_id, VideoServer videoServer, String comment){
        ContentValues value = new ContentValues();

        value.put(DeviceServerTable_Field[0], site_id);
        value.put(DeviceServerTable_Field[1], videoServer.name);
        value.put(DeviceServerTable_Field[2], String.valueOf(videoServer.channels));
        value.put(DeviceServerTable_Field[3], String.valueOf(videoServer.selectedChannel));
        value.put(DeviceServerTable_Field[4], comment);

        return value;
    }

    /**
     * Returns true when at least one site row matched; null values return false without touching
     * the database.
     */
    public boolean update(ContentValues value, String SITE_ID) {
        SQLiteDatabase dbw = getWritableDatabase();

        int count = 0;
        if (value != null) {
            count = dbw.update(MainTable, value, "SITE_ID" + "=?", new String[]{String.valueOf(SITE_ID)});
        }

        boolean result = (count != 0);

        return result;
    }
    /**
     * The device row is written even when value is null, but the returned flag reflects only the
     * site table update.
     */
    public boolean update(ContentValues value, String SITE_ID, VideoServer videoServer) {
        SQLiteDatabase db = getWritableDatabase();

        int count = 0;
        if (value != null) {
            count = db.update(MainTable, value, MAIN_TABLE_FIELDS[0] +" = ?", new String[]{String.valueOf(SITE_ID)});
        }

        // The update matches on SITE_ID. When no device row exists, the fallback insert carries the
        // same SITE_ID.
        int count_videoServer = db.update(DeviceServerTable, videoServerCV(SITE_ID, videoServer, ""),
                MAIN_TABLE_FIELDS[0] + " = ?", new String[]{String.valueOf(SITE_ID)});
        if(count_videoServer == 0){
            db.insert(DeviceServerTable, null, videoServerCV(SITE_ID, videoServer, ""));
        }

        boolean result = (count != 0);

        return result;
    }
    /**
     * Both deletes run in one transaction, and the method returns true even when no row matched.
     */
    public boolean delete(String SITE_ID) {
        SQLiteDatabase dbw = getWritableDatabase();
        dbw.beginTransaction();

        dbw.delete(MainTable, MAIN_TABLE_FIELDS[0]+"=?", new String[]{SITE_ID});
        dbw.delete(DeviceServerTable, DeviceServerTable_Field[0] + " =? ", new String[]{SITE_ID});

        dbw.setTransactionSuccessful();
        dbw.endTransaction();

        return true;
    }
    /**
     * An exact match on NAME against any stored site counts as a duplicate.
     */
    public boolean hasDuplicateName(String new_name) {
        Cursor cursor = getReadableDb().query(MainTable, null, MAIN_TABLE_FIELDS[1]+" = ? ",
                new String[]{new_name}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }
    public boolean hasDuplicateHostPort(String new_host, String new_port, String cell, String SITE_ID) {
        Cursor cursor;

        // Channels "0" and "1" are treated as the same slot. For example, cell "1" matches an
        // existing site on the same host and port whose SelectChannel is "0".
        if(!(cell.equals("0"))  && !(cell.equals("1"))){
            cursor = selectVideoServer(new_host, new_port, cell);
        }else{
            cursor = selectVideoServer_0or1(new_host, new_port);
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            // An empty SITE_ID marks a site not yet stored, so any match is a duplicate.
            if(SITE_ID.equals("")) {
                cursor.close();
                return true;
            } else {
                // Duplicate only if some matching row belongs to a different site
                cursor.moveToFirst();
                for(int i = 0 ; i < cursor.getCount() ; i++){
                    // Column 0 of the joined row is a.SITE_ID. For example, when editing site 5,
                    // matches {5} give false and matches {5, 7} give true.
                    if(cursor.getString(0).equals(SITE_ID)){
                        cursor.moveToNext();
                    }else{
                        cursor.close();
                        return true;
                    }
                }
                cursor.close();
                return false;
            }
        }
    }
    /**
     * The caller must close the returned cursor, because closeCursor does not track it.
     */
    public Cursor selectVideoServer(String HOST, String PORT, String CHANNEL){
        String sql_query = " SELECT * FROM " + MainTable + " a " +
                " INNER JOIN " +DeviceServerTable + " b " +
                " ON a." + MAIN_TABLE_FIELDS[0] + " = b." + DeviceServerTable_Field[0] +
                " WHERE a." + MAIN_TABLE_FIELDS[2] + " = ? " +
                " and a." + MAIN_TABLE_FIELDS[3] + " = ? " +
                " and b." + DeviceServerTable_Field[3] + " = ? ";

        String[] sub_query ={
                HOST,
                PORT,
                CHANNEL
        };
        return getReadableDb().rawQuery(sql_query, sub_query);
    }
    public Cursor selectVideoServer_0or1(String HOST, String PORT){
        String sql_query = " SELECT * FROM " + MainTable + " a " +
                " INNER JOIN " +DeviceServerTable + " b " +
                " ON a." + MAIN_TABLE_FIELDS[0] + " = b." + DeviceServerTable_Field[0] +
                " WHERE a." + MAIN_TABLE_FIELDS[2] + " = ? " +
                " and a." + MAIN_TABLE_FIELDS[3] + " = ? " +
                " and ( b." + DeviceServerTable_Field[3] + " = '0' " +
                " or b." + DeviceServerTable_Field[3] + " = '1' )";

        String[] sub_query ={
                HOST,
                PORT,
        };
        return getReadableDb().rawQuery(sql_query, sub_query);
    }

    /**
     * Returns true only when two or more sites carry exactly this subscription ARN.
     */
    public boolean hasRegisterVideoServer(String subscriptionArn) {
        Cursor cursor = getReadableDb().query(MainTable, null, MAIN_TABLE_FIELDS[12]+" = ? ",
                new String[]{subscriptionArn}, null, null, null);
        boolean NVR = (cursor.getCount() >= 2);
        cursor.close();
        return NVR;
    }


    /**
     * The argument is wrapped in %, so any site whose SUBSCRIPTIONARN contains it matches, and a %
     * or _ inside the argument acts as a wildcard. Only the a.-prefixed site columns are returned.
     */
    public Cursor selectSite(String subscriptionArn){
        String sql_query = " SELECT " + getSiteColumns(MAIN_TABLE_FIELDS) + " FROM " +
                MainTable + " a " + " WHERE a." +
                MAIN_TABLE_FIELDS[12] + " LIKE ? ";

        String[] sub_query ={
                "%" + subscriptionArn + "%"
        };
        return getReadableDb().rawQuery(sql_query, sub_query);
    }

    /**
     * The TYPE_ID of the first matching site decides the path. If it contains "VideoServer" or
     * "NONE", the query is rerun joined to the device table, which drops sites without a device
     * row and, when channel is not empty, keeps only rows whose SelectChannel equals it. Otherwise
     * the first cursor is returned unchanged, and an empty result is returned as it is.
     */
    public Cursor selectSite(String subscriptionArn, String channel){
        String sql_query = " SELECT " + getSiteColumns(MAIN_TABLE_FIELDS) + " FROM " +
                MainTable + " a " + " WHERE a." +
                MAIN_TABLE_FIELDS[12] + " LIKE ? ";

        String[] sub_query ={
                "%" + subscriptionArn + "%"
        };
        Cursor cursor = getReadableDb().rawQuery(sql_query, sub_query);
        if(cursor.getCount() > 0){
            cursor.moveToPosition(0);
            String type = cursor.getString(
                    cursor.getColumnIndex(MAIN_TABLE_FIELDS[7]));
            if(type.contains("VideoServer") || type.contains("NONE")){

                sql_query = " SELECT " + getSiteColumns(MAIN_TABLE_FIELDS) + " FROM " +
                        MainTable + " a " +
                        " JOIN " + DeviceServerTable + " b " +
                        " ON a." + MAIN_TABLE_FIELDS[0] + " = b." + DeviceServerTable_Field[0] +
                        " WHERE a." + MAIN_TABLE_FIELDS[12] + " LIKE ? ";

                if(channel.equals("")){
                    sub_query = new String[]{"%" + subscriptionArn + "%"};
                }else{
                    sql_query += " and b." + DeviceServerTable_Field[3] + " = ? ";
                    sub_query = new String[]{"%" + subscriptionArn + "%", channel};
                }

                cursor.close();
                cursor = getReadableDb().rawQuery(sql_query, sub_query);
            }
        }

        return cursor;
    }

    /**
     * Passing null as the column list returns every notification column.
     */
    public Cursor selectNotifiTable_All(){
        String columns[] = null;

        closeCursor();

        return getReadableDb().query(NotificationTable, columns, null, null, null, null,
                null, null);
    }
    public Cursor selectNotifiTable_One(String notificationID){
        String columns[] = null;

        closeCursor();

        return getReadableDb().query(NotificationTable, columns, NotificationTable_Field[0] +
                " = ? ", new String[] {notificationID}, null, null, null);
    }

    /**
     * Wraps a single insert in a transaction. A row id of -1, which means the insert failed, or of
     * 0 ends the transaction without committing and returns false.
     */
    public boolean insertNotifiTable(ContentValues value){
        SQLiteDatabase dbw = getWritableDatabase();
        dbw.beginTransaction();

        long result = dbw.insert(NotificationTable, null, value);
        if(result == 0 || result == -1){
            dbw.endTransaction();
            return false;
        }else{
            dbw.setTransactionSuccessful();
            dbw.endTransaction();
            return true;
        }
    }
    /**
     * Returns false when no row has this NOTIFI_ID; the transaction then ends uncommitted, which
     * changes nothing because no row was updated.
     */
    public boolean updateNotifiTable(String notificationID, ContentValues value){
        SQLiteDatabase dbw = getWritableDatabase();
        dbw.beginTransaction();

        int result = dbw.update(NotificationTable, value, NotificationTable_Field[0]+" = ?",
                new String[]{String.valueOf(notificationID)});
        if(result == 0) {
            dbw.endTransaction();
            return false;
        } else {
            dbw.setTransactionSuccessful();
            dbw.endTransaction();
            return true;
        }
    }
    /**
     * Returns false when no row had this NOTIFI_ID, and true when at least one row was removed and
     * committed.
     */
    public boolean deleteNotifiTable(String notificationID){
        SQLiteDatabase dbw = getWritableDatabase();
        dbw.beginTransaction();

        int result = dbw.delete(NotificationTable, NotificationTable_Field[0]+" = ?",
                new String[]{String.valueOf(notificationID)});
        if(result == 0){
            dbw.endTransaction();
            return false;
        }else{
            dbw.setTransactionSuccessful();
            dbw.endTransaction();
            return true;
        }
    }

    /**
     * For {"SITE_ID", "NAME"} this gives "a.SITE_ID, a.NAME", which limits a join to the site
     * table's columns.
     */
    private String getSiteColumns(String[] columns){

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < columns.length ; i++){
            sb.append("a." + columns[i]);

            if(i != columns.length - 1)
                sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Clears the notification subscription on every site by setting ALLOW_NOTIFI to "false" and
     * SUBSCRIPTIONARN to an empty string. Rows are counted inside the same transaction, and the
     * change commits only if the update touched that many rows; an empty table gives 0 == 0 and
     * returns true.
     */
    public boolean unRegisterEndpoint_Site() {
        SQLiteDatabase dbw = getWritableDatabase();
        dbw.beginTransaction();

        ContentValues value = new ContentValues();
        value.put(MAIN_TABLE_FIELDS[11], String.valueOf(false));
        value.put(MAIN_TABLE_FIELDS[12], "");
        Cursor cursor = dbw.query(MainTable, null, null, null, null, null, null);
        int rowCount = cursor.getCount();
        cursor.close();
        int updateCount = dbw.update(MainTable, value, null, null);
        if (updateCount == rowCount) {
            dbw.setTransactionSuccessful();
            dbw.endTransaction();
            return true;
        }else{
            dbw.endTransaction();
            return false;
        }
    }

}
