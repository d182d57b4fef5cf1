/*
 * Stores a reading history in SQLite: EPISODE rows hold an episode url, title, owning list id and
 * saved vertical scroll, and LIST rows map a list url to an id. Nearly every operation wraps its
 * SQL in a DBWorkFunction and runs it through touchDB, which borrows the caller's database when
 * one is passed and otherwise opens and closes its own. ROWID order doubles as recency order:
 * re-inserting a known episode moves its row to the highest ROWID, and the limit pass plus the
 * history queries rely on that ordering.
 */
package sh.idea.webtoonbrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DBManager extends SQLiteOpenHelper {
	/**
	 * Number of newest EPISODE rows kept by the trim that runs on every construction.
	 */
	private final int EPISODE_LIMIT = 1000;
	
    /**
     * Lets touchDB choose between a readable and a writable database without duplicating its open,
     * run and close logic.
     */
    private interface GetDBFunction {
        public SQLiteDatabase func();
    }

    private GetDBFunction getReadableDatabase=new GetDBFunction(){

		@Override
		public SQLiteDatabase func() {
			return DBManager.this.getReadableDatabase();
		}
    	
    };
    private GetDBFunction getWritableDatabase=new GetDBFunction(){

		@Override
		public SQLiteDatabase func() {
			return DBManager.this.getWritableDatabase();
		}
    	
    };
    
    /**
     * One unit of SQL work on an open database; its Object result is cast back by the caller.
     */
    private interface DBWorkFunction {
        public Object func(SQLiteDatabase db);
    }
    
	final private String logName = "DBManager";
	
	/**
	 * Opening the helper here runs onCreate or onUpgrade first if needed, then trims EPISODE to
	 * EPISODE_LIMIT rows.
	 */
	DBManager(Context context,String name,SQLiteDatabase.CursorFactory factory,int version){
		super(context,name,factory,version);
		limitSize(null,EPISODE_LIMIT);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE EPISODE(url TEXT UNIQUE, title TEXT, list INT, loc_y INT)");
		db.execSQL("CREATE TABLE LIST(id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE)");
		// The collation locale follows the device default at creation time.
		db.setLocale(java.util.Locale.getDefault());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int before, int after) {
		// Version 1 databases lose their old WEBTOON table and get fresh EPISODE and LIST tables.
		if(before==1){
			try{
				db.beginTransaction();
				db.execSQL("DROP TABLE WEBTOON");
				onCreate(db);
				db.setTransactionSuccessful();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}finally{
				db.endTransaction();				
			}
		}else if(before==2){
			try{
				db.beginTransaction();
				db.execSQL("CREATE TABLE _EPISODE(url TEXT, title TEXT, list INT, loc_y INT)");
				db.execSQL("INSERT INTO _EPISODE SELECT url, title, list, loc_y FROM EPISODE");
				db.execSQL("DROP TABLE EPISODE");
				db.execSQL("CREATE TABLE EPISODE(url TEXT, title TEXT, list INT, loc_y INT)");
				db.execSQL("INSERT INTO EPISODE SELECT * FROM _EPISODE");
				db.execSQL("DROP TABLE _EPISODE");
				db.setTransactionSuccessful();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}finally{
				db.endTransaction();		
			}

		}
	};
    
    private android.util.Pair touchDBPair(SQLiteDatabase db,GetDBFunction getFn,DBWorkFunction fn){
    	return(android.util.Pair)touchDB(db,getFn,fn);
    }
    
    private long touchDBLong(SQLiteDatabase db,GetDBFunction getFn,DBWorkFunction fn){
    	return ((Long)touchDB(db,getFn,fn)).longValue();
    }
    
    // Opens a database when none is given and closes it again after the work is done.
    private Object touchDB(SQLiteDatabase db,GetDBFunction getFn,DBWorkFunction fn){
    	// A SQLiteException is printed and swallowed, leaving the result null; a database passed
    	// in by the caller is never closed here, so nested helpers share one connection.
    	Object rst = null;
    	boolean needClose = db==null;
		if(needClose){
			db = getFn.func();
		}
		try{
			rst = fn.func(db);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		if(needClose){
			db.close();
		}
		return rst;
    }
    	
    private Object readDB(SQLiteDatabase db,DBWorkFunction fn){
    	return touchDB(db,getReadableDatabase,fn);
    }
   
    private Object updateDB(SQLiteDatabase db,DBWorkFunction fn){
    	return touchDB(db,getWritableDatabase,fn);
    }
    
    private android.util.Pair updateDBPair(SQLiteDatabase db,DBWorkFunction fn){
    	return (android.util.Pair)touchDB(db,getWritableDatabase,fn);
    }
    
    /**
     * Deletes every EPISODE row older than the newest limit ROWIDs; with 1200 rows and a limit of
     * 1000, the 200 lowest ROWIDs are removed.
     */
    private void limitSize(SQLiteDatabase db,final int limit){
    	updateDB(db,new DBWorkFunction(){    		
			@Override
			public Object func(SQLiteDatabase db) {
				db.execSQL(String.format(Locale.US, "DELETE FROM EPISODE WHERE ROWID NOT IN (SELECT ROWID FROM EPISODE ORDER BY ROWID DESC LIMIT %d);VACUUM;",limit));
				return null;
			}
    	});
    }
    
    /**
     * Sets the list id of the episode with the given ROWID.
     */
    private void updateEpisodeList(SQLiteDatabase db,final long id,final long listID){
    	updateDB(db,new DBWorkFunction(){

			@Override
			public Object func(SQLiteDatabase db) {
				ContentValues v = new ContentValues();
				v.put("list", listID) ;        
				db.update("EPISODE",v,"ROWID = ?",new String[]{String.valueOf(id)});
				return null;
			}
    		
    	});
    }
    
    /**
     * Moves an episode to one past the current maximum ROWID so it sorts as most recent, then
     * returns that new ROWID; with a maximum of 57, row 12 becomes 58 and 58 is returned.
     */
    private long updateEpisodeRowId(SQLiteDatabase db,final long id){
    	updateDB(db,new DBWorkFunction(){
			@Override
			public Object func(SQLiteDatabase db) {
				updateEpisodeRowId(db,id,getEpisodeIdMax(db)+1);
				db.execSQL("VACUUM");
				return null;
			}
    		
    	});
    	return getEpisodeIdMax(db);
    }

    /**
     * Rewrites the ROWID of a single EPISODE row.
     */
    private void updateEpisodeRowId(SQLiteDatabase db,final long id,final long newId){
    	updateDB(db,new DBWorkFunction(){

			@Override
			public Object func(SQLiteDatabase db) {
				ContentValues v = new ContentValues();
				v.put("ROWID",newId);        
				db.update("EPISODE",v,"ROWID = ?",new String[]{String.valueOf(id)});

				return null;
			}
    		
    	});
    }
    
    /**
     * Returns the stored loc_y of an episode, or 0 when the row does not exist.
     */
    int getLastEpisodeScroll(final long id){
    	long rst=((Long)readDB(null,new DBWorkFunction(){
			@Override
			public Object func(SQLiteDatabase db) {
				long rst=-1;
		        Cursor c = db.query(
		        		"EPISODE", 
		        		new String[]{"loc_y"}, 
		        		"ROWID=?",
		        		new String[]{String.valueOf(id)},
		        		null, 
		        		null, 
		        		null, 
		        		"1"
		        		);        
	             if(c!=null){
	            	 if(c.getCount()==1){
	            		 c.moveToFirst();
	            		 rst = c.getLong(0);
	            	 }
	            	c.close();
	             }
	             return rst;
			}
    	}));
    	// The -1 sentinel for a missing row becomes 0 so callers start at the top.
    	if(rst<0) return 0;
    	return (int)rst;
    }

    private void updateTitle(SQLiteDatabase db,final String table,final long id,final String title){
    	updateDB(db,new DBWorkFunction(){

			@Override
			public Object func(SQLiteDatabase db) {
				ContentValues v = new ContentValues();
				v.put("title", title) ;        
				db.update(table,v,"ROWID=?",new String[]{String.valueOf(id)});
				return null;
			}
    		
    	});

    }
    
    /**
     * Returns the id of the LIST row for url, inserting one when absent; the lookup binds null as
     * an empty string, and a null or empty url is inserted as NULL.
     */
    long insertList(final String url){
    	return (Long)updateDB(null,new DBWorkFunction(){
    		
			@Override
			public Object func(SQLiteDatabase db) {
				long rstID=0;
				Cursor c = db.rawQuery("SELECT ROWID FROM LIST WHERE url = ? LIMIT 1",new String[]{url == null ? "" : url});
				if(c.getCount()==0){
			        ContentValues v = new ContentValues();
			        // A null id lets INTEGER PRIMARY KEY AUTOINCREMENT assign the next id, which
			        // is also the ROWID read back by the lookup.
			        v.putNull("id");
			        if(url == null || url.equals(""))
			        	v.putNull("url");		     
			        else 
			        	 v.put("url", url);
			        rstID = db.insert("LIST","id", v);	
		        }else{
		        	c.moveToFirst();
		        	rstID = c.getLong(0);
		        }
		        c.close();
		        return rstID;
			}
    		
    	});
    	
    }
    
    void updateEpisodeTitle(SQLiteDatabase db,long id,String title){
    	updateTitle(db,"EPISODE",id,title);
    }
    
    /**
     * Returns the episode's ROWID and list id; a new url is inserted with listID -1 stored as
     * NULL, while a known url is brought up to date and moved to the newest ROWID.
     */
    Pair<Long,Long> insertEpisode(final String url,final String title,final long listID){
    	return (Pair<Long,Long>)updateDB(null,new DBWorkFunction(){

			@Override
			public Object func(SQLiteDatabase db) {
				Pair<Long,Long> rst;
				Cursor c = db.rawQuery("SELECT ROWID, title,list FROM EPISODE WHERE url = ? LIMIT 1",new String[]{url});
				if(c.getCount()==0){
			        ContentValues v = new ContentValues();
			        v.put("url", url);
			        if(title == null || title.equals(""))
			        	v.putNull("title");
			        else
			        	v.put("title", title);
			        if(listID==-1)
			        	v.putNull("list");		        
			        else 
			        	 v.put("list", listID);
			        rst = new android.util.Pair<>(
			        		db.insert("EPISODE", null, v),
			        		listID
			        		);	
		        }else{
		        	c.moveToFirst();
		        	long id = c.getLong(0);
		        	String t = c.getString(1);
		        	// A stored title is only filled in when it is missing or empty and a non-empty
		        	// title is supplied, so existing titles are never overwritten.
		        	if((c.isNull(1) || t.equals("")) && (title!=null && !title.equals(""))){
		        		updateEpisodeTitle(db,id,title);
		        	}
			        Long list=c.getLong(2);
		        	// The list is only set when none is stored and listID is positive; otherwise
		        	// the stored list value is returned.
		        	if(c.isNull(2) && listID>0){
		        		updateEpisodeList(db,id,listID);		        		
		        		list = listID;
		        	}
		        	// The same db is passed down, so the row move and the title and list updates
		        	// run on this connection without reopening it.
		        	rst = new android.util.Pair<>(
		        			updateEpisodeRowId(db,id),
		        			list
		        			);
		        }
		        c.close();
		        return rst;
			}		
    	});
    }
    /**
     * Returns the highest EPISODE ROWID, falling back to 0 when reading the value throws.
     */
    private long getEpisodeIdMax(SQLiteDatabase db) {
    	return (Long)readDB(db,new DBWorkFunction(){

			@Override
			public Object func(SQLiteDatabase db) {
		        Cursor c = db.rawQuery("SELECT MAX(ROWID) FROM EPISODE",null);
		        c.moveToFirst();
		        long rst=0;
		        try{
		        	rst = c.getLong(0);
		        }catch(Exception e){}
		        c.close();
		        return rst;
			}    		
    	});
    }

    /**
     * Writes the scroll position only when it differs from the stored value; an unknown ROWID
     * changes nothing.
     */
    void updateEpisodeScroll(final long id,final int scrollY){
    	updateDB(null,new DBWorkFunction(){
 
			@Override
			public Object func(SQLiteDatabase db) {
 		
				Cursor c = db.query(
						"EPISODE",
						new String[]{"loc_y"},
						"ROWID=?",
						new String[]{String.valueOf(id)},
						null,
						null,
						null,
						"1"
						);
				if(c.getCount()==1){
					c.moveToFirst();
					int y = c.getInt(0);
					if(y!=scrollY){
						ContentValues v = new ContentValues();
						v.put("loc_y", scrollY);
						db.update("EPISODE", v, "ROWID = ?",new String[]{String.valueOf(id)});	
					}
				}
				c.close();
				return null;
			}    		
    	});
    }
    

    /**
     * Returns the url and title of the newest episode in a list, or null for listID -1 or a list
     * with no episodes.
     */
    String[] getLastEpisode(long listID){

    	String[] rst = null;
    	if(listID!=-1)
	        try{
	        	SQLiteDatabase db = getReadableDatabase();
	        	Cursor c = db.query(
	        			"EPISODE",
	        			new String[]{"url","title"},
	        			"list=?",
	        			new String[]{String.valueOf(listID)},
	        			null,
	        			null,
	        			"ROWID DESC", 
	        			"1"
	        			);
	             if(c!=null){
	            	 if(c.getCount()==1){
	            		 c.moveToFirst();
	            		 rst = new String[]{c.getString(0),c.getString(1)};
	            	 }	            	 
	            	c.close();
	             }
	             db.close();
	        }catch(SQLiteException e){
	        	e.printStackTrace();
	        }
	    return rst;
	  
    }
    
    /**
     * Groups episodes by list, ordered by each list's newest ROWID, takes up to listLimit lists
     * and up to episodeLimit newest episodes per list, and flattens them into (title, (ROWID, list
     * id)) pairs; limits of 2 and 3 give at most 6 entries, grouped list by list.
     */
    android.util.Pair<String,android.util.Pair<Long,Long>>[] getHistories(int listLimit,int episodeLimit) {
		List<android.util.Pair<String,android.util.Pair<Long,Long>>> arr = 
				new ArrayList<>();       
		try{
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(
					"EPISODE",
					new String[]{"list"},
					null,
					null,
					"list",
					null,
					"MAX(ROWID) DESC",
					String.valueOf(listLimit)
					);
			if(c!=null){
						while(c.moveToNext()){
									// The inner query runs once per list row of the outer cursor,
									// which stays open until every list has been read.
									Cursor d = db.query(
											"EPISODE",
											new String[]{"title","ROWID"},
											"list=?",
											new String[]{String.valueOf(c.getLong(0))},
											null,
											null,
											"ROWID DESC",
											String.valueOf(episodeLimit)
											);	
									if(d!=null){
										while(d.moveToNext()){
											arr.add(new android.util.Pair<String,android.util.Pair<Long,Long>>(
										   		    d.getString(0),
										   		    new android.util.Pair<>(
										   		  	d.getLong(1),
										   		  	c.getLong(0)
										   		    	)
										   		    ));
										}
										d.close();
									}
						}
						c.close();
			}
			db.close();
		}catch(SQLiteException e){
			e.printStackTrace();
		}		
		// An error leaves whatever entries were already collected, so a partial or empty array can
		// be returned.
		return arr.toArray((android.util.Pair<String,android.util.Pair<Long,Long>>[])new android.util.Pair<?,?>[arr.size()]);
    }

    /**
     * Returns the url and list id for an episode ROWID, or null when no row matches.
     */
    android.util.Pair<String,Long> getHistory(final long id){

        android.util.Pair<String,Long> rst = null;
        
        try{
        	SQLiteDatabase db = getReadableDatabase();
        	Cursor c = db.query(
        			"EPISODE",
        			new String[]{"url","list"},
        			"ROWID=?",
        			new String[]{String.valueOf(id)},
        			null,
        			null,
        			null, 
        			"1"
        			);
             if(c.getCount()==1){
            	 c.moveToFirst();
            	 rst = new android.util.Pair<>(c.getString(0),
            			 c.getLong(1));
             }
             c.close();
             db.close();
        }catch(SQLiteException e){
        	e.printStackTrace();
        }
    	return rst;    	
    }
    
}
