/*
 * Keeps a local SQLite copy of a student's books, revision activities and queued server requests,
 * in a database that SQLiteAssetHelper installs from the app's assets and that onUpgrade migrates
 * from version 1. Server JSON arrays go to insertIntoBookHistory and insertIntoActivityHistory.
 * Each first deletes local rows missing from the array, then inserts or updates every entry inside
 * one transaction on the shared dbMulti handle. The add and update helpers write through that
 * handle, so they must only run while a sync has it open. Other methods open a handle per call to
 * rebuild a login-style JSON reply, record download and play progress, and manage the
 * pendingrequests queue.
 */
package com.peldevia.classics.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.peldevia.classics.Constants;
import com.peldevia.classics.MainActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbManager extends SQLiteAssetHelper {
	/**
	 * Name of the database file that SQLiteAssetHelper installs from the app's assets on first
	 * open.
	 */
	private static final String DATABASE_NAME = "bookshelf.db";
	/**
	 * Raising this makes the helper call onUpgrade with the version stored on the device as
	 * oldVersion.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Write handle shared by one sync call. insertIntoBookHistory and insertIntoActivityHistory
	 * open it, addBook, addActivity, updateBook and updateActivity write through it, and the sync
	 * closes it again at the end.
	 */
	private SQLiteDatabase dbMulti;
	
	public DbManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Only a version-1 database is migrated. Rows that already existed get NULL in the new
    	// columns, which is why checkIsBookExist and checkIsActivityExist read a NULL version as
    	// 1, and updatePlayedRevDwgActivityStatus reads a NULL score as empty.
    	if(oldVersion==1) {
	    	db.execSQL("ALTER TABLE "+"activities"+" ADD COLUMN "+"score"+" TEXT");
	    	db.execSQL("ALTER TABLE "+"activities"+" ADD COLUMN "+"version"+" NUMBER");
	    	db.execSQL("ALTER TABLE "+"books"+" ADD COLUMN "+"version"+" NUMBER");
    	}
    }
    
    /**
     * Rebuilds a reply shaped like a successful login: {"data":{student
     * fields,"books":[...],"revisions":[...]},"message":...,"error":"false"}. The "data" key is
     * put on jobj only after both arrays are built, so a JSONException anywhere before that prints
     * a stack trace and returns "{}".
     */
    public String getBookHistorybookRecords(Student student) {
    	
    	JSONObject jobj = new JSONObject();
    	
    	try 
    	{
    		JSONObject jdata = new JSONObject();
    		
    			jdata.put("token", student.token);
    			jdata.put("student_id", student.student_id);
    			jdata.put("name", student.sname);
    			jdata.put("username", student.username);
    			jdata.put("level", student.level);
    			jdata.put("class", student.sclass);
    			jdata.put("group", student.group);
	    		
	    			JSONArray books = new JSONArray();
			     	// getAllBooks and getAllActivities each close the helper's database when they
			     	// finish, and the next getReadableDatabase call reopens it.
			     	List<Book> bookList = this.getAllBooks(student.student_id);
			     	for(int j=0;j<bookList.size(); j++)
			     	{
			     		JSONObject jobjRec = new JSONObject();
			     		Book book = bookList.get(j);
			     		
			     		jobjRec.put("bookid", book.bookid);
			     		jobjRec.put("downloadDate", book.downloadDate);
			     		// The stored integer status is used as an index into
			     		// Constants.dnloadStatus, so a label is sent rather than the number, and
			     		// the stored value must be a valid index into that array.
			     		jobjRec.put("downloadStatus", Constants.dnloadStatus[book.downloadStatus]);
			     		jobjRec.put("no_of_word", book.no_of_word);
			     		jobjRec.put("student_id", book.student_id);
			     		jobjRec.put("totalActivities", book.totalActivities);
			     		jobjRec.put("totalCompleted", book.totalCompleted);
			     		jobjRec.put("allActivityIds", book.allActivityIds);
			     		jobjRec.put("completeActivities", book.completeActivities);
			     		jobjRec.put("cover_image", book.cover_image);
			     		jobjRec.put("level_id", book.level_id);
			     		jobjRec.put("title", book.title);

			     		books.put(jobjRec);
			     	}
			     	
			     	JSONArray revisions = new JSONArray();
			     	List<Activity> actList = this.getAllActivities(student.student_id);
			     	for(int j=0;j<actList.size(); j++)
			     	{
			     		JSONObject jobjRec = new JSONObject();
			     		Activity activity = actList.get(j);
						jobjRec.put("revisionName", activity.revisionName);
						jobjRec.put("order", activity.disp_order);
						jobjRec.put("downloadStatus", Constants.dnloadStatus[activity.downloadStatus]);
						// Status goes out as a string, e.g. 1 becomes "1", unlike the numeric
						// fields around it.
						jobjRec.put("status", String.valueOf(activity.status));
						jobjRec.put("student_id", activity.student_id);
						jobjRec.put("id", activity.id);
						jobjRec.put("level_id", activity.level_id);
						jobjRec.put("revisionActivityId", activity.revisionActivityId);
						jobjRec.put("revisionTypeId", activity.revisionTypeId);
						jobjRec.put("title", activity.title);
			     		jobjRec.put("score", activity.score);

			     		revisions.put(jobjRec);
			     	}
    			
    			jdata.put("books", books);
    			jdata.put("revisions", revisions);
    			
    			jobj.put("data", jdata);
    			jobj.put("message", "Login Successful.");
    			jobj.put("error", "false");
    		
    	}catch(JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return jobj.toString();
    }
    
    /**
     * Logs long text in 4000-character pieces by recursing on the remainder. A 9000-character
     * string logs 4000, then 4000, then 1000 characters.
     */
    public static void longInfo(String str) 
    {
    	if(str.length() > 4000) 
    	{
    		Log.i("LOG", str.substring(0, 4000));
    		longInfo(str.substring(4000));
    	} else {
    		Log.i("LOG", str);
    	}
	}

    /**
     * Syncs the student's books with the server list in two phases. First, each local book whose
     * bookid is absent from jArray is deleted, and each deletion opens and closes its own handle
     * before any transaction starts. Then every readable entry is inserted or updated inside one
     * transaction on dbMulti.
     */
    public void insertIntoBookHistory(JSONArray jArray, int student_id)
    {
    	
    	// Skips the deletion pass when the student has no stored books, so getAllBooks is not run
    	// for nothing.
    	if(this.getBooksCount(student_id)>0)
    	{
	       	List<Book> bookList = this.getAllBooks(student_id);
	       	for(int j=0;j<bookList.size(); j++)
	     	{
	       		Boolean bFound = false;
	     		Book book1 = bookList.get(j);
	    		int bookid1 = book1.bookid;
	    		
	    		// Linear scan for each local book, so n local books and m entries cost n times m
	    		// comparisons. An entry whose bookid can't be read is logged and treated as no
	    		// match.
	    		for(int i=0; i<jArray.length();i++)
	    		{
		     		JSONObject json_data;
					try {
						json_data = jArray.getJSONObject(i);
						int bookid2 = json_data.getInt("bookid");
						
						if(bookid1 == bookid2) {
							bFound = true;
							break;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

	    		}
	    		
	    		// bFound is a Boolean object, and equals(false) compares it with the autoboxed
	    		// false.
	    		if(bFound.equals(false))
	    		{
	    			//delete book
	    			this.deleteBook(bookid1,student_id);
	    		}
	     	}
       }
       	
       
       // Every upsert below runs in this one transaction. The add and update helpers rely on
       // dbMulti being open here.
       dbMulti = this.getWritableDatabase();
  	   dbMulti.beginTransaction();
       
       for(int i=0; i<jArray.length();i++)
	   {
	    		Book book = new Book();
	    		// The array position is handed on as disp_order. addBook and updateBook store
	    		// book.level in the disp_order column instead.
	    		int disp_order = i;
	    		
	     	    try
	     		{
	     	    	// A JSONException skips the book, so no partly filled book is upserted.
	     	    	JSONObject json_data = jArray.getJSONObject(i);
	     	    	
	     	    	book.allActivityIds = json_data.getString("allActivityIds");
	     	    	book.bookid = json_data.getInt("bookid");
	     	    	book.completeActivities = json_data.getString("completeActivities");
	     	    	book.cover_image = json_data.getString("cover_image");
	     	    	// The download time is set to now for every entry, but only addBook stores it.
	     	    	// updateBook leaves the existing downloadDate in place.
	     	    	book.downloadDate = System.currentTimeMillis();
	     	    	book.downloadStatus = Constants.DNLOAD_NOTSTARTED;
	     	    	// The same "level" value is read as a string for level_id and as an int for
	     	    	// level. A non-numeric level throws, and the book is skipped.
	     	    	book.level_id = json_data.getString("level");
	     	    	book.no_of_word = json_data.getInt("no_of_word");
	     	    	book.title = json_data.getString("title");
	     	    	book.totalActivities = json_data.getInt("totalActivities");
	     	    	book.totalCompleted = json_data.getInt("totalCompleted");
	     	    	book.student_id = student_id;
	     	    	book.level = json_data.getInt("level");
	     	    	
	     	    	// A missing or null version counts as 1, the same default checkIsBookExist
	     	    	// gives a NULL column. Unversioned books therefore compare equal and keep
	     	    	// their download state.
	     	    	if(json_data.isNull("version")) {
	     	    		book.version = 1;
	     	    	} else {
	     	    		book.version = json_data.getInt("version");
	     	    	}
	     	    	
	     		}catch (JSONException e) {
	     			// A book with a missing or mistyped field is skipped without logging. The rest
	     			// of the array still syncs.
	     			continue;
	     		}
	     	    
	     	    // A positive result is the stored version and leads to an update. A result of -1
	     	    // means no row exists, and the book is inserted.
	     	    int nBookVersion = this.checkIsBookExist(book.bookid,student_id);
	     	    
	     	   if(nBookVersion>0)
	     	   {
	     		  this.updateBook(book,student_id,disp_order,nBookVersion);
	     	   }
	     	   else
	     	   {
	     		  this.addBook(book,disp_order);
	     	   }
	    }
       
       // Marks the transaction successful so that endTransaction commits all the upserts together.
       dbMulti.setTransactionSuccessful();
	   dbMulti.endTransaction();
	   // Closes the shared handle. Calling the add or update helpers after this, before the next
	   // sync reopens dbMulti, would use a closed database.
	   dbMulti.close();
    	
    }
    
    /**
     * Same two-phase sync as insertIntoBookHistory, but for activities keyed by id. The array
     * index i, not the JSON "order" field, is passed to addActivity and updateActivity as
     * disp_order, so the stored order follows array position.
     */
    public void insertIntoActivityHistory(JSONArray jArray, int student_id)
    {
    	// When the count is 0 the deletion pass is skipped.
    	long nCount = this.getActivitiesCount(student_id);
    	if(nCount>0) {
	       	List<Activity> actList = this.getAllActivities(student_id);
	       	for(int j=0;j<actList.size(); j++)
	     	{
	       		Boolean bFound = false;
	     		Activity activity = actList.get(j);
	    		int recid1 = activity.id;
	    		
	    		for(int i=0; i<jArray.length();i++)
	    		{
		     		JSONObject json_data;
					try {
						json_data = jArray.getJSONObject(i);
						int recid2 = json_data.getInt("id");
						
						if(recid1 == recid2) {
							bFound = true;
							break;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
	    		
	    		if(bFound.equals(false))
	    		{
	    			//delete activity
	    			this.deleteActivity(recid1,student_id);
	    		}
	     	}
    	}
    	
        dbMulti = this.getWritableDatabase();
   	    dbMulti.beginTransaction();
           
    	for(int i=0; i<jArray.length();i++)
	    {
	    		Activity activity = new Activity();
	     	    try
	     		{
	     	    	JSONObject json_data = jArray.getJSONObject(i);
	     	    	// This order value stays on the object only. The position stored in the table
	     	    	// comes from i further down.
	     	    	activity.disp_order  = json_data.getInt("order");
	    			activity.downloadStatus = Constants.DNLOAD_NOTSTARTED;
	    			activity.id = json_data.getInt("id");
	    			activity.level_id = json_data.getString("level_id"); 
	    			activity.revisionActivityId = json_data.getString("revisionActivityId");
	    			activity.revisionName = json_data.getString("revisionName");
	    			activity.revisionTypeId = json_data.getString("revisionTypeId");
	    			activity.status = json_data.getInt("status");
	    			activity.student_id	= student_id;
	    			activity.title = json_data.getString("title");
	    			// Score is required here. An entry without it throws, is logged and is
	    			// skipped, unlike version, which defaults to 1.
	    			activity.score = json_data.getString("score");
	    			
	    			if(json_data.isNull("version")) {
		     	    	activity.version = 1;
		     	    } else {
		     	    	activity.version = json_data.getInt("version");
		     	    }
	     	    	
	     		}catch (JSONException e) {
	     			e.printStackTrace();
	     			continue;
	     		}

	     		// Returns -1 when the activity is absent, which leads to an insert. Otherwise it
	     		// returns the stored version, which updateActivity compares with the incoming one.
	     		int version = this.checkIsActivityExist(activity.id, student_id);
	     		
	     		 if(version>0)
	     	     {
	     		  this.updateActivity(activity,student_id,i,version);
	     	     }
	     	     else
	     	     {
	     		  this.addActivity(activity,i);
	     	     }

	     }
    	
    	dbMulti.setTransactionSuccessful();
    	dbMulti.endTransaction();
    	dbMulti.close();
    }
    
    /**
     * Returns the stored version for this activity and student, 1 when the column is NULL, or -1
     * when no row matches. For example, a row kept from the version-1 schema reads as 1, so an
     * incoming version 2 makes updateActivity reset its download.
     */
    public int checkIsActivityExist(int id,int student_id){
 	   String countQuery = "SELECT version FROM " + "activities" + " where id=" + id + " and student_id=" + student_id;
 	   SQLiteDatabase db = this.getReadableDatabase();
 	   Cursor cursor = db.rawQuery(countQuery, null);
 	   // The finally block closes the cursor on both return paths.
 	   try {
 	   if(cursor.moveToFirst())
 	   { 
 		   if(cursor.isNull(0))
 			   return 1;
 		   else
 			   return cursor.getInt(0);
 		   
 	   } else {
 		   return -1;
 	   }
 	   } finally {
 		   cursor.close();
 	   }
    }
    
    /**
     * Same lookup for books: the stored version, 1 for NULL, or -1 when the student has no row
     * with this bookid.
     */
    public int checkIsBookExist(int bookid,int student_id){
 	   String countQuery = "SELECT version FROM " + "books" + " where bookid=" + bookid + " and student_id=" + student_id;
 	   SQLiteDatabase db = this.getReadableDatabase();
 	   Cursor cursor = db.rawQuery(countQuery, null);
 	   try {
 	   if(cursor.moveToFirst())
 	   {
 		   if(cursor.isNull(0))
  			   return 1;
  		   else
  			   return cursor.getInt(0);
 		   
 	   } else {
 		   return -1;
 	   }
 	   } finally {
 		   cursor.close();
 	   }
    }
    
    /**
     * Counts the student's activity rows. A count of 0 lets insertIntoActivityHistory skip its
     * deletion pass.
     */
    public long getActivitiesCount(int student_id)
    {
	   String countQuery = "SELECT  count(1) FROM activities where student_id=" + student_id;
	   SQLiteDatabase db = this.getReadableDatabase();
	   
	   SQLiteStatement statement = db.compileStatement(countQuery);
       long count = statement.simpleQueryForLong();
	   return count;
    }
    
    /**
     * Counts the student's book rows for the same purpose in insertIntoBookHistory.
     */
    public long getBooksCount(int student_id)
    {
	   String countQuery = "SELECT  count(1) FROM books where student_id=" + student_id;
	   SQLiteDatabase db = this.getReadableDatabase();
	   
	   SQLiteStatement statement = db.compileStatement(countQuery);
       long count = statement.simpleQueryForLong();
	   return count;
    }
    
    /**
     * Loads the student's books. Cursor indexes follow the SELECT column order: version at 0 and
     * disp_order at 1 are selected but not copied into Book, and student_id comes from the
     * argument. An empty result gives an empty list.
     */
    public List<Book> getAllBooks(int student_id) {
		List<Book> bookList = new LinkedList<Book>();
 
		// 1. build the query
		String query = "SELECT  version,disp_order,student_id,downLoadDate,downloadStatus," +
	    		"allActivityIds,completeActivities,cover_image," +
	    		"bookid,level_id,no_of_word,title,totalActivities," +
	    		"totalCompleted FROM books where student_id=" + student_id + " " +
	    		"order by disp_order,CAST(bookid AS INTEGER) asc";
		
		// 2. get reference to readable DB
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
 
		// 3. go over each row, build Book and add it to list
		Book book = null;
		if (cursor.moveToFirst()) {
			do {
				book = new Book();
				
				book.student_id = student_id;
				book.downloadDate = cursor.getLong(3);
				book.downloadStatus = cursor.getInt(4);
				book.allActivityIds = cursor.getString(5);
				book.completeActivities = cursor.getString(6);
				book.cover_image = cursor.getString(7);
				book.bookid = cursor.getInt(8);
				book.level_id = cursor.getString(9);			
				book.no_of_word = cursor.getInt(10);
				book.title = cursor.getString(11);
				book.totalActivities = cursor.getInt(12);
				book.totalCompleted = cursor.getInt(13);

				// Add book to list
				bookList.add(book);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Closing here is safe for the syncs, which call this before they open dbMulti.
		db.close();
		return bookList;
	}
    
    /**
     * Loads the student's activities in disp_order. The selected version column at index 0 is not
     * copied, score is read from index 1, and student_id comes from the argument.
     */
    public List<Activity> getAllActivities(int student_id) {
		List<Activity> activityList = new LinkedList<Activity>();
 
		// 1. build the query
		String query = "SELECT  version,score,student_id,id,downloadStatus,level_id,disp_order," +
	    		"revisionName,revisionTypeId,title,revisionActivityId,status FROM activities where student_id="
	    		+ student_id + " order by disp_order asc";
		
		// 2. get reference to readable DB
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
 
		// 3. go over each row, build Activity and add it to list
		Activity activity = null;
		if (cursor.moveToFirst()) {
			do {
				activity = new Activity();
				
				activity.student_id = student_id;
				activity.id = cursor.getInt(3);
				activity.downloadStatus = cursor.getInt(4);
				activity.level_id = cursor.getString(5);	
				activity.disp_order = cursor.getInt(6);
				activity.revisionName = cursor.getString(7);
				activity.revisionTypeId = cursor.getString(8);
				activity.title = cursor.getString(9);
				activity.revisionActivityId = cursor.getString(10);
				activity.status = cursor.getInt(11);
				activity.score = cursor.getString(1);
				// Add activity to list
				activityList.add(activity);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return activityList;
	}
    
    /**
     * Inserts through dbMulti, so it only works inside a sync call that has opened the
     * transaction. The stored disp_order is the argument, not activity.disp_order.
     */
    public void addActivity(Activity activity,int disp_order) {
		// create ContentValues to add key "column"/value
	    ContentValues values = new ContentValues();
	    
	    values.put("id", activity.id); 
	    values.put("level_id", activity.level_id);
	    values.put("revisionActivityId", activity.revisionActivityId);
	    values.put("revisionName", activity.revisionName);
	    values.put("revisionTypeId", activity.revisionTypeId);
	    values.put("title",activity.title);
	    values.put("disp_order", disp_order);
	    values.put("downloadStatus", activity.downloadStatus);
	    values.put("status", activity.status);
	    values.put("student_id", activity.student_id);
	    values.put("score", activity.score);
	    values.put("version", activity.version);
	    
	    // insert within the open transaction
		dbMulti.insert("activities", // table
	            null, //nullColumnHack
	            values); // key/value -> keys = column names/ values = column values
	}
    
    /**
     * Inserts through dbMulti like addActivity, so it only works inside a sync call.
     */
    public void addBook(Book book,int disp_order) {
		
		// create ContentValues to add key "column"/value
	    ContentValues values = new ContentValues();
	    // Because the disp_order column takes the book's level, getAllBooks orders books by level
	    // and then by numeric bookid.
	    values.put("disp_order", book.level); 
	    values.put("title",book.title);
	    values.put("downloadDate",book.downloadDate);
	    values.put("allActivityIds", book.allActivityIds);
	    values.put("bookid", book.bookid);
	    values.put("completeActivities", book.completeActivities);
	    values.put("cover_image", book.cover_image);
	    values.put("level_id", book.level_id);
	    values.put("downloadStatus",book.downloadStatus);
	    values.put("no_of_word",book.no_of_word);
	    values.put("totalActivities",book.totalActivities);
	    values.put("totalCompleted",book.totalCompleted);
	    values.put("student_id",book.student_id);
	    values.put("version",book.version);

	    // insert within the open transaction
		dbMulti.insert("books", // table
	            null, //nullColumnHack
	            values); // key/value -> keys = column names/ values = column values
		
	}
    
    /**
     * Rewrites the activity's descriptive fields, status and score, and returns the number of rows
     * changed. Version and download status change only when the incoming version is higher. Stored
     * 1 with incoming 1 keeps the download. Incoming 3 stores 3, resets the status and deletes the
     * downloaded folder so that it is fetched again.
     */
    public int updateActivity(Activity activity,int student_id,int disp_order,int version) {
 
	    // create ContentValues to add key "column"/value
	    ContentValues values = new ContentValues();
	    
	    values.put("level_id", activity.level_id);
	    values.put("revisionActivityId", activity.revisionActivityId);
	    values.put("revisionName", activity.revisionName);
	    values.put("revisionTypeId", activity.revisionTypeId);
	    values.put("title",activity.title);
	    values.put("disp_order", disp_order);
	    
	    // newer version: reset download state and remove the old files
	    if(activity.version>version) {
	    	values.put("version", activity.version);
	    	values.put("downloadStatus", Constants.DNLOAD_NOTSTARTED);
	    	// Downloaded files for an activity live in a folder named by its id under
	    	// MainActivity.PATH.
	    	String dirPath = MainActivity.PATH + "www/downloads/revision/" + activity.id; 
	    	File dir= new File(dirPath);
			if(dir.exists())
			{
				DeleteRecursive(dir);
			}
	    }
	    
	    values.put("status", activity.status);
	    values.put("score", activity.score);
	    
	 
	    // updating row
	    int result = dbMulti.update("activities", //table
			    values, // column/value
			    "id = ? and student_id = ?", // selections
			    new String[] { String.valueOf(activity.id),String.valueOf(student_id)
			    }); //selection args
  
	    return result;
	    
	  }
    
    /**
     * Opens and closes its own handle. The sync methods call it only in their deletion pass,
     * before dbMulti starts its transaction.
     */
    public void deleteBook(int id,int student_id) {
	    SQLiteDatabase db = this.getWritableDatabase();
	    db.delete("books", //table
			    "bookid = ? and student_id = ?",// selections
			    new String[] { String.valueOf(id),String.valueOf(student_id)}
    	); 
	    db.close();
	    
    }
    
    public void deleteActivity(int id, int student_id) {
	    SQLiteDatabase db = this.getWritableDatabase();
	    db.delete("activities", //table
			    "id = ? and student_id = ?",// selections
    			new String[] { String.valueOf(id),String.valueOf(student_id)}
    	); 
	    db.close();
	    
    }
    
    /**
     * Deletes depth-first, so children go before their directory, because File.delete removes only
     * empty directories. When listFiles returns null, the children are not visited.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }
    
    /**
     * Book version of updateActivity. The download folder is keyed by bookid. downloadDate is
     * never written here, and downloadStatus changes only when the incoming version is higher.
     */
    public int updateBook(Book book,int student_id,int disp_order,int version) {
		 
	    // create ContentValues to add key "column"/value
	    ContentValues values = new ContentValues();
	    values.put("disp_order", book.level); 
	    values.put("allActivityIds", book.allActivityIds);
	    values.put("completeActivities", book.completeActivities);
	    values.put("cover_image", book.cover_image);
	    values.put("level_id", book.level_id);
	    values.put("title",book.title);
	    values.put("bookid", book.bookid);
	    
	    // newer version: reset download state and remove the old files
	    if(book.version>version) {
	    	values.put("version", book.version);
	    	values.put("downloadStatus", Constants.DNLOAD_NOTSTARTED);
	    	// Downloaded files for a book live in a folder named by its bookid under
	    	// MainActivity.PATH.
	    	String dirPath = MainActivity.PATH + "www/downloads/books/" + book.bookid; 
	    	File dir= new File(dirPath);
			if(dir.exists())
			{
				DeleteRecursive(dir);
			}
	    }
	    
	    values.put("no_of_word",book.no_of_word);
	    values.put("totalActivities",book.totalActivities);
	    values.put("totalCompleted",book.totalCompleted);
	    
	    // updating row
	    int result = dbMulti.update("books", //table
			    values, // column/value
			    "bookid = ? and student_id = ?", // selections
			    new String[] { String.valueOf(book.bookid),String.valueOf(student_id)}); //selection args
	 
	    return result;
	  }
    
    /**
     * Sets the download status on every row with this bookid, whichever student owns it.
     */
    public void updateDownLoadBookStatus(String bookid,int nValue) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// 2. create ContentValues to add key "column"/value
 		ContentValues values = new ContentValues();
 		values.put("downloadStatus", nValue); 
 
 		// 3. updating row
 		db.update("books", //table
 				values, // column/value
 				"bookid = ?", // selections
 				new String[] { String.valueOf(bookid)
 		}); //selection args
 
 		// 4. close
 		db.close(); 
    }
    
    /**
     * Matches on revisionActivityId across all students, not on the numeric id.
     */
    public void updateDownLoadActStatus(String actid,int nValue) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// 2. create ContentValues to add key "column"/value
 		ContentValues values = new ContentValues();
 		values.put("downloadStatus", nValue); 
 
 		// 3. updating row
 		db.update("activities", //table
 				values, // column/value
 				"revisionActivityId=?", // selections
 				new String[] { actid
 		}); //selection args
 
 		// 4. close
 		db.close(); 
    }
    
    /**
     * Adds actid to the book's comma-separated completeActivities list unless it is already there,
     * then stores the list size as totalCompleted. When the student has no such book, nothing is
     * written.
     */
    public void updatePlayedActivityStatus(int bookid, String actid, int student_id)
    {
    	//1. complete activity
    	String countQuery = "SELECT  completeActivities FROM books where bookid=" + bookid + " and student_id=" + student_id;
    	
    	// 2. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
 
		// 3. append the activity to the completed list if not already there
		if (cursor.moveToFirst()) {
			String strCompActivity = cursor.getString(0);
			// An empty stored list takes actid alone, so the list never starts with a comma.
			if(!strCompActivity.isEmpty())
			{
				// Wrapping both sides in commas matches whole ids only. With "12,34" and actid
				// "3", ",12,34," doesn't contain ",3,", so the list becomes "12,34,3" and the
				// count becomes 3.
				if(("," + strCompActivity + ",").indexOf("," + actid + ",")==-1) {
					strCompActivity +=  "," + actid;
				}
			} else {
				strCompActivity = actid;
			}
			
			//update activity
			int iCount =  strCompActivity.split(",").length;
			
			ContentValues values = new ContentValues();
	    	values.put("completeActivities", strCompActivity); 
	    	values.put("totalCompleted", iCount); 
	    	
	    	// 4. updating row
	 	    db.update("books", //table
				    values, // column/value
				    "bookid = ? and student_id = ?", // selections
				    new String[] { String.valueOf(bookid),String.valueOf(student_id)
				    }); //selection args
		}
    	
		db.close(); 
    	
    }
    
    
    /**
     * Appends a played score to the activity's score text and sets status to 1 once every letter a
     * to z appears in it, ignoring case. For example, stored "a,b" plus score "c" becomes "a,b,c"
     * with status 0. When no row matches, only the handle is closed.
     */
    public void updatePlayedRevDwgActivityStatus(String actid, int student_id, String score)
    {
    	 String countQuery = "SELECT  score FROM activities where student_id=" + student_id + " and revisionActivityId=?";
 	   	 // get reference to readable DB
		 SQLiteDatabase db = this.getReadableDatabase();
		 Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(actid) });
		
		 if (cursor.moveToFirst()) {
				// rows from before the score column have no score yet
				String strCompActivity = cursor.isNull(0) ? "" : cursor.getString(0);
				// The read handle is closed before a writable one is opened for the update.
				db.close();
				// This is a substring test, so a score already contained anywhere in the stored
				// text ends the method without writing.
				if(strCompActivity.contains(score)) {
					return;
				}
				
				// A first score on empty text is stored with a leading comma, e.g. ",a". The
				// letter test below is unaffected by this.
				strCompActivity = strCompActivity + "," + score;
				db = this.getWritableDatabase();
 	    		
				ContentValues values = new ContentValues();
				Boolean bCompleted = true;
				
				// completed once every letter a-z has been played
				for (int i = 0; i < 26; i++) {
				   char ch = (char)('a' + i);
				   if(strCompActivity.toLowerCase().contains("" + ch) == false)
				   {
					   bCompleted = false; 
					   break;
				   }
				}
				
				values.put("status", bCompleted?1:0); 
	    		values.put("score", strCompActivity); 
	    		
	    		// updating row
	 	        db.update("activities", //table
					    values, // column/value
					    "revisionActivityId = ? and student_id = ?", // selections
					    new String[] { actid,String.valueOf(student_id)
					    }); //selection args
	 	        db.close();
		 } else {
			 db.close();
		 }
    }
    
    /**
     * Marks the student's matching activity as done whatever its score. The number of rows updated
     * is logged, so a 0 there means nothing matched.
     */
    public void updatePlayedRevActivityStatus(String actid, int student_id)
    {
 	    	ContentValues values = new ContentValues();
 	    	values.put("status", 1); 
 	    	SQLiteDatabase db = this.getWritableDatabase();
 	    	// updating row
 	        int result = db.update("activities", //table
 			    values, // column/value
 			    "revisionActivityId = ? and student_id = ?", // selections
 			    new String[] { actid,String.valueOf(student_id)
 			    }); //selection args
 	        
 	        Log.i("ACTIVITIES",  "updated rows for revision activity " + actid + "-" + result);
 		db.close();
    }
    
    
    
    /**
     * Counts queued requests for all students, not one.
     */
    public long getPendingRequestCount()
    {
    	
	   String countQuery = "SELECT count(1) FROM pendingrequests";
	   SQLiteDatabase db = this.getReadableDatabase();
	   SQLiteStatement statement = db.compileStatement(countQuery);
       long count = statement.simpleQueryForLong();
       db.close();
	   return count;
    }
    
    //=========================================================
    // 	Pending request for sending data to server
    //=========================================================
    public List<PendingRequest> getPendingRequests(int student_id) 
    {
		// Reads the student's queued requests with SELECT *, so the positional reads rely on the
		// table's column order: type at 1, reqid at 2, data at 3.
		List<PendingRequest> reqList = new LinkedList<PendingRequest>();
 
		// 1. build the query
		String query = "SELECT  * FROM pendingrequests where student_id=" + student_id;
		
		// 2. get reference to readable DB
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
 
		// 3. go over each row, build request and add it to list
		PendingRequest pRequest = null;
		if (cursor.moveToFirst()) {
			do {
				pRequest = new PendingRequest();
				pRequest.student_id = student_id;
				pRequest.type = cursor.getInt(1);
				pRequest.data = cursor.getString(3);
				pRequest.reqid = cursor.getString(2);
				
				// Add request to list
				reqList.add(pRequest);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return reqList;
	}
    
    //=========================================================
  	// 	Pending request for sending data to server
  	//=========================================================
    public void addPendingRequest(PendingRequest pRequest)
    {
    	// Existence is checked by reqid and student_id, while updatePendingRequest selects rows by
    	// reqid and type.
    	if(this.checkPRequestExists(pRequest.reqid,pRequest.student_id)) {
    	
    		this.updatePendingRequest(pRequest);
    	
    	} else {
    		SQLiteDatabase db = this.getWritableDatabase();
    	
    		// 2. create ContentValues to add key "column"/value
    		ContentValues values = new ContentValues();
    		values.put("student_id", pRequest.student_id); 
    		values.put("reqid", pRequest.reqid); 
    		values.put("data", pRequest.data);
    		values.put("type",pRequest.type);
    
    		// 3. insert
    		db.insert("pendingrequests", // table
            null, //nullColumnHack
            values); // key/value -> keys = column names/ values = column values
    
    		// 4. close
    		db.close(); 
    	}
	}
    
  //=========================================================
  	// 	Delete Pending request
  	//=========================================================
    public void delPendingRequest(String rid,int type,int student_id)
    {
    	// For a PREQ_REC request, the temporary file named in data is deleted before the row. The
    	// row delete then matches reqid and type for any student.
    	SQLiteDatabase db = this.getWritableDatabase();
		String query;
		if(type == Constants.PREQ_REC) {
			
			query = "SELECT  data FROM pendingrequests where student_id=" + student_id + " and reqid=? and type = " + type;
			 
			 Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(rid) });
			 if (cursor.moveToFirst()) {
				 String data =  cursor.getString(0);
				 // the third "|"-separated field is the temporary file path
				 String[] arrData = data.split("\\|");
				 if (arrData.length > 2) {
					 String tempPath = arrData[2];
					 File file = new File(tempPath);
					 file.delete();
				 }
			 }
			 
			 cursor.close();
		}
		
		// 3. delete
		db.delete("pendingrequests", //table
				"reqid = ? and type= ?",// selections
				new String[] { String.valueOf(rid),String.valueOf(type)}
			); 

		// 4. close
		db.close(); 
    }
    
    public void updatePendingRequest(PendingRequest pRequest)
    {
		// Rewrites every column of the rows that match reqid and type.
		SQLiteDatabase db = this.getWritableDatabase();
 
		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		values.put("student_id", pRequest.student_id); 
		values.put("data", pRequest.data); 
		values.put("reqid", pRequest.reqid); 
		values.put("type",pRequest.type);

		// 3. updating row
		db.update("pendingrequests", //table
			values, // column/value
			"reqid = ? and type = ?", // selections
			new String[] { String.valueOf(pRequest.reqid),String.valueOf(pRequest.type)
		}); //selection args

		// 4. close
		db.close(); 
    }
    
    //=========================================================
  	// 	Check pending request exists in db
  	//=========================================================
    public Boolean checkPRequestExists(String reqid,int student_id)
    {
	   // reqid is bound as a parameter, and only the int student_id is joined into the SQL text.
	   String countQuery = "SELECT  count(1) FROM pendingrequests where reqid=? and student_id=" + student_id;
	   SQLiteDatabase db = this.getReadableDatabase();
	   
	   SQLiteStatement statement = db.compileStatement(countQuery);
	   statement.bindString(1, String.valueOf(reqid));
       long count = statement.simpleQueryForLong();
       Boolean bRet = false;
       // Any positive count means the request exists, and duplicates count the same as one.
       if(count>0)
    	   bRet = true;
	   
       db.close();
	   return bRet;
    }
    
    //=========================================================
  	// 	Delete all pending requests of a student
  	//=========================================================
    public void clearAllPendingRequests(int student_id)
    {
    	// Removes every queued request of this student, including any temporary files they name.
    	SQLiteDatabase db = this.getWritableDatabase();
		// 3. delete
		db.delete("pendingrequests", //table
				"student_id = ?",// selections
				new String[] { String.valueOf(student_id) }
			); 

		// 4. close
		db.close(); 
    }
    
}
