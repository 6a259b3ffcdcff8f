/*
 * Stores instruments in a local SQLite table through an SQLiteOpenHelper, one row per instrument
 * with an id, a name and a tuning value. open must be called before any query, insert or delete,
 * since every one of them uses the db handle it sets; close ends that handle. The lookups by id,
 * by name and of all rows turn cursor rows into Instrument objects and close each cursor before
 * returning.
 */
package com.music.supertuner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class InstrumentDatabase 
{
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            // Columns map to Instrument as _id to id, instrumento to name and afinacao to tuning;
            // _id autoincrements when no id is supplied.
            db.execSQL("create table tbl_instrumentos (_id integer primary key autoincrement, " +
                       "instrumento text not null, afinacao integer not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  
        {
            // On any version change the table is dropped and recreated, so every stored instrument
            // is lost.
            db.execSQL("drop table if exists tbl_instrumentos");
            onCreate(db);
        }
    }
    
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    
    public InstrumentDatabase(Context context)
    {
       dbHelper = new DatabaseHelper(context, "InstrumentoListDatabase.db", null, 1);
    }
    
    public void open()
    {
        // Opens only when there is no handle yet or the last one was closed, so repeated calls
        // reuse one connection.
        if(db == null || !db.isOpen()) 
           db = dbHelper.getWritableDatabase();
    }
    
    public void close()
    {
       db.close(); 
    }
    
    public long insert(Instrument instrument)
    {
       ContentValues initialValues = new ContentValues();
       // An id of -1 leaves _id out so SQLite assigns the next key; any other id is written as
       // given, and insert returns -1 if that key already exists.
       if(instrument.id != -1)
           initialValues.put("_id", instrument.id);
       initialValues.put("instrumento", instrument.name);
       initialValues.put("afinacao", instrument.tuning);
       
       return db.insert("tbl_instrumentos", "nullColHack", initialValues);       
    }
    
    public Instrument findById(long id)
    {
        Instrument instrument = null;
        Cursor cursor = db.query("tbl_instrumentos", new String[] {"_id", "instrumento", "afinacao"},
                "_id=" + id, null, null, null, null);
        if(cursor == null)
            return null;
        
        // se o cursor não tem dados, não existem registros
        if(cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        
        cursor.moveToFirst();
        // Columns are read by position, in the order given in the projection above.
        instrument = new Instrument(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
        cursor.close();
        
        return instrument;
    }
    
    public Instrument findByName(String name)
    {
        Instrument instrument = null;
        // The name is passed as a bound argument; when several rows share it, only the first one
        // returned is used.
        Cursor cursor = db.query("tbl_instrumentos", new String[] {"_id", "instrumento", "afinacao"},
            "instrumento= ?", new String[] {String.valueOf(name)}, null, null, null);
        if(cursor == null)
            return null;
        
        if(cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        
        cursor.moveToFirst();
        instrument = new Instrument(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
        cursor.close();
        
        return instrument;
    }
    
    public ArrayList<Instrument> getAll()
    {
        ArrayList<Instrument> list = new ArrayList<Instrument>();
        
        Cursor cursor;
        cursor = db.query("tbl_instrumentos", new String[] {"_id", "instrumento", "afinacao"},
                null, null, null, null, null);
        if(cursor == null)
            return null;
        
        // An empty table yields null rather than an empty list, so callers must check for null.
        if(cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        
        cursor.moveToFirst();
        
        while(!cursor.isAfterLast())
        {
            list.add(new Instrument(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
    
    public boolean deleteById(long id)
    {
       
       // True when at least one row was removed; an unknown id gives false.
       return db.delete("tbl_instrumentos", "_id=" + id, null) > 0;
    }
}
