/*
 * Stores game platforms and release entries ("show blocks") in a local SQLite database through
 * Android's SQLiteOpenHelper, which creates the schema on first open and rebuilds it when the
 * version changes. Platforms live in a main table and in a backup table with an identical column
 * layout, so whole tables can be copied between them with INSERT ... SELECT *. Every data method
 * opens its own connection, spinning until the open succeeds, and most close it again before
 * returning. Rows are read back by column position, so the read code depends on the column order
 * fixed in onCreate.
 */
package com.teldatec.gamesfeed.datahandling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teldatec.gamesfeed.util.Platform;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
   
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older
	 * database, which discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 2;
  
    private static final String DATABASE_NAME = "GamesFeedManager";
  
    /**
     * The main and backup platform tables share these four column names and their order;
     * transferTables relies on that.
     */
    public static final String TABLE_PLATFORMS = "GamesFeed_Platform";
    private static final String KEY_PLATFORMID = "platformId";
    private static final String KEY_PLATFORMNAME = "platformName"; 
    private static final String KEY_LISTORDER = "listOrder";  
    private static final String KEY_VISIBLE = "visible";
    
    public static final String TABLE_PLATFORMS_BACKUP = "GamesFeed_Platform_Backup";
    
    /**
     * Column positions 0 to 15 in the table created below follow the order of these keys, and
     * getShowBlockList reads them by those positions.
     */
    public static final String TABLE_SHOWBLOCK = "GamesFeed_ShowBlock";
    private static final String KEY_SB_RELEASEID = "releaseId";
    private static final String KEY_SB_RELEASEDATE = "releaseDate";
    private static final String KEY_SB_PUBLISHERID = "publisherId";
    private static final String KEY_SB_FAKEDATE = "fakeDate";
    private static final String KEY_SB_GAMEID = "gameId";
    private static final String KEY_SB_TITLE = "title";
    private static final String KEY_SB_YOUTUBEVIDEOID = "youtubeVideoId";
    private static final String KEY_SB_YOUTUBECREDIT = "youtubeCredit";
    private static final String KEY_SB_YOUTUBECHANNELID = "youtubeChannelId";  
    private static final String KEY_SB_G2ALINK = "g2aLink";
    private static final String KEY_SB_VIEWAMOUNT = "viewAmount";
    private static final String KEY_SB_OFFICIALLINK = "officialLink";
    private static final String KEY_SB_PLATFORMCONCAT = "platformConcat";
    private static final String KEY_SB_RELEASEDAY = "releaseDay";
    private static final String KEY_SB_RELEASEMONTH = "releaseMonth";
    private static final String KEY_SB_RELEASEYEAR = "releaseYear";

    
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, so schema
     * changes here reach existing installs only through a version bump.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_PLAT_TABLE = "CREATE TABLE " + TABLE_PLATFORMS + "("
                + KEY_PLATFORMID + " INTEGER PRIMARY KEY," + KEY_PLATFORMNAME + " TEXT,"
                + KEY_LISTORDER + " INTEGER," + KEY_VISIBLE + " INTEGER)";
        db.execSQL(CREATE_PLAT_TABLE);
        
        // The backup table repeats the main table's definition column for column so rows can be
        // copied either way without naming columns.
        String CREATE_PLAT_TABLE_BACKUP = "CREATE TABLE " + TABLE_PLATFORMS_BACKUP + "("
                + KEY_PLATFORMID + " INTEGER PRIMARY KEY," + KEY_PLATFORMNAME + " TEXT,"
                + KEY_LISTORDER + " INTEGER," + KEY_VISIBLE + " INTEGER)";
        db.execSQL(CREATE_PLAT_TABLE_BACKUP);
        
        String CREATE_SHOWBLOCK_TABLE = "CREATE TABLE " + TABLE_SHOWBLOCK + "("
                + KEY_SB_RELEASEID + " INTEGER PRIMARY KEY," + KEY_SB_RELEASEDATE + " TEXT,"
                + KEY_SB_PUBLISHERID + " INTEGER," + KEY_SB_FAKEDATE + " TEXT,"
                + KEY_SB_GAMEID + " INTEGER," + KEY_SB_TITLE + " TEXT,"
                + KEY_SB_YOUTUBEVIDEOID + " TEXT," + KEY_SB_YOUTUBECREDIT + " TEXT,"
                + KEY_SB_YOUTUBECHANNELID + " TEXT," + KEY_SB_G2ALINK + " TEXT,"
                + KEY_SB_VIEWAMOUNT + " INTEER," + KEY_SB_OFFICIALLINK + " TEXT,"
                + KEY_SB_PLATFORMCONCAT + " TEXT," + KEY_SB_RELEASEDAY + " INTEGER,"
                + KEY_SB_RELEASEMONTH + " INTEGER," + KEY_SB_RELEASEYEAR + " INTEGER)";
        db.execSQL(CREATE_SHOWBLOCK_TABLE);
    }
 
    /**
     * No migration is attempted: all three tables are dropped and recreated empty, whatever the
     * old and new versions are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLATFORMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLATFORMS_BACKUP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOWBLOCK);
        onCreate(db);
    }
 
    public void addPlatform(Platform p, boolean toBackup) {
    	// Retry until the database can be opened
    	boolean opened = false;
    	SQLiteDatabase db = null;
    	// The open is retried with no delay or limit, so the caller blocks for as long as
    	// getWritableDatabase keeps throwing.
    	while (!opened) {
    		try {
    			db = this.getWritableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
    	
        ContentValues values = new ContentValues();
        values.put(KEY_PLATFORMID, p.getPlatformId());
        values.put(KEY_PLATFORMNAME, p.getPlatformName());
        values.put(KEY_LISTORDER, p.getListOrder());
        values.put(KEY_VISIBLE, p.getVisibleInteger());
        
        // Insert into backup or main table
        try {
        	if (toBackup) {
                db.insert(TABLE_PLATFORMS_BACKUP, null, values);          
            }
            else {
                db.insert(TABLE_PLATFORMS, null, values);
            }
        } catch (Exception e) {   	}
        db.close();
    }

    public Platform getPlatform(int platformId, boolean fromBackup) {
    	boolean opened = false;
    	SQLiteDatabase db = null;
    	while (!opened) {
    		try {
    			db = this.getReadableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
    	
    	// When fromBackup is set, this cursor is replaced by the backup query below, so only the
    	// backup table's result is read.
    	Cursor cursor = db.query(TABLE_PLATFORMS, new String[] { KEY_PLATFORMID,
    			KEY_PLATFORMNAME, KEY_LISTORDER, KEY_VISIBLE }, KEY_PLATFORMID + "=?",
    					new String[] { String.valueOf(platformId) }, null, null, null, null);
    	
    	// Read from the backup table instead if requested
    	if (fromBackup) {
    		cursor = db.query(TABLE_PLATFORMS_BACKUP, new String[] { KEY_PLATFORMID,
    				KEY_PLATFORMNAME, KEY_LISTORDER, KEY_VISIBLE }, KEY_PLATFORMID + "=?",
    						new String[] { String.valueOf(platformId) }, null, null, null, null);
        }
        if (cursor != null) { 
            cursor.moveToFirst();
        }
        Platform platform;
        // Values come back as strings and are parsed, so a stored visible value of 1 gives true
        // and any other number gives false.
        if (cursor.getCount () != 0) {
            platform = new Platform(Integer.parseInt(cursor.getString(0)), cursor.getString(1),
                    Integer.parseInt(cursor.getString(2)), transformTrueFalse(Integer.parseInt(cursor.getString(3))));
            cursor.close ();
            db.close();
        }
        else {
            // No platform with this id
        	cursor.close ();
        	db.close();
            platform = null;
        }
        return platform;
    }  
    

    public List<Platform> getAllPlatforms(boolean inOrder, boolean onlyShowVisible) {
    	List<Platform> platformList = new ArrayList<Platform>();
    	
    	String selectQuery;
    	// Four query variants combine ordering by listOrder with a visible=1 filter; without
    	// ordering, rows come in whatever order SQLite returns them.
    	if (inOrder) {
    		if (onlyShowVisible) {
                selectQuery = "SELECT  * FROM " + TABLE_PLATFORMS + " WHERE "
                + KEY_VISIBLE + "=1" + " ORDER BY " + KEY_LISTORDER;   	
    		} else {
    	        selectQuery = "SELECT  * FROM " + TABLE_PLATFORMS 
    	        		+ " ORDER BY " + KEY_LISTORDER; 			
    		}
    	}
    	else {
    		if (onlyShowVisible) {
                selectQuery = "SELECT * FROM " + TABLE_PLATFORMS  
                + " WHERE " + KEY_VISIBLE + "=1";     			
    		} else {
                selectQuery = "SELECT  * FROM " + TABLE_PLATFORMS;
    		}
    	}
    	
    	boolean opened = false;
    	SQLiteDatabase db = null;
    	while (!opened) {
    		try {
    			db = this.getWritableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
        
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Columns are read by position 0 to 3, matching id, name, listOrder and visible as created
        // in onCreate; SELECT * keeps that order.
        if (cursor.moveToFirst()) {
            do {
                Platform platform = new Platform(Integer.parseInt(cursor.getString(0)),
                		cursor.getString(1), Integer.parseInt(cursor.getString(2)),
                		transformTrueFalse(Integer.parseInt(cursor.getString(3))));
                platformList.add(platform);
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        db.close();
        return platformList;
    }
 
    /**
     * The platform id is only used to find the row and is never changed; if no row has that id,
     * the update affects nothing and no error is raised.
     */
    public void updatePlatform(Platform p, boolean toBackup) {
        boolean opened = false;
    	SQLiteDatabase db = null;
    	while (!opened) {
    		try {
    			db = this.getWritableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
	
    	ContentValues values = new ContentValues();
    	values.put(KEY_PLATFORMNAME, p.getPlatformName());
    	values.put(KEY_LISTORDER, p.getListOrder());
    	values.put(KEY_VISIBLE, p.getVisibleInteger());
    	
    	boolean updated = false;
    	// A failing update is retried immediately and indefinitely until one call completes
    	// without throwing.
    	while (!updated) {
    		try {
    			if (toBackup) {
    				db.update(TABLE_PLATFORMS_BACKUP, values, KEY_PLATFORMID + " = ?",
        					new String[] { String.valueOf(p.getPlatformId()) });
        		}
        		else {
        			db.update(TABLE_PLATFORMS, values, KEY_PLATFORMID + " = ?",
        					new String[] { String.valueOf(p.getPlatformId()) });
        		}
    			updated = true;
    		} catch (Exception e) {
    		}
    	}

        db.close();
    }
    

    /**
     * Only the main table is touched; a copy of the platform in the backup table stays.
     */
    public void deletePlatform(Platform platform) {
    	boolean opened = false;
    	SQLiteDatabase db = null;
    	while (!opened) {
    		try {
    			db = this.getWritableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
        db.delete(TABLE_PLATFORMS, KEY_PLATFORMID + " = ?",
                new String[] { String.valueOf(platform.getPlatformId()) });
        db.close();
    }
    
    // Helper: transform visibility numbers into real boolean
    private boolean transformTrueFalse(int visible) {
    	if (visible == 1) {
    		return true;
    	} else {
    		return false;
    	}
    }
    // First startup: build a filter from the first 4 platforms by list order
    public String getFirstStartupFilter() {
		List<Platform> platformList = new ArrayList<Platform>();
    	// LIMIT 4 after ORDER BY keeps the four lowest listOrder values; with fewer rows, fewer
    	// ids are used.
    	String selectQuery = "SELECT  * FROM " + TABLE_PLATFORMS + " ORDER BY "
        + KEY_LISTORDER + " LIMIT 4";   	
    	boolean opened = false;
    	SQLiteDatabase db = null;
    	while (!opened) {
    		try {
    			db = this.getWritableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Platform platform = new Platform(Integer.parseInt(cursor.getString(0)),
                		cursor.getString(1), Integer.parseInt(cursor.getString(2)),
                		transformTrueFalse(Integer.parseInt(cursor.getString(3))));
                platformList.add(platform);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        String filter = "";
        int counter = 0;
        // Ids are joined with ":" in list order, for example rows with ids 4, 7 and 2 give
        // "4:7:2".
        for (Platform platform : platformList) {
        	if (counter == 0) {
        		filter = "" + platform.getPlatformId();
        	} else {
        		filter = filter + ":" + platform.getPlatformId();
        	}
        	counter++;
        }
        // An empty table yields "0" rather than an empty string, so the filter always holds at
        // least one id.
        if (counter == 0) {
        	filter = "0";
        }
    	return filter;
    }
    
    /**
     * The table name is pasted into the SQL text, so it must be one of the table constants; DELETE
     * keeps the table and its schema, and VACUUM afterwards rebuilds the database file to give
     * back the freed space.
     */
    public void truncateTable(String table, boolean vacuum) {
    	// true: do VACUUM too / false: don't do it
    	boolean opened = false;
    	SQLiteDatabase db = null;
    	while (!opened) {
    		try {
    			db = this.getWritableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
    	db.execSQL("DELETE FROM " + table);
    	if (vacuum) {
    		db.execSQL("VACUUM");
    	}
    }
    
    /**
     * Both tables must have the same column count and order, as the main and backup platform
     * tables do, because SELECT * is inserted by position.
     */
    public void transferTables(String fromTable, String toTable, boolean cut) {
    	// Copy all rows from one table into another
    	boolean opened = false;
    	SQLiteDatabase db = null;
    	while (!opened) {
    		try {
    			db = this.getWritableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
    	// Rows already in the target are kept; a copied row whose platformId already exists there
    	// breaks the primary key, so execSQL throws and the delete below never runs.
    	db.execSQL("INSERT INTO " + toTable + " SELECT * FROM " + fromTable);
    	// With cut set, the copy becomes a move: the source is emptied and the file compacted, as
    	// truncateTable does with vacuum set.
    	if (cut) {
    		// Delete from source table
    		db.execSQL("DELETE FROM " + fromTable);
        	db.execSQL("VACUUM");
    	}
    }
    
    public void addShowBlock(ShowBlock sB) {
    	boolean opened = false;
    	SQLiteDatabase db = null;
    	while (!opened) {
    		try {
    			db = this.getWritableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
    	// The values cover all sixteen columns, so the stored row can be read back by position in
    	// getShowBlockList.
    	ContentValues values = new ContentValues();
    	values.put(KEY_SB_RELEASEID, sB.getReleaseId());
    	values.put(KEY_SB_RELEASEDATE, sB.getReleaseDate());
    	values.put(KEY_SB_PUBLISHERID, sB.getPublisherId());
    	values.put(KEY_SB_FAKEDATE, sB.getFakeDate());
    	values.put(KEY_SB_GAMEID, sB.getGameId());
    	values.put(KEY_SB_TITLE, sB.getTitle());
    	values.put(KEY_SB_YOUTUBEVIDEOID, sB.getYoutubeVideoId());
    	values.put(KEY_SB_YOUTUBECREDIT, sB.getYoutubeCredit());
    	values.put(KEY_SB_YOUTUBECHANNELID, sB.getYoutubeChannelId());
    	values.put(KEY_SB_G2ALINK, sB.getG2aLink());
    	values.put(KEY_SB_VIEWAMOUNT, sB.getViewAmount());
    	values.put(KEY_SB_OFFICIALLINK, sB.getOfficialLink());
    	values.put(KEY_SB_PLATFORMCONCAT, sB.getPlatformConcat());
    	values.put(KEY_SB_RELEASEDAY, sB.getReleaseDay());
    	values.put(KEY_SB_RELEASEMONTH, sB.getReleaseMonth());
    	values.put(KEY_SB_RELEASEYEAR, sB.getReleaseYear());
    	// releaseId is the primary key, so inserting a block whose releaseId is already stored
    	// returns -1 and keeps the older row.
    	db.insert(TABLE_SHOWBLOCK, null, values);
        db.close();
    }
    
    /**
     * Returns every stored block in the order SQLite yields them, or an empty list when the table
     * holds no rows.
     */
    public ArrayList<ShowBlock> getShowBlockList( ) {
    	ArrayList<ShowBlock> showBlockList = new ArrayList<ShowBlock>();
    	String selectQuery = "SELECT  * FROM " + TABLE_SHOWBLOCK;
    	boolean opened = false;
    	SQLiteDatabase db = null;
    	while (!opened) {
    		try {
    			db = this.getWritableDatabase();
    			opened = true;
    		} catch (Exception e) {
    		}
    	}
    	Cursor cursor = db.rawQuery(selectQuery, null);
    	if (cursor.moveToFirst()) {
    		do {
    			// Positions 0 to 15 follow the column order from onCreate; the integer columns are
    			// parsed from strings, so each must hold a value, as Integer.parseInt throws on
    			// null. The last constructor argument is not stored in the table and is always
    			// passed as an empty string.
    			ShowBlock showBlock = new ShowBlock(Integer.parseInt(cursor.getString(0)),
    					cursor.getString(1), Integer.parseInt(cursor.getString(2)),
    					cursor.getString(3), Integer.parseInt(cursor.getString(4)),
    					cursor.getString(5), cursor.getString(6), cursor.getString(7),
    					cursor.getString(8), cursor.getString(9),
    					Integer.parseInt(cursor.getString(10)), cursor.getString(11),
    					cursor.getString(12), Integer.parseInt(cursor.getString(13)),
    					Integer.parseInt(cursor.getString(14)),
    					Integer.parseInt(cursor.getString(15)), "");
                showBlockList.add(showBlock);
                System.out.println("this is" + showBlock.getTitle());
            } while (cursor.moveToNext());
    	}       
        cursor.close();
        db.close();
    	return showBlockList;
    }
}
