/*
 * Keeps one user profile in a local SQLite table: personal details, address, occupation data and a
 * country id, all stored as text. Each save method counts the rows in the table. If a row exists
 * it updates only its own columns with no WHERE clause, which changes every row. If the table is
 * empty it inserts a row with every other column set to "" and the country set to "1", except the
 * address save, which takes the country from its caller. The getters read the first row and return
 * null when the table is empty. isMissinData uses getIdPais and resource arrays to list the labels
 * of required fields that are blank. Every method opens and closes its own database handle, so the
 * only state held between calls is the stored Context.
 */
package com.renroza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renroza.loyalklip.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class UserData extends SQLiteOpenHelper{
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. Version 3 is
	 * the one that added the idpais column.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Also passed to the constructor as the database file name, so the file and the table share
	 * this name.
	 */
	private static final String TABLE_NAME = "UserData";
	private static final String COL_NOMBRE = "nombre";
	private static final String COL_APAT = "apaterno";
	private static final String COL_AMAT = "amaterno";
	private static final String COL_CALLE = "calle";
	private static final String COL_CEL = "celular";
	private static final String COL_TELCASA = "telcasa";
	private static final String COL_CIUDAD = "ciudad";
	private static final String COL_CP = "codigopostal";
	private static final String COL_COLONIA = "colonia";
	private static final String COL_ECIVIL = "estadocivil";
	private static final String COL_ESTADO = "estado";
	private static final String COL_NACIM = "nacimiento";
	private static final String COL_HOBBIES = "hobbies";
	private static final String COL_MUNICIPIO = "municipio";
	private static final String COL_NIVELESC = "nivelescolar";
	private static final String COL_NUMEXT = "numext";
	private static final String COL_NUMINT = "numint";
	private static final String COL_OCUPACION = "ocupacion";
	private static final String COL_SEXO = "sexo";
	private static final String COL_IDPAIS = "idpais";
	
	/**
	 * Read only by isMissinData, which needs it to load the country label arrays from resources.
	 */
	Context context;
	
	/**
	 * Every column is TEXT and there is no key, so nothing in the schema limits the table to one
	 * row. The save methods keep it to one by inserting only when the row count is zero.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
			COL_NOMBRE + " TEXT, " +
			COL_APAT + " TEXT, " +
			COL_AMAT + " TEXT, " +
			COL_CALLE + " TEXT, " +
			COL_CEL + " TEXT, " +
			COL_TELCASA + " TEXT, " +
			COL_CIUDAD + " TEXT, " +
			COL_CP + " TEXT, " +
			COL_COLONIA + " TEXT, " +
			COL_ECIVIL + " TEXT, " +
			COL_ESTADO + " TEXT, " +
			COL_NACIM + " TEXT, " +
			COL_HOBBIES + " TEXT, " +
			COL_MUNICIPIO + " TEXT, " +
			COL_NIVELESC + " TEXT, " +
			COL_NUMEXT + " TEXT, " +
			COL_NUMINT + " TEXT, " +
			COL_OCUPACION + " TEXT, " +
			COL_SEXO + " TEXT, " +
			COL_IDPAIS + " TEXT " +
			");";
    
    
    public UserData(Context context) {
		// No cursor factory is given. The version constant decides whether onCreate or onUpgrade
		// runs when a handle is first requested.
		super(context, TABLE_NAME, null, DATABASE_VERSION);
		this.context = context;
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. The schema already includes idpais,
		// so onUpgrade never has to add it on a fresh install.
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A database created at version 1 or 2 gets the column added and filled. At version 3
		// nothing runs, so a later schema change needs its own branch here.
		if (oldVersion < 3) {
			String ALTER_TBL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_IDPAIS + " TEXT;";
			db.execSQL(ALTER_TBL);			//Se agrega columna con pais default
			ContentValues values = new ContentValues();
			values.put(COL_IDPAIS, "1");
			// With a null WHERE clause every existing row gets country "1", so older profiles read
			// back a country id instead of NULL.
			db.update(TABLE_NAME, values, null, null);
			
			
		}
	}
	
	/**
	 * Stores the eight basic personal fields; address, occupation and country stay as they are
	 * when a row already exists.
	 */
	public void saveDataUser(String nombre, String apat, String amat, String nacim, String sexo, 
			String ecivil, String celular, String telcasa) 
	{
    	SQLiteDatabase db = getWritableDatabase();
    	// The query only serves to count rows; the cursor's contents are never read.
    	Cursor cursor = db.rawQuery("Select * FROM " + TABLE_NAME, null);
    	ContentValues values = new ContentValues();
		
		values.put(COL_NOMBRE, nombre);
    	values.put(COL_APAT, apat);
    	values.put(COL_AMAT, amat);
    	values.put(COL_SEXO, sexo);
    	values.put(COL_CEL, celular);
    	values.put(COL_TELCASA, telcasa);
    	values.put(COL_ECIVIL, ecivil);
    	values.put(COL_NACIM, nacim);
    	
    	// The update only touches the eight columns put above. Moving the cursor has no effect on
    	// the update.
    	if(cursor.getCount() > 0){
    		cursor.moveToFirst();
    		db.update(TABLE_NAME, values, null, null);
    		
    	}else{
	    	// The first insert fills the remaining columns with "" and the country with "1", so
	    	// the getters that re-decode strings find text in every column rather than NULL.
	    	values.put(COL_CALLE, "");
	    	values.put(COL_CIUDAD, "");
	    	values.put(COL_CP, "");
	    	values.put(COL_COLONIA, "");
	    	values.put(COL_ESTADO, "");
	    	values.put(COL_HOBBIES, "");
	    	values.put(COL_MUNICIPIO, "");
	    	values.put(COL_NIVELESC, "");
	    	values.put(COL_NUMEXT, "");
	    	values.put(COL_NUMINT, "");
	    	values.put(COL_OCUPACION, "");
	    	values.put(COL_IDPAIS, "1");
	    	db.insert(TABLE_NAME, null, values);
    	}
    	
		db.close();
		cursor.close();
    }
	/**
	 * Guarda el domicilio del usuario
	 */
	public void saveDataDomicilio(String cp, String estado, String municipio, String ciudad, String colonia, String calle, String numExt, String numInt, String idPais) {
		// Same count-then-update-or-insert pattern as saveDataUser, applied to the nine address
		// columns.
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("Select * FROM " + TABLE_NAME, null);
		ContentValues values = new ContentValues();

		values.put(COL_CP, cp);
		values.put(COL_ESTADO, estado);
		values.put(COL_MUNICIPIO, municipio);
		values.put(COL_CIUDAD, ciudad);
		values.put(COL_COLONIA, colonia);
		values.put(COL_CALLE, calle);
		values.put(COL_NUMEXT, numExt);
		values.put(COL_NUMINT, numInt);
		// Unlike the other save methods, the country comes from the caller even on first insert,
		// so no default "1" is written here.
		values.put(COL_IDPAIS, idPais);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// An update overwrites all nine address columns, including the country, with whatever
			// the caller passed.
			db.update(TABLE_NAME, values, null, null);
		} else {
			// The eleven non-address columns are blanked so the new row has no NULL text for the
			// getters to read.
			values.put(COL_NOMBRE, "");
			values.put(COL_APAT, "");
			values.put(COL_AMAT, "");
			values.put(COL_CEL, "");
			values.put(COL_TELCASA, "");
			values.put(COL_ECIVIL, "");
			values.put(COL_NACIM, "");
			values.put(COL_HOBBIES, "");
			values.put(COL_NIVELESC, "");
			values.put(COL_OCUPACION, "");
			values.put(COL_SEXO, "");
			db.insert(TABLE_NAME, null, values);
		}

		db.close();
		cursor.close();
	}
    
    /**
     * Changes only the estado column of an existing row; the other address parts keep their
     * values.
     */
    public void saveDataEstado(String estado)
    {
	    	SQLiteDatabase db = getWritableDatabase();
	    	Cursor cursor = db.rawQuery("Select * FROM " + TABLE_NAME, null);
	    	ContentValues values = new ContentValues();
	    	
	    	values.put(COL_ESTADO, estado);
			
			if(cursor.getCount() > 0){
	    		cursor.moveToFirst();
	    		db.update(TABLE_NAME, values, null, null);
	    	}else{
	    		// On first insert the other address columns are blank and the country defaults
	    		// to "1".
	    		values.put(COL_IDPAIS, "1");
	    		values.put(COL_CP, "");
	    		values.put(COL_MUNICIPIO, "");
	    		values.put(COL_CIUDAD, "");
	    		values.put(COL_COLONIA, "");
	    		values.put(COL_CALLE, "");
	    		values.put(COL_NUMEXT, "");
	    		values.put(COL_NUMINT, "");
	    		values.put(COL_NOMBRE, "");
		    	values.put(COL_APAT, "");
		    	values.put(COL_AMAT, "");
		    	values.put(COL_CEL, "");
		    	values.put(COL_TELCASA, "");
		    	values.put(COL_ECIVIL, "");
		    	values.put(COL_NACIM, "");
		    	values.put(COL_HOBBIES, "");
		    	values.put(COL_NIVELESC, "");
		    	values.put(COL_OCUPACION, "");
		    	values.put(COL_SEXO, "");
		    	db.insert(TABLE_NAME, null, values);
	    	}
			db.close();
			cursor.close();		
	}
    
    /**
     * Stores the three occupation-related fields; an existing row keeps its personal and address
     * data.
     */
    public void saveDataOcupacion(String ocupacion, String nivelesc, String hobbies)
    {
	    	SQLiteDatabase db = getWritableDatabase();
	    	Cursor cursor = db.rawQuery("Select * FROM " + TABLE_NAME, null);
	    	ContentValues values = new ContentValues();
	    	
	    	values.put(COL_HOBBIES, hobbies);
	    	values.put(COL_NIVELESC, nivelesc);
	    	values.put(COL_OCUPACION, ocupacion);
			
			if(cursor.getCount() > 0){
	    		cursor.moveToFirst();
	    		db.update(TABLE_NAME, values, null, null);
	    	}else{
	    		// On first insert all other seventeen columns are filled, with the country
	    		// defaulting to "1" as in saveDataUser.
	    		values.put(COL_NOMBRE, "");
		    	values.put(COL_APAT, "");
		    	values.put(COL_AMAT, "");
		    	values.put(COL_CEL, "");
		    	values.put(COL_TELCASA, "");
		    	values.put(COL_ECIVIL, "");
		    	values.put(COL_NACIM, "");
		    	values.put(COL_SEXO, "");
		    	values.put(COL_CP, "");
		    	values.put(COL_ESTADO, "");
		    	values.put(COL_MUNICIPIO, "");
		    	values.put(COL_CIUDAD, "");
		    	values.put(COL_COLONIA, "");
		    	values.put(COL_CALLE, "");
		    	values.put(COL_NUMEXT, "");
		    	values.put(COL_NUMINT, "");		    	
		    	values.put(COL_IDPAIS, "1");
		    	db.insert(TABLE_NAME, null, values);
	    	}
			db.close();
			cursor.close();		
	}
    
    /**
     * Regresa los datos básicos del usuario
     * @return Informacion básica (nombre, apaterno, amaterno, fecha de nacimiento, sexo, estado civil, celular y telefono de la casa)
     */
    public String[] getInfoBasica(){
    	
    	// Reads the first row only; any further rows are ignored.
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor = db.rawQuery("Select * FROM " + TABLE_NAME, null);
    	String[] infoBasica;
    	
    	if(cursor.getCount() > 0){  		
    		
    		cursor.moveToFirst();
    		// Index order: 0 nombre, 1 apaterno, 2 amaterno, 3 nacimiento, 4 sexo, 5 estadocivil,
    		// 6 celular, 7 telcasa.
    		infoBasica = new String[8];
    		
    		try {
    			// getBytes() encodes with the platform default charset, and the bytes are then
    			// decoded as UTF-8. This gives back the same text when the default is UTF-8, as on
    			// Android. UTF-8 support is required by Java, so the catch below does not run in
    			// practice.
    			infoBasica[0] = new String(cursor.getString(cursor.getColumnIndex(COL_NOMBRE)).getBytes(), "UTF-8");
	    		infoBasica[1] = new String(cursor.getString(cursor.getColumnIndex(COL_APAT)).getBytes(), "UTF-8");
	    		infoBasica[2] = new String(cursor.getString(cursor.getColumnIndex(COL_AMAT)).getBytes(), "UTF-8");
	    		infoBasica[3] = new String(cursor.getString(cursor.getColumnIndex(COL_NACIM)).getBytes(), "UTF-8");
	    		infoBasica[4] = new String(cursor.getString(cursor.getColumnIndex(COL_SEXO)).getBytes(), "UTF-8");
	    		infoBasica[5] = new String(cursor.getString(cursor.getColumnIndex(COL_ECIVIL)).getBytes(), "UTF-8");
	    		infoBasica[6] = new String(cursor.getString(cursor.getColumnIndex(COL_CEL)).getBytes(), "UTF-8");
	    		infoBasica[7] = new String(cursor.getString(cursor.getColumnIndex(COL_TELCASA)).getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}else{
    		// Callers must handle null, which means no profile has been saved yet.
    		infoBasica = null;
    	}
    	
    	db.close();
		cursor.close();
    	
    	return infoBasica;
    }
    
    /**
     * Regresa los datos de Domicilio del usuario 
     * @return Informacion  del Domicilio (cp, estado, municipio, ciudad, colonia, calle, numext, numint, idpais)
     */
    public String[] getDomicilio(){
    	// Same first-row read as getInfoBasica, here for the nine address columns in the order
    	// given by the Javadoc.
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor = db.rawQuery("Select * FROM " + TABLE_NAME, null);
    	String[] infoDom;
    	
    	if(cursor.getCount() > 0){

    		cursor.moveToFirst();
    		infoDom = new String[9];
    		
    		try {
    			infoDom[0] = new String(cursor.getString(cursor.getColumnIndex(COL_CP)).getBytes(), "UTF-8");
	    		infoDom[1] = new String(cursor.getString(cursor.getColumnIndex(COL_ESTADO)).getBytes(), "UTF-8");
	    		infoDom[2] = new String(cursor.getString(cursor.getColumnIndex(COL_MUNICIPIO)).getBytes(), "UTF-8");
	    		infoDom[3] = new String(cursor.getString(cursor.getColumnIndex(COL_CIUDAD)).getBytes(), "UTF-8");
	    		infoDom[4] = new String(cursor.getString(cursor.getColumnIndex(COL_COLONIA)).getBytes(), "UTF-8");
	    		infoDom[5] = new String(cursor.getString(cursor.getColumnIndex(COL_CALLE)).getBytes(), "UTF-8");
	    		infoDom[6] = new String(cursor.getString(cursor.getColumnIndex(COL_NUMEXT)).getBytes(), "UTF-8");
	    		infoDom[7] = new String(cursor.getString(cursor.getColumnIndex(COL_NUMINT)).getBytes(), "UTF-8");
	    		// Index 8 holds the country id. It is "1" unless saveDataDomicilio stored another
	    		// value or the column is still NULL.
	    		infoDom[8] = new String(cursor.getString(cursor.getColumnIndex(COL_IDPAIS)).getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		
    	}else{
    		// An empty table gives null rather than an empty array.
    		infoDom = null;    		
    	}
    	
    	db.close();
		cursor.close();		
    	return infoDom;
    }
    
    /**
     * Regresa los datos de la ocupacion del usuario
     * @return informacion de la Ocupacion (ocupacion, nivelescolar, hobbies)
     */
    public String[] getOcupacion(){
	    	// Reads the three occupation columns from the first row; null when nothing is stored.
	    	SQLiteDatabase db = getReadableDatabase();
	    	String[] infoOcup;
	    	Cursor cursor = db.rawQuery("Select * FROM " + TABLE_NAME, null);
	    	
	    	if(cursor.getCount() > 0){	    		
	    		cursor.moveToFirst();
	    		// Order: ocupacion, nivelescolar, hobbies.
	    		infoOcup = new String[3];
	    		
	    		try {
	    			infoOcup[0] = new String(cursor.getString(cursor.getColumnIndex(COL_OCUPACION)).getBytes(), "UTF-8");
		    		infoOcup[1] = new String(cursor.getString(cursor.getColumnIndex(COL_NIVELESC)).getBytes(), "UTF-8");
		    		infoOcup[2] = new String(cursor.getString(cursor.getColumnIndex(COL_HOBBIES)).getBytes(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	    		
	    	}else{
	    		infoOcup = null;    		
	    	}
	    	
	    	db.close();
			cursor.close();		
	    	return infoOcup;
    }
    /**
     * Regresa todos los datos del usuario 
     * @return ArrayList<String> con todos los datos del usuario
     */
    public ArrayList<String> getAllUserData(){
	    	// Returns raw column values without the UTF-8 re-decoding the array getters apply, so
	    	// a NULL column becomes a null list element.
	    	SQLiteDatabase db = getReadableDatabase();
	    	Cursor cursor = db.rawQuery("Select * FROM " + TABLE_NAME, null);
	    	ArrayList<String> data;
	    	
	    	if(cursor.getCount() > 0){	    		
	    		cursor.moveToFirst();
	    		data = new ArrayList<String>();
	    		// Fixed order of 20 entries: 0 nombre, 1 apaterno, 2 amaterno, 3 nacimiento, 4
	    		// sexo, 5 estadocivil, 6 celular, 7 colonia, 8 estado, 9 ciudad, 10 municipio, 11
	    		// codigopostal, 12 calle, 13 numext, 14 numint, 15 ocupacion, 16 nivelescolar, 17
	    		// hobbies, 18 telcasa, 19 idpais. Callers index by position, so inserting an entry
	    		// shifts every later index.
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_NOMBRE)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_APAT)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_AMAT)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_NACIM)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_SEXO)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_ECIVIL)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_CEL)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_COLONIA)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_ESTADO)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_CIUDAD)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_MUNICIPIO)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_CP)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_CALLE)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_NUMEXT)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_NUMINT)));    		
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_OCUPACION)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_NIVELESC)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_HOBBIES)));
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_TELCASA)));	
	    		data.add(cursor.getString(cursor.getColumnIndex(COL_IDPAIS)));	    		
	    	}else{
	    		data = null;    		
	    	}
	    	
	    	db.close();
	    	cursor.close();
	    	return data;
    }
    
    
    /**
     * Verifica si le falta un dato al usuario
     * @param requisitos Patron de datos faltantes a verificar
     * @return ArrayList<String> con los datos faltantes del usuario de acuerdo al patron 
     */
    public ArrayList<String> isMissinData(String requisitos)
    {
    	// getIdPais runs first and opens and closes its own handle. With an empty table it returns
    	// "-1", which this method never needs, because the empty-table branch below does not use
    	// the country.
    	int idpais = Integer.parseInt(getIdPais());
    	ArrayList<String> data = new ArrayList<String>();
    	SQLiteDatabase db = getReadableDatabase();
	    	Cursor cursor = db.rawQuery("Select * FROM " + TABLE_NAME, null);
	    	// Splits the requirement list on commas, so "cnombre,ccp" gives two tokens. Tokens are
	    	// matched exactly, so a space after a comma makes that token unrecognised.
	    	String[] arrReq = requisitos.split("[,]");
	    	String field;
	    	
	    	
	    	if(cursor.getCount() > 0){
	    		cursor.moveToFirst();
	    		for(int i = 0; i < arrReq.length; i++){
	    			String field_name = "";
	    			
	    			// Finds the position of the stored country in the paises_ids array. If no id
	    			// matches, pos stays 0 and the labels come from the first entry of each
	    			// address array. The paises_dom_* arrays are indexed by the same pos, so their
	    			// entries must line up with paises_ids. For example, a country found at ids[2]
	    			// takes its city, state, municipality, neighbourhood and postal code labels
	    			// from index 2.
	    			int[] ids = context.getResources().getIntArray(R.array.paises_ids);
	    			int pos = 0;
	    			for (int j = 0; j < ids.length; j++) {
						if(ids[j]==idpais){
							pos = j;
							break;
						}
					}
	    			
	    			if(arrReq[i].equals("cnombre")){
						field = cursor.getString(cursor.getColumnIndex(COL_NOMBRE));
						field_name = "Nombre";
					}else if(arrReq[i].equals("capaterno")){
						field = cursor.getString(cursor.getColumnIndex(COL_APAT));
						field_name = "Apellido Paterno";
					}else if(arrReq[i].equals("capmaterno")){
						field = cursor.getString(cursor.getColumnIndex(COL_AMAT));
						field_name = "Apellido Materno";
					}else if(arrReq[i].equals("cfechanac")){
						field = cursor.getString(cursor.getColumnIndex(COL_NACIM));
						field_name = "Fecha de Nacimiento";
					}else if(arrReq[i].equals("csexo")){
						field = cursor.getString(cursor.getColumnIndex(COL_SEXO));
						field_name = "Sexo";
					}else if(arrReq[i].equals("cedocivil")){
						field = cursor.getString(cursor.getColumnIndex(COL_ECIVIL));
						field_name = "Estado Civil";
					}else if(arrReq[i].equals("ctcasa")){
						field = cursor.getString(cursor.getColumnIndex(COL_TELCASA));
						field_name = "Tel\u00e9fono Casa";
					}else if(arrReq[i].equals("ctcel")){
						field = cursor.getString(cursor.getColumnIndex(COL_CEL));
						field_name = "Tel\u00e9fono Celular";
					}else if(arrReq[i].equals("cciudad")){
						field = cursor.getString(cursor.getColumnIndex(COL_CIUDAD));
						// The five address labels below (city, state, municipality, colonia,
						// postal code) depend on the country, so a field can be named differently
						// per country. The other labels are fixed Spanish text.
						String[] ciudades = context.getResources().getStringArray(R.array.paises_dom_ciudad);
						field_name = ciudades[pos];
					}else if(arrReq[i].equals("cestado")){
						field = cursor.getString(cursor.getColumnIndex(COL_ESTADO));
						String[] estados = context.getResources().getStringArray(R.array.paises_dom_estado);
						field_name = estados[pos];
					}else if(arrReq[i].equals("cmpo")){
						field = cursor.getString(cursor.getColumnIndex(COL_MUNICIPIO));
						String[] mun = context.getResources().getStringArray(R.array.paises_dom_delegacion);
						field_name = mun[pos];
					}else if(arrReq[i].equals("ccol")){
						field = cursor.getString(cursor.getColumnIndex(COL_COLONIA));
						String[] cols = context.getResources().getStringArray(R.array.paises_dom_colonia);
						field_name = cols[pos];
					}else if(arrReq[i].equals("ccp")){
						field = cursor.getString(cursor.getColumnIndex(COL_CP));
						String[] cps = context.getResources().getStringArray(R.array.paises_dom_cp);
						field_name = cps[pos];
					}else if(arrReq[i].equals("ccalle")){
						field = cursor.getString(cursor.getColumnIndex(COL_CALLE));
						field_name = "Calle";
					}else if(arrReq[i].equals("cnumext")){
						field = cursor.getString(cursor.getColumnIndex(COL_NUMEXT));
						field_name = "N\u00famero Exterior";
					}else if(arrReq[i].equals("cocupacion")){
						field = cursor.getString(cursor.getColumnIndex(COL_OCUPACION));
						field_name = "Ocupaci\u00f3n";
					}else if(arrReq[i].equals("cnivelesc")){
						field = cursor.getString(cursor.getColumnIndex(COL_NIVELESC));
						field_name = "Nivel Escolar";
					}else if(arrReq[i].equals("chobbies")){
						field = cursor.getString(cursor.getColumnIndex(COL_HOBBIES));
						field_name = "Hobbies";
					}else{
						// An unrecognised token gets a non-empty placeholder, so it is never
						// reported as missing.
						field = "***";
					}
	    			
	    			// A field counts as missing when it is NULL or the empty string. For example,
	    			// a row saved only through saveDataEstado has "" for the name, so "cnombre"
	    			// yields "Nombre".
	    			if (field==null || field.equals("")){
						data.add(field_name);
					}	    			
	    		}
	    		
	    	}else{
	    		// With no stored row, every recognised token is reported as missing. The labels
	    		// here are fixed and written without accents, whatever the country.
	    		for(int i = 0; i < arrReq.length; i++){
	    			String field_name = "";
	    			if(arrReq[i].equals("cnombre")){
						field_name = "Nombre";
					}else if(arrReq[i].equals("capaterno")){
						field_name = "Apellido Paterno";
					}else if(arrReq[i].equals("capmaterno")){
						field_name = "Apellido Materno";
					}else if(arrReq[i].equals("cfechanac")){
						field_name = "Fecha de Nacimiento";
					}else if(arrReq[i].equals("csexo")){
						field_name = "Sexo";
					}else if(arrReq[i].equals("cedocivil")){
						field_name = "Estado Civil";
					}else if(arrReq[i].equals("ctcasa")){
						field_name = "Telefono Casa";
					}else if(arrReq[i].equals("ctcel")){
						field_name = "Telefono Celular";
					}else if(arrReq[i].equals("cciudad")){
						field_name = "Ciudad";
					}else if(arrReq[i].equals("cestado")){
						field_name = "Estado";
					}else if(arrReq[i].equals("cmpo")){
						field_name = "Municipio";
					}else if(arrReq[i].equals("ccol")){
						field_name = "Colonia";
					}else if(arrReq[i].equals("ccp")){
						field_name = "Codigo Postal";
					}else if(arrReq[i].equals("ccalle")){
						field_name = "Calle";
					}else if(arrReq[i].equals("cnumext")){
						field_name = "Numero Exterior";
					}else if(arrReq[i].equals("cocupacion")){
						field_name = "Ocupacion";
					}else if(arrReq[i].equals("cnivelesc")){
						field_name = "Nivel Escolar";
					}else if(arrReq[i].equals("chobbies")){
						field_name = "Hobbies";
					}
	    			
					// Unrecognised tokens leave field_name empty and are skipped here.
					if(!field_name.equals(""))
						data.add(field_name);
	    		}
	    	}

	    	db.close();
		cursor.close();
		// Returns an empty list, never null, when nothing is missing; the labels keep the order of
		// the tokens in requisitos.
		return data;
    }
    
    public String getIdPais(){
	    	SQLiteDatabase db = getReadableDatabase();
	    	// Selects only the country column, so index 0 of the first row is that column.
	    	Cursor cursor = db.rawQuery("Select " + COL_IDPAIS + " FROM " + TABLE_NAME, null);
	    	String idpais;
	    	if(cursor.getCount() > 0){
	    		cursor.moveToFirst();
	    		idpais = cursor.getString(0);
	    	}else{
	    		// "-1" marks an empty table. isMissinData parses this value, so it must stay a
	    		// valid integer string.
	    		idpais = "-1";
	    	}
	    	db.close();
	    	cursor.close();
	    	// A row with a NULL idpais gets the default "1" written back, so later reads see it
	    	// stored. The write opens its own handle because the read handle was closed just above.
	    	if (idpais==null) {
	    		db = getWritableDatabase();
	    		ContentValues values = new ContentValues();
	    		values.put(COL_IDPAIS, "1");
	    		db.update(TABLE_NAME, values, null, null);
	    		db.close();
	    		
				idpais = "1";
			}
	    	return idpais;
    }
    
}
