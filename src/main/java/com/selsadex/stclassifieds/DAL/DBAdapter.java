/*
 * Wraps one SQLite database with two tables. BOOK_MARK holds one row per bookmarked ad with its
 * id, title, posted date and first photo URL, and HISTORY_SEARCH holds one keyword per row. open()
 * must run before any query and close() afterwards, since every method shares the db field it
 * sets. The nested SQLiteOpenHelper creates the schema, and any version change drops both tables
 * and recreates them empty, discarding saved bookmarks and history.
 */
package com.selsadex.stclassifieds.DAL;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selsadex.stclassifieds.business.Bookmark;
import com.selsadex.stclassifieds.business.ShopAdForDetail;

import java.util.ArrayList;

public class DBAdapter {
	/**
	 * Raising this number makes onUpgrade run on the next open, which empties both tables.
	 */
	private static final int DATABASE_VERSION = 2;
	private SQLiteDatabase db;
	private Context context;

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, "ShopAdDB.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//create table here

			try {
				// Neither table has a key or a unique constraint, so duplicate bookmark rows are
				// possible; only insertHistory prevents duplicates, and only for keywords.
				db.execSQL("CREATE TABLE "
						+ "BOOK_MARK" 
						+ " ("
						+ "shopAdId         TEXT, "
						+ "title            TEXT, " 
						+ "posted_date      TEXT, " 
						+ "image_url\t     TEXT)"
						);

				db.execSQL("CREATE TABLE "
						+ "HISTORY_SEARCH" 
						+ " ("
						+ "keyword         TEXT)"
						);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Log.w("Trace", "Create customer database");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Trace","Upgrading database, this will drop tables and recreate.");
			db.execSQL("DROP TABLE IF EXISTS " + "BOOK_MARK");
			db.execSQL("DROP TABLE IF EXISTS " + "HISTORY_SEARCH");
			onCreate(db);
		}
	}

	public DBAdapter(Context context) {
		this.context = context;
	}

	public void open() {
		OpenHelper openHelper = new OpenHelper(this.context);
		// getWritableDatabase creates the file or upgrades it on first use.
		this.db = openHelper.getWritableDatabase();
	}

	/**
	 * insert Bookmark
	 * @param shopAd
	 * @return
	 */
	public long insertBookMark(ShopAdForDetail shopAd) {
		ContentValues args = new ContentValues();
		// The id is parsed to an Integer, so a non-numeric id throws NumberFormatException. Under
		// the column's TEXT affinity, SQLite stores the value as text.
		args.put("shopAdId", Integer.valueOf(shopAd.getPostAd().getId()));
		args.put("title", shopAd.getPostAd().getTitle());
		args.put("posted_date", shopAd.getPostAd().getPublished_date());
		// Without photos, image_url stays NULL, and selectAllBookMark then reads a null icon path.
		if(shopAd.getShopPhoto() != null && shopAd.getShopPhoto().size() > 0) {
			args.put("image_url", shopAd.getShopPhoto().get(0).getShopPhotoUrl());	
		}
		// Returns the new row id, or -1 if the insert fails.
		return db.insert("BOOK_MARK", null, args);
	}

	/**
	 * insert history search, checked if exists, don't insert
	 * @param keyword
	 * @return
	 */
	public long insertHistory(String keyword) {
		ContentValues args = new ContentValues();
		// Loads every stored keyword and compares them case-sensitively in Java. A match returns
		// -1 without inserting, the same value insert returns on failure.
		ArrayList<String> listHistory = selectAllHistory();
		if(listHistory != null && listHistory.contains(keyword)) {
			return -1;
		}
		args.put("keyword", keyword);
		return db.insert("HISTORY_SEARCH", null, args);
	}

	/**
	 * select all book mark
	 * @return
	 */
	public ArrayList<Bookmark> selectAllBookMark() {
		ArrayList<Bookmark> listBookmark = new ArrayList<Bookmark>();
		// The projection's column order fixes the indexes 0 to 3 read below, and rows come back in
		// SQLite's default order.
		Cursor cursor = db.query(
				"BOOK_MARK", new String[] { "shopAdId", // 0
						"title", // 1
						"posted_date", // 2
						"image_url" }, // 3
						null, null, null, null, null);
		if(cursor.moveToFirst()){
			do {
				Bookmark b = new Bookmark();
				b.setId(cursor.getString(0));
				b.setTitle(cursor.getString(1));
				b.setPostedDate(cursor.getString(2));
				// The remote photo URL stored in image_url goes into the bookmark's icon local
				// path field.
				b.setIconLocalPath(cursor.getString(3));
				listBookmark.add(b);
			}while(cursor.moveToNext());
		}

		if(cursor != null && !cursor.isClosed()){
			cursor.close();                
		}    	
		return listBookmark;
	}

	/**
	 * select all history search
	 * @return
	 */
	public ArrayList<String> selectAllHistory() {
		ArrayList<String> listHistory = new ArrayList<String>();
		Cursor cursor = db.query(
				"HISTORY_SEARCH", new String[] { "keyword"}, // 0
				null, null, null, null, null);
		// An empty table yields an empty list, not null.
		if(cursor.moveToFirst()){
			do {
				listHistory.add(cursor.getString(0));
			}while(cursor.moveToNext());

		}

		if(cursor != null && !cursor.isClosed()){
			cursor.close();                
		}    	
		return listHistory;
	}

	/**
	 * delete bookmark with shopAdID
	 * @param shopAdID
	 * @return
	 */
	public boolean deleteBookMarkRecord(int shopAdID) {
		// For 42 the clause is shopAdId =42. The literal takes the column's TEXT affinity and
		// compares as '42', which matches ids stored by insertBookMark. Every row with that id is
		// deleted, and the method returns true if at least one was.
		return db.delete("BOOK_MARK", "shopAdId" + " =" + shopAdID, null) > 0;
	}

	/**
	 * delete history search with keyword
	 * @param keyword
	 * @return
	 */
	public boolean deleteHistoryRecord(String keyword) {
		// a null keyword never matches a row
		if (keyword == null) {
			return false;
		}
		// The keyword is bound as a parameter and must match exactly.
		return db.delete("HISTORY_SEARCH", "keyword" + " = ?", new String[] { keyword }) > 0;
	}

	/**
	 * delete all history search
	 * @return
	 */
	public boolean deleteAllHistory() {
		// A null where clause deletes every row, and the method returns false when the table was
		// already empty.
		return db.delete("HISTORY_SEARCH", null, null) > 0;
	}

	/**
	 * close database
	 */
	public void close() {
		// open() must have been called first, since db is only set there.
		db.close(); 
	}
}
