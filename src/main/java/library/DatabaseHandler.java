/*
 * Keeps the app's local SQLite data through one SQLiteOpenHelper. The users table is created when
 * the database file is first opened, but cart, trash, fancy, crest and trash_users exist only
 * after createCartTable or createTrashTable has run, so those calls must come before the methods
 * that read or write them. The crest, trash and trash_users tables are used as single-row stores
 * at _id 1 that are updated in place, while cart rows are looked up by product name. Most methods
 * open their own handle and close it before returning, and readers fetch columns by their index in
 * the CREATE statements.
 */
package library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DatabaseHandler extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
    
    // Database Name
    private static final String DATABASE_NAME = "vreimauo_db";
     
    // Login and cart table name
    private static final String TABLE_USERS = "users";
    /**
     * The SQL below spells these table names out literally, so renaming a table means changing
     * those strings as well as the constant.
     */
    private static final String TABLE_CART = "cart";
    private static final String TABLE_TRASH = "trash";
    private static final String TABLE_FANCY = "fancy";
    private static final String TABLE_CREST = "crest";
    private static final String TABLE_TRASHUSERS = "trash_users";
     
    // Login and Cart Table Columns names
    private static final String KEY_ID = "_id";
    // Users Column names
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_DETAILS = "details";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_SEND_OFFER = "send_offer";
    private static final String KEY_UID = "uid";
    private static final String KEY_DATE = "date";
    
    /**
     * Nothing is opened here; SQLiteOpenHelper creates or opens the named file on the first
     * getReadableDatabase or getWritableDatabase call, and runs onCreate only when the file is
     * new.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        
        // Column order fixes the indexes getUserDetails reads: 0 _id, 1 name, 2 email, 3 address,
        // 4 details, 5 phone, 6 send_offer, 7 uid, 8 date. Because email is UNIQUE, inserting a
        // second row with the same email fails.
        String CREATE_LOGIN_TABLE = "CREATE TABLE IF NOT EXISTS users("
			                		+ "_id INTEGER PRIMARY KEY,"
			                		+ "name TEXT,"
			                		+ "email TEXT UNIQUE, "
			                		+ "address VARCHAR, "
			                		+ "details VARCHAR, "
			                		+ "phone VARCHAR, "
			                		+ "send_offer VARCHAR, "
			                		+ "uid VARCHAR, "
			                		+ "date VARCHAR)";
        db.execSQL(CREATE_LOGIN_TABLE);
    }
    
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
                
        // Create tables again
        onCreate(db);
    }
 
    /**
     * Creating the users table if it doesn't exist
     * */
    public void createUsers(){
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// Same schema as onCreate. IF NOT EXISTS makes this a no-op while the table exists, so it
    	// can rebuild users after dropTable("users").
    	String CREATE_LOGIN_TABLE = "CREATE TABLE IF NOT EXISTS users("
				                    + "_id INTEGER PRIMARY KEY,"
				                    + "name TEXT,"
					                + "email TEXT UNIQUE, "
					                + "address VARCHAR, "
					                + "details VARCHAR, "
					                + "phone VARCHAR, "
					                + "send_offer VARCHAR, "
					                + "uid VARCHAR, "
					                + "date VARCHAR)";
    	db.execSQL(CREATE_LOGIN_TABLE);
    }
    
    public void createCartTable(){
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// Column indexes 0 _id, 1 name, 2 qty, 3 total are what getCartItems, getCartTotal,
    	// getItemInfo and populateCart read by position.
    	String CREATE_TABLE_CART = "CREATE TABLE IF NOT EXISTS cart " +
    							   "(" +
			    				   " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
			    				   " name VARCHAR," +
			    				   " qty INTEGER," +
			    				   " total REAL)";
    	db.execSQL(CREATE_TABLE_CART);
    	db.close();
    }
    
    public void createTrashTable(){
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	String CREATE_TABLE_TRASH =  "CREATE TABLE IF NOT EXISTS trash " +
    			 					 "(" +
			    					 " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
			    					 " name VARCHAR)";
    	db.execSQL(CREATE_TABLE_TRASH);
    	
    	String CREATE_TABLE_FANCY = "CREATE TABLE IF NOT EXISTS fancy " +
    								"(" +
				  					" _id INTEGER PRIMARY KEY AUTOINCREMENT," +
				  					" fancy VARCHAR)";
    	db.execSQL(CREATE_TABLE_FANCY);
    	
		// Column indexes are 0 _id, 1 name, 2 full_name, 3 fancy, 4 min_cmd, 5 fee, 6 dt, 7
		// status, 8 km, 9 delivery_time, 10 address, 11 program. getCRestDetails takes these
		// positions, and getCartItems reads 5 and 6.
		String CREATE_TABLE_REST = "CREATE TABLE IF NOT EXISTS crest " +
								   "(" +
								   " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
								   " name VARCHAR," +
								   " full_name VARCHAR," +
								   " fancy VARCHAR," +
								   " min_cmd VARCHAR," +
								   " fee VARCHAR," +
								   " dt VARCHAR," +
								   " status VARCHAR," +
								   " km VARCHAR," +
								   " delivery_time VARCHAR," +
								   " address VARCHAR," +
								   " program VARCHAR)";
		db.execSQL(CREATE_TABLE_REST);
    	
		// Indexes 1 name, 2 details and 3 phone are the positions getTrashUserDetails takes.
		String CREATE_TABLE_USERS =	"CREATE TABLE IF NOT EXISTS trash_users(" +
									"_id INTEGER PRIMARY KEY," +
									"name VARCHAR, " +
									"details VARCHAR, " +
									"phone VARCHAR)";
		db.execSQL(CREATE_TABLE_USERS);
    	
    	// Seeds the row that saveUnregisteredUser updates. In an empty table the INTEGER PRIMARY
    	// KEY gives it _id 1. Each later call inserts another row with the next _id, and the _id =
    	// 1 lookups never read it.
    	ContentValues cv = new ContentValues();
    	cv.put(KEY_NAME, "1");
    	cv.put(KEY_DETAILS, "1");
    	cv.put(KEY_PHONE, "1");
    	db.insert(TABLE_TRASHUSERS, null, cv);
    	
    	db.close();
    }
    
    /**
     * Upserts the crest row at _id 1: the SELECT decides between update and insert. An insert lets
     * AUTOINCREMENT pick the id, which is 1 only if the table has never held a row. Values are
     * matched to columns by key, not by parameter order.
     */
    public void cRest( String name, String fullName, String fancy, String min_cmd, String fee,
			   		   String status, String dt, String km, String delivery_time, String address, String program ){
	   SQLiteDatabase db   	   = this.getReadableDatabase();
	   SQLiteDatabase db1 	   = this.getWritableDatabase();
	   ContentValues cv        = new ContentValues();
	   int count	    	   = 0;
		          
	   cv.put("name", name);
	   cv.put("full_name", fullName);
	   cv.put("fancy", fancy);
	   cv.put("min_cmd", min_cmd);
	   cv.put("fee", fee);
	   cv.put("dt", dt);
	   cv.put("status", status);
	   cv.put("km", km);
	   cv.put("delivery_time", delivery_time);
	   cv.put("address", address);
	   cv.put("program", program);
	   Cursor c = db.rawQuery("SELECT * FROM crest WHERE _id = ?", new String[]{"1"});
	   if(c.moveToFirst()){
			count = c.getCount();
	   }
	   // count is the number of rows with _id 1, which is 0 or 1 because _id is the primary key.
	   if(count > 0){
		   db1.update("crest", cv, "_id = ?", new String[]{"1"});
	   }else{
		   db1.insert("crest", null, cv);
	   }
		          
	   c.close();
	   db1.close();
	   db.close();
    }
    
    /**
     * Matches rows by uid and rewrites every column except _id, uid and date. Nothing changes when
     * no row has that uid.
     */
    public void updateUser(String name, String email, String address, String details, String phone, String send_offer, String uid){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues cv  = new ContentValues();
    	
    	cv.put("name", name);
        cv.put("email", email);
        cv.put("address", address);
        cv.put("details", details);
        cv.put("phone", phone);
        cv.put("send_offer", send_offer);
        
        db.update("users", cv, "uid = ?", new String[]{uid});
        
        db.close();
    }
    
    /**
     * Returns column pos of crest row 1 (for example, 5 is fee), or null when that row doesn't
     * exist.
     */
    public String getCRestDetails(int pos){
    	SQLiteDatabase db	= this.getReadableDatabase();
    	String value 	 	= null;
    	
    	Cursor cursor = db.rawQuery("SELECT * FROM crest WHERE _id = ?", new String[]{"1"});
        cursor.moveToFirst();
        if(cursor.getCount() > 0){
       		value = cursor.getString(pos);
        }
        cursor.close();
        db.close();
        return value;
    }
    
    /**
     * Returns the name stored in trash row 1, or an empty string rather than null when that row is
     * missing.
     */
    public String getTrash(){
    	SQLiteDatabase db = this.getReadableDatabase();
    	String trash 	  = "";
    	
    	Cursor c1 = db.rawQuery("SELECT * FROM trash WHERE _id = ?", new String[]{"1"});
        if(c1.moveToFirst()){
       		trash = c1.getString(1);
        }
        c1.close();
        db.close();
        return trash;
    }
    
    public void addTrash(String name){
    	// Same upsert pattern as cRest, but for the single name column of trash row 1.
    	SQLiteDatabase db 	    = this.getReadableDatabase();
	    SQLiteDatabase db1 	    = this.getWritableDatabase();
	    ContentValues cv        = new ContentValues();
	    int count	    	    = 0;
		          
	    // INSERT IN TRASH the restaunt's name
	    cv.put("name", name);
	    Cursor c = db.rawQuery("SELECT * FROM trash WHERE _id = ?", new String[]{"1"});
	    if(c.moveToFirst()){
	   		count = c.getCount();
	    }
	    if(count > 0){
			db1.update("trash", cv, "_id = ?", new String[]{"1"});
		}else{
		   db1.insert("trash", null, cv);
	    }
		          
	    c.close();
	    db1.close();
	    db.close();
    }
    
    /**
     * True when any cart row has this name, whatever its qty, so an item whose qty was set to 0
     * still counts as existing.
     */
    public boolean itemExists(String name){
    	SQLiteDatabase db = this.getReadableDatabase();
    	int count = 0;
 
    	Cursor c = db.rawQuery("SELECT * FROM cart WHERE name=?", new String[]{name});
        if(c.moveToFirst()){
            count = c.getCount();
        }
         
        c.close();
        db.close();
        if(count > 0){
        	return true;
        }
         
    	return false;
    }
    
    /**
     * Inserts without checking for an existing name. getCartTotal treats total as a unit price and
     * multiplies it by qty.
     */
    public void addItem(String name, int qty, float price){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues cv  = new ContentValues();
    	
    	cv.put("name", name);
    	cv.put("qty", qty);
    	cv.put("total", price);
    	db.insert("cart", null, cv);
    	
    	db.close();
    }
    
    /**
     * Builds an HTML fragment with one "name xqty<br>" entry per row whose qty is above 0. For
     * example, rows A with 2 and B with 1 give "A x2<br>B x1<br>".
     */
    public String getCartItems(){
    	SQLiteDatabase db = this.getReadableDatabase();
    	String items = "";
    	
    	Cursor c = db.rawQuery("SELECT * FROM cart WHERE qty > ?", new String[]{"0"});
    	if(c != null && c.moveToFirst()){
    		do{
    			String prod_name = c.getString(1);
    	    	int qty = c.getInt(2);
    	    	
    	    	items += prod_name + " x" + qty + "<br>";
    		}while(c.moveToNext());
    	}
    	
    	// Appends crest column 5 (fee) unless it equals "0 RON" or column 6 (dt) equals "t".
    	// getCRestDetails returns null when crest row 1 is missing, so cRest must have stored that
    	// row before this runs.
    	if(!getCRestDetails(5).equals("0 RON") && !getCRestDetails(6).equals("t")){
			items += "TAXA DE LIVRARE : " + getCRestDetails(5);
		}
    	
    	c.close();
    	db.close();
    	
    	return items;
    }
    
    /**
     * Reads the cart row of this product, whatever its qty. position uses column order _id,
     * name, qty, total.
     */
    public String getItemInfo(String name, int position){
    	SQLiteDatabase db = this.getReadableDatabase();
    	String value = null;
    	
    	Cursor c = db.rawQuery("SELECT * FROM cart WHERE name=?", new String[]{name});
    	// When several rows share the name, only the first is read. Returns null when no row
    	// matches.
    	if(c.moveToFirst()){
    		value = c.getString(position);
    	}
    	
    	c.close();
    	db.close();
    	
    	return value;
    }
    
    /**
     * Sums qty × total over rows with qty above 0. Locale.US keeps the decimal separator a dot:
     * rows (2, 12.5) and (1, 3.0) give 25 + 3 and return "28.00 RON". An empty cart gives "0.00
     * RON".
     */
    public String getCartTotal(){
    	SQLiteDatabase db = this.getReadableDatabase();
    	float total   	  = 0.00f;
    	String display_total;
    	
    	Cursor c = db.rawQuery("SELECT * FROM cart WHERE qty > ?", new String[]{"0"});
    	if(c.moveToFirst()){
    		do{
    			int qty = Integer.parseInt(c.getString(2));
                float price = Float.parseFloat(c.getString(3));
                total += qty * price;
    		}while(c.moveToNext());
    	}
    	
    	c.close();
    	db.close();
    	
    	
    	display_total = String.format(Locale.US, "%.2f", total) + " RON";
    	return display_total;
    }
    
    /**
     * Sets qty on every row with this name. A qty of 0 hides the item from getCartItems,
     * getCartTotal and populateCart without deleting the row.
     */
    public void updateItem(String name, int qty){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues cv  = new ContentValues();
    	
    	cv.put("qty", qty);
    	db.update("cart", cv, "name=?", new String[]{name});
    	
    	db.close();
    }
    
    /**
     * Inserts one users row. Because email is UNIQUE, a repeated email leaves the table unchanged.
     */
    public void addUser(String name, String email, String address, String details, String phone, String send_offer, String uid, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name); // Name
        values.put(KEY_EMAIL, email); // Email
        values.put(KEY_ADDRESS, address);
        values.put(KEY_DETAILS, details);
        values.put(KEY_PHONE, phone);
        values.put(KEY_SEND_OFFER, send_offer);
        values.put(KEY_UID, uid);
        values.put(KEY_DATE, date);
        
        // Inserting Row
        db.insert(TABLE_USERS, null, values);
        db.close(); // Closing database connection
    }
    
    /**
     * Updates only row 1 of trash_users, so nothing changes until createTrashTable has seeded that
     * row.
     */
    public void saveUnregisteredUser(String name, String details, String phone){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues cv  = new ContentValues();
    	
    	cv.put("name", name);
    	cv.put("details", details);
    	cv.put("phone", phone);
    	
    	db.update("trash_users", cv, "_id = ?", new String[]{"1"});
    	
    	db.close();
    }
    
    /**
     * Returns column pos of trash_users row 1 (1 name, 2 details, 3 phone), or null when that row
     * is absent.
     */
    public String getTrashUserDetails(int pos){
    	SQLiteDatabase db	= this.getReadableDatabase();
    	String value 	 	= null;
    	
    	Cursor cursor = db.rawQuery("SELECT * FROM trash_users WHERE _id = ?", new String[]{"1"});
        cursor.moveToFirst();
        if(cursor.getCount() > 0){
       		value = cursor.getString(pos);
        }
        cursor.close();
        db.close();
        return value;
    }
    
    /**
     * Reads column pos from the first row the query returns. Any other rows are ignored, and an
     * empty table gives null.
     */
    public String getUserDetails(int pos){
    	SQLiteDatabase db	= this.getReadableDatabase();
    	String value 	 	= null;
    	
    	Cursor cursor = db.rawQuery("SELECT * FROM users", null);
        cursor.moveToFirst();
        if(cursor.getCount() > 0){
       		value = cursor.getString(pos);
        }
        cursor.close();
        db.close();
        return value;
    }
     
    /**
     * Getting cart items with a positive quantity, an empty list if there are none
     * */
    public ArrayList<HashMap<String, String>> populateCart() {
    	ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	Cursor c = db.rawQuery("SELECT * FROM cart WHERE qty>?", new String[]{"0"});
        if(c.getCount() > 0){
        	// A fresh cursor sits before the first row, so moveToNext visits every row. Each map
        	// holds that row's values as strings under the keys name, qty and total.
        	while(c.moveToNext()){
        		String name  = c.getString(1);
                String qty   = c.getString(2);
                String total = c.getString(3);
                
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", name);
                map.put("qty", qty);
                map.put("total", total);
                items.add(map);
        	}
        	c.close();
        	return items;	
        }
    	
        c.close();
        return items;
    }
    
    public void addFancy(String fancy){
    	SQLiteDatabase db	    = this.getWritableDatabase();
    	SQLiteDatabase db1 	    = this.getReadableDatabase();
    	ContentValues cv        = new ContentValues();
    	int count	    	    = 0;
	          
    	cv.put("fancy", fancy);
    	
    	// The insert runs only when no row already holds this value, so repeated calls with the
    	// same value leave the table without duplicates.
    	Cursor c = db.rawQuery("SELECT * FROM fancy WHERE fancy = ?", new String[]{fancy});
	    if(c.moveToFirst()){
	   		count = c.getCount();
	    }
	    if(count == 0){
	    	db1.insert("fancy", null, cv);
		}
	    
    	c.close();
    	db1.close();
    	db.close();
    	
    }
    
    /**
     * Returns one map per row under the key "fancy". It returns null, not an empty list, when the
     * table is empty or the query throws, for example because createTrashTable has not yet created
     * the table.
     */
    public ArrayList<HashMap<String, String>> getFancy(){
    	ArrayList<HashMap<String, String>> fancy = new ArrayList<HashMap<String, String>>();
    	SQLiteDatabase db 	= this.getReadableDatabase();
    	
    	try{
    		Cursor cursor = db.rawQuery("SELECT * FROM fancy", null);
    		int c = cursor.getCount();
        	
        	if(c > 0){
        		while(cursor.moveToNext()){
            		String f = cursor.getString(1);
            		
            		HashMap<String, String> map = new HashMap<String, String>();
            		map.put("fancy", f);
            		fancy.add(map);
            	}
            	cursor.close();
            	db.close();
            	return fancy;
        	}
        	cursor.close();
        	db.close();
    	}catch(Exception e){}
    	
    	return null;
    }
 
    /**
     * Getting the number of rows in the users table
     * */
    public int getRowCount() {
        // Counts by loading every users row and taking the cursor's size. An empty table gives 0.
        String countQuery = "SELECT * FROM " + TABLE_USERS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        cursor.close();
        db.close();
         
        // return row count
        return rowCount;
    }
     
    /**
     * Dropping the given table if it exists
     * */
    public void dropTable(String table){
    	// table is placed directly into the statement, so it must be a bare table name. After
    	// dropping users, createUsers rebuilds it.
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	db.execSQL("DROP TABLE IF EXISTS " + table);
    	db.close();
    }
    
    /**
     * Removes every row but keeps the table, unlike dropTable.
     */
    public void resetUsers() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_USERS, null, null);
        db.close();
    }
 
}
