/*
 * Keeps a loyalty app's cards, the rewards on each card, a history of movements and a queue of
 * pending stamp or redemption operations in one local SQLite database, all through this
 * SQLiteOpenHelper subclass. Each data method opens the database itself with getReadableDatabase
 * or getWritableDatabase, apart from the early returns on null or empty input. It then runs one
 * statement or query, maps the rows into TarjetaNueva, RewardCard, Movimiento or Pendiente
 * objects, and closes the database before returning. Cards live in TarjetaData, keyed by tar_id.
 * Rewards in RewardsDataV5 are keyed by the pair (rew_id, idtarjeta) and are deleted along with
 * their card once onOpen has turned foreign keys on. The shared static Lock string serialises most
 * update methods, while inserts, deletes and reads run without it.
 */
package com.renroza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renroza.loyalklip.R;
import com.renroza.objects.Movimiento;
import com.renroza.objects.Pendiente;
import com.renroza.objects.RewardCard;
import com.renroza.objects.TarjetaNueva;

import java.util.ArrayList;
import java.util.Calendar;

public class TarjetaData extends SQLiteOpenHelper{

	/**
	 * The file name Android opens; a different name would make the helper create a fresh empty
	 * database through onCreate instead of upgrading the existing one.
	 */
	private static final String DB_NAME = "DB_TARJETAS";
	private static final String TABLE_TAR_NAME = "TarjetaData";
	/**
	 * onCreate builds the version 9 schema directly, while onUpgrade walks an older file up
	 * through numbered steps. A schema change therefore needs both an edit to the matching CREATE
	 * string and a new oldVersion < 10 block, otherwise fresh installs and upgraded installs end
	 * up with different tables.
	 */
	private static final int DATABASE_VERSION = 9;
	
	private static final String TAR_COL_ID = "tar_id";
	/**
	 * Card kind: saveTarjetaCustom always writes 0 and saveTarjeta writes whatever the caller
	 * passes; queryTarjetasInHistorial skips rows whose value is 0 or NULL.
	 */
	private static final String TAR_COL_TIPO = "tipo";
	private static final String TAR_COL_IMG = "imagen";
	private static final String TAR_COL_IMGID = "imagenid";
	private static final String TAR_COL_TITULO = "titulo";
	
	private static final String TAR_COL_AUT = "autorizacion";
	private static final String TAR_COL_REQ = "requisito";
	private static final String TAR_COL_COMP = "nombre_comp";
	private static final String TAR_COL_PUNTOS = "puntos";
	private static final String TAR_COL_INICO = "inicio";
	
	private static final String TAR_COL_VENCE = "vencimiento";
	/**
	 * Readers use this column to choose the TarjetaNueva constructor: a non-empty idcode maps the
	 * row as a custom card, while NULL or an empty string maps it as a program card.
	 */
	private static final String TAR_COL_CODE = "idcode";
	private static final String TAR_COL_WEBUSR = "web_usr";
	private static final String TAR_COL_WEBPWD = "web_pwd";
	private static final String TAR_COL_TEL = "telefono";
	private static final String TAR_COL_NOTAS = "notas";
	/**
	 * queryTarjetasPendientes selects cards whose value here is anything other than "0"; a NULL
	 * value is excluded as well, because SQL's <> yields NULL against NULL.
	 */
	private static final String TAR_COL_DATASENT = "data_sent";
	
	/**
	 * Stored as the text "1" or "0", or NULL when never set; every reader treats only "1" as a
	 * favourite, so NULL and "0" both read back as false.
	 */
	private static final String TAR_COL_FAV = "favorito";
	private static final String TAR_COL_RESTXDIA = "rest_x_dia";
	private static final String TAR_COL_SUCURSALES = "sucursales";
	
	private static final String TAR_COL_FECHAMODIF = "fechamodif";
	
	private static final String TABLE_HISTORY_NAME = "HistorialData";
	private static final String HIS_COL_ID = "his_id";
	private static final String HIS_COL_ABONO = "abono";
	private static final String HIS_COL_FECHA = "fecha";
	private static final String HIS_COL_IDTAR = "idtarjeta";
	private static final String HIS_COL_IDREW = "idreward";
	private static final String HIS_COL_PUNTOS = "puntos";
	private static final String HIS_COL_NOMBREREW = "nombre_reward";
	
	/**
	 * Current rewards table. The V5 suffix separates it from RewardsData, which step 5 of
	 * onUpgrade copies from and then drops.
	 */
	private static final String TABLE_REWARDS_NAME = "RewardsDataV5";
	private static final String REW_COL_ID = "rew_id";
	private static final String REW_COL_TITULO = "titulo";
	private static final String REW_COL_DESC = "descripcion";
	private static final String REW_COL_IDTAR = "idtarjeta";
	private static final String REW_COL_CACTUAL = "cant_acual";
	private static final String REW_COL_CNECESARIA = "cant_necesiaria";
	private static final String REW_COL_IMG = "imagen";
	private static final String REW_COL_TIPO = "tipo";
	private static final String REW_COL_IMG_FONDO = "imagen_fondo";
	private static final String REW_COL_IMG_SELLO = "imagen_sello";
	private static final String REW_COL_SUCURSALES = "sucursales";
	/**
	 * Set to 1 by both saveReward overloads and cleared to 0 by updateRewardNueva.
	 */
	private static final String REW_COL_NUEVA = "nueva";
	private static final String REW_COL_FECHAFIN = "fecha_termina";
	private static final String REW_COL_TIPOCADUCA = "tipo_caducidad";
	private static final String REW_COL_INFO = "info";
	private static final String REW_COL_RESTXDIA = "rest_x_dia";
	private static final String REW_COL_FECHAMODIF = "fechamodif";
	
	
    private static final String TABLE_PENDIENTES = "PendientesData";
	/**
	 * 0 for a pending stamp added by addAbondoPendiente, 1 for a pending redemption added by
	 * addRedencionPendiente.
	 */
	private static final String PEND_COL_TIPO = "pendiente_tipo";
	private static final String PEND_COL_IDUSUARIO = "pendiente_idusuario";
	private static final String PEND_COL_REW = "pendiente_recompensa";
	private static final String PEND_COL_CANTIDAD = "pendiente_cantidad";
	private static final String PEND_COL_SUCURSAL = "pendiente_sucursal";
	private static final String PEND_COL_MEMBRESIA = "pendiente_membresia";
	private static final String PEND_COL_CODIGO = "pendiente_codigo";
	private static final String PEND_COL_ID = "pendiente_id";
	
	
	/**
	 * Read only by the version 5 migration, which copies its rows into TABLE_REWARDS_NAME and then
	 * drops it.
	 */
	private static final String TABLE_REWARDS_NAME_v4 = "RewardsData";
	
	/**
	 * Full card schema at version 9. tar_id is a TEXT primary key, so inserting a second card with
	 * an existing id fails and db.insert returns -1 instead of adding a row.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE "+TABLE_TAR_NAME+" ("
												+TAR_COL_ID+" TEXT PRIMARY KEY, "
												+TAR_COL_IMG+" TEXT, "
												+TAR_COL_IMGID+" INTEGER, "
												+TAR_COL_TITULO+" TEXT, "
												+TAR_COL_AUT+" TEXT, "
												+TAR_COL_REQ+" TEXT, "
												+TAR_COL_VENCE+" TEXT, "
												+TAR_COL_INICO+" TEXT, "
												+TAR_COL_CODE+" TEXT, "
												+TAR_COL_COMP+" TEXT, "
												+TAR_COL_WEBUSR+" TEXT, "
												+TAR_COL_WEBPWD+" TEXT, "
												+TAR_COL_TEL+" TEXT, "
												+TAR_COL_PUNTOS+" INTEGER, "
												+TAR_COL_NOTAS+" TEXT, "
												+TAR_COL_DATASENT+" TEXT, "
												+TAR_COL_FAV+" TEXT, "
												+TAR_COL_TIPO+" INTEGER, "
												+TAR_COL_RESTXDIA+" INTEGER, "
												+TAR_COL_SUCURSALES+" TEXT, "
												+TAR_COL_FECHAMODIF+" TEXT "
												+" ); "
												;
	
    /**
     * IF NOT EXISTS makes this statement a no-op on a file that already has the table; step 3 of
     * onUpgrade repeats the same DDL inline.
     */
    private static final String TABLE_CREATE_PEND = "CREATE TABLE IF NOT EXISTS "+TABLE_PENDIENTES+" ("
												+PEND_COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
												+PEND_COL_TIPO+" INTEGER, "
												+PEND_COL_IDUSUARIO+" TEXT, "
												+PEND_COL_REW+" TEXT, "
												+PEND_COL_CANTIDAD+" INTEGER, "
												+PEND_COL_SUCURSAL+" TEXT, "
												+PEND_COL_MEMBRESIA+" TEXT, "
												+PEND_COL_CODIGO+" TEXT "
												+" );" ;
	
	
	
	/**
	 * History rows get an autoincrement id. fecha is free text that hayRestriccion24hrs later
	 * splits as "dd/MM/yyyy ...", so writers must keep that shape.
	 */
	private static final String TABLE_CREATE2 = "CREATE TABLE "+TABLE_HISTORY_NAME+" ("
												+HIS_COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
												+HIS_COL_ABONO+" INTEGER, "
												+HIS_COL_FECHA+" TEXT, "
												+HIS_COL_IDTAR+" TEXT, "
												+HIS_COL_IDREW+" TEXT, "
												+HIS_COL_NOMBREREW+" TEXT, "
												+HIS_COL_PUNTOS+" INTEGER "
												+" );"
												;
	
	/**
	 * The composite key lets one reward id appear under several cards, but never twice under the
	 * same card. ON DELETE CASCADE removes a card's rewards when the card row is deleted, provided
	 * foreign keys were enabled on the connection.
	 */
	private static final String TABLE_CREATE3 = "CREATE TABLE "+TABLE_REWARDS_NAME+" ("
												+REW_COL_ID+" TEXT, "
												+REW_COL_TITULO+" TEXT, "
												+REW_COL_DESC+" TEXT, "
												+REW_COL_CACTUAL+" INTEGER, "
												+REW_COL_CNECESARIA+" INTEGER, "
												+REW_COL_IDTAR+" TEXT, "
												+REW_COL_FECHAFIN+" TEXT, "
												+REW_COL_TIPOCADUCA+" INTEGER, "
												+REW_COL_IMG+" TEXT, "
												+REW_COL_TIPO+" TEXT, "
												+REW_COL_IMG_FONDO+" TEXT, "
												+REW_COL_IMG_SELLO+" TEXT, "
												+REW_COL_SUCURSALES+" TEXT, "
												+REW_COL_NUEVA+" INTEGER, "
												+REW_COL_INFO+" TEXT, "
												+REW_COL_RESTXDIA+" INTEGER, "
												+REW_COL_FECHAMODIF+" TEXT "
												+", PRIMARY KEY ("+REW_COL_ID+", "+REW_COL_IDTAR+"), "
												+"FOREIGN KEY("+REW_COL_IDTAR+") REFERENCES "+TABLE_TAR_NAME+"("+TAR_COL_ID+") ON DELETE CASCADE"
												+" );"
												;	
	
	
	/**
	 * Monitor for the synchronized update methods. Because it is static, every TarjetaData
	 * instance in the process locks the same object, so those updates never interleave even across
	 * helper instances.
	 */
	public static String Lock = "db_renroza_lock";
	
	/**
	 * Does not touch the file. The first getReadableDatabase or getWritableDatabase call decides
	 * between onCreate and onUpgrade and then runs onOpen.
	 */
	public TarjetaData(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// A brand-new file gets all four tables at version 9 in one pass, and onUpgrade is not
		// called for it.
		db.execSQL(TABLE_CREATE);
		db.execSQL(TABLE_CREATE2);
		db.execSQL(TABLE_CREATE3);
		db.execSQL(TABLE_CREATE_PEND);
		
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/**
	 * SQLiteOpenHelper calls this before onOpen, so foreign keys are still off while migrating.
	 * The blocks are cumulative: for example, a file at version 4 runs the < 5 step (which creates
	 * the V5 rewards table with every column), skips == 5, then runs < 7, < 8 and < 9, where the
	 * rewards ALTER is skipped because oldVersion is below 5.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		
		if (oldVersion < 3)
		{
			// Same text as TABLE_CREATE_PEND, inlined for files older than version 3 that never
			// had the pending table.
			String table_pend = "CREATE TABLE IF NOT EXISTS "+TABLE_PENDIENTES+" ("
					+PEND_COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+PEND_COL_TIPO+" INTEGER, "
					+PEND_COL_IDUSUARIO+" TEXT, "
					+PEND_COL_REW+" TEXT, "
					+PEND_COL_CANTIDAD+" INTEGER, "
					+PEND_COL_SUCURSAL+" TEXT, "
					+PEND_COL_MEMBRESIA+" TEXT, "
					+PEND_COL_CODIGO+" TEXT "
					+" );" ;
				
			db.execSQL(table_pend);
		}
		
		
		// Version 3 card tables lack these columns; each ALTER adds one of them, and existing rows
		// get NULL in it.
		if (oldVersion < 4)
		{
			//add new columns
			String ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_VENCE+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_INICO+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_CODE+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_COMP+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_WEBUSR+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_WEBPWD+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_TEL+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_PUNTOS+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_NOTAS+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_DATASENT+" TEXT;";
			db.execSQL(ALTER_TBL);
		}
		
		if ( oldVersion < 5)
		{
			// The new rewards table already carries rest_x_dia and fechamodif, which is why the ==
			// 5 step and the rewards ALTER in step 9 skip files that pass through here.
			db.execSQL(TABLE_CREATE3);
			
			//copy data from old table
			Cursor cursor = db.rawQuery("Select * FROM "+TABLE_REWARDS_NAME_v4+"", null );
			while( cursor.moveToNext() )
			{
				//Campos
				String rid = cursor.getString(cursor.getColumnIndex(REW_COL_ID));
				String titulo = cursor.getString(cursor.getColumnIndex(REW_COL_TITULO));
				String desc = cursor.getString(cursor.getColumnIndex(REW_COL_DESC));
				String idtar = cursor.getString(cursor.getColumnIndex(REW_COL_IDTAR));
				String tipo = cursor.getString(cursor.getColumnIndex(REW_COL_TIPO));
				int cactual = cursor.getInt(cursor.getColumnIndex(REW_COL_CACTUAL));
				int cnece  = cursor.getInt(cursor.getColumnIndex(REW_COL_CNECESARIA));
				String img = cursor.getString(cursor.getColumnIndex(REW_COL_IMG));
				String imgfondo = cursor.getString(cursor.getColumnIndex(REW_COL_IMG_FONDO));
				String imgsello = cursor.getString(cursor.getColumnIndex(REW_COL_IMG_SELLO));
				String sucursales = cursor.getString(cursor.getColumnIndex(REW_COL_SUCURSALES));
				int nueva = cursor.getInt(cursor.getColumnIndex(REW_COL_NUEVA));
				String fechaFin = cursor.getString(cursor.getColumnIndex(REW_COL_FECHAFIN));
				int tipocaduca = cursor.getInt(cursor.getColumnIndex(REW_COL_TIPOCADUCA));
				String info = cursor.getString(cursor.getColumnIndex(REW_COL_INFO));
												
				
				ContentValues values = new ContentValues();
				values.put(REW_COL_ID	, 			rid);
				values.put(REW_COL_TITULO	, 		titulo);
				values.put(REW_COL_DESC	, 			desc);
				values.put(REW_COL_CACTUAL	, 		cactual);
				values.put(REW_COL_CNECESARIA	, 	cnece);
				values.put(REW_COL_IDTAR	, 		idtar);
				values.put(REW_COL_FECHAFIN	, 		fechaFin);
				values.put(REW_COL_TIPOCADUCA	, 	tipocaduca);
				values.put(REW_COL_IMG	, 			img);
				values.put(REW_COL_TIPO	, 			tipo);
				values.put(REW_COL_IMG_FONDO	, 	imgfondo);
				values.put(REW_COL_IMG_SELLO	, 	imgsello);
				values.put(REW_COL_SUCURSALES	, 	sucursales);
				values.put(REW_COL_NUEVA	, 		nueva);
				values.put(REW_COL_INFO	, 			info);
	
				// db.insert returns -1 instead of throwing, so an old row that clashes on (rew_id,
				// idtarjeta) is dropped and the loop continues. rest_x_dia is not copied and stays
				// NULL, which queryRewards reads as 0, meaning false.
				db.insert(TABLE_REWARDS_NAME, null, values);				
				
			}
			cursor.close();
			
			//table for delete
			String DROP_TBL = "DROP TABLE IF EXISTS "+TABLE_REWARDS_NAME_v4+";";
			// Drops the v4 table only after every row has been read and the cursor closed.
			db.execSQL(DROP_TBL);
			//Nuevo campo favorito
			String ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_FAV+" TEXT;";
			db.execSQL(ALTER_TBL);
			
			
		}
		
		// A rewards table made by the step above already has the columns that steps 6 and 9 add.
		if ( oldVersion == 5)
		{
			String ALTER_TBL = "ALTER TABLE "+TABLE_REWARDS_NAME+" ADD COLUMN "+REW_COL_RESTXDIA+" INTEGER;";
			db.execSQL(ALTER_TBL);
			
		}
		
		if ( oldVersion < 7)
		{
			//create the card type column and mark cards without a code as type 1
			String ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_TIPO+" INTEGER;";
			db.execSQL(ALTER_TBL);
			
			ContentValues values = new ContentValues();
			values.put(TAR_COL_TIPO, 1);			
		    // Cards with a code keep a NULL tipo. queryTarjetasInHistorial's tipo <> 0 filter
		    // excludes those rows as well as the custom cards that saveTarjetaCustom stores with
		    // 0.
		    String UPDATE_TBL = "UPDATE "+TABLE_TAR_NAME+" SET tipo=1 WHERE idcode IS NULL OR idcode=''";
		    db.execSQL(UPDATE_TBL);
		}
		
		if ( oldVersion < 8)
		{

			// rest_x_dia is added with no value, so upgraded cards read it back as 0.
			String ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_RESTXDIA+" INTEGER;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_SUCURSALES+" TEXT;";
			db.execSQL(ALTER_TBL);
			ContentValues values = new ContentValues();
			values.put(TAR_COL_SUCURSALES, "0");
			// An update with no where clause sets sucursales to "0" on every card present at
			// upgrade time.
			db.update(TABLE_TAR_NAME, values, null, null);

		}
		
		if ( oldVersion < 9)
		{

			// The card table exists in every older version, so its ALTER always runs. The rewards
			// ALTER below depends on whether the table came from TABLE_CREATE3.
			String ALTER_TBL = "ALTER TABLE "+TABLE_TAR_NAME+" ADD COLUMN "+TAR_COL_FECHAMODIF+" TEXT;";
			db.execSQL(ALTER_TBL);
			ALTER_TBL = "ALTER TABLE "+TABLE_REWARDS_NAME+" ADD COLUMN "+REW_COL_FECHAMODIF+" TEXT;";
			if ( oldVersion >= 5)
				db.execSQL(ALTER_TBL);
			System.out.println(ALTER_TBL);

			ContentValues values = new ContentValues();
			// Every card and reward present at upgrade time gets the same fixed fechamodif, so none
			// of them is left NULL by this step.
			values.put(TAR_COL_FECHAMODIF, "01-07-2014 00:00:00");
			db.update(TABLE_TAR_NAME, values, null, null);
			
			ContentValues values2 = new ContentValues();
			values2.put(REW_COL_FECHAMODIF, "01-07-2014 00:00:00");
			// This update has no oldVersion guard, so rewards copied in step 5 also receive the
			// fixed fechamodif.
			db.update(TABLE_REWARDS_NAME, values2, null, null);
		}
		
		
	}
	
	/**
	 * Inserts a program card without idcode, so every reader maps it with the non-custom
	 * constructor. imagenid is always the launcher icon, nombre_puntos goes to nombre_comp and
	 * desc to notas. data_sent and favorito are left NULL, so the card is neither pending nor a
	 * favourite until updated. Returns the new row id, or -1 when the insert fails, for example on
	 * a duplicate id.
	 */
	public long saveTarjeta( int tipo, String id, String img, String titulo, String autorizacion, String requisito, String nombre_puntos, int puntos, String inicio, String desc, int rest, String sucursales, String fechamodif)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TAR_COL_TIPO		, 				tipo);
		values.put(TAR_COL_ID		, 				id);
		values.put(TAR_COL_IMGID	, 				R.drawable.ic_launcher);
		values.put(TAR_COL_TITULO	,				titulo);
		values.put(TAR_COL_IMG	, 					img);
		
		values.put(TAR_COL_AUT	, 					autorizacion);
		values.put(TAR_COL_REQ	, 					requisito);
		values.put(TAR_COL_COMP	, 					nombre_puntos);
		values.put(TAR_COL_REQ	, 					requisito);
		values.put(TAR_COL_NOTAS	, 				desc);
		
		values.put(TAR_COL_INICO	,				inicio);
		values.put(TAR_COL_PUNTOS	,				puntos);
		values.put(TAR_COL_RESTXDIA	,				rest);
		values.put(TAR_COL_SUCURSALES	,			sucursales);

		values.put(TAR_COL_FECHAMODIF	,			fechamodif);
		
		long row = db.insert(TABLE_TAR_NAME, null, values);
		db.close();
		
		return row;
	}
	
	/**
	 * Inserts a user-defined card with tipo fixed at 0, so queryTarjetasInHistorial never lists
	 * it. Readers treat it as custom only if code is non-empty; one saved with an empty or null
	 * code comes back through the program-card constructor. Returns the row id or -1.
	 */
	public long saveTarjetaCustom(String id, String img, int idimg, String titulo, String compania, String code, 
									String vencimiento, String inicio, String webuser, String webpassowrd, String telefono, 
									int puntos, String notas, String sent)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TAR_COL_ID		, 				id);
		values.put(TAR_COL_IMGID	, 				idimg);
		values.put(TAR_COL_TITULO	,				titulo);
		values.put(TAR_COL_CODE	,					code);
		values.put(TAR_COL_COMP	,					compania);
		values.put(TAR_COL_VENCE	,				vencimiento);
		values.put(TAR_COL_INICO	,				inicio);
		values.put(TAR_COL_WEBUSR	,				webuser);
		values.put(TAR_COL_WEBPWD	,				webpassowrd);
		values.put(TAR_COL_TEL	,					telefono);
		values.put(TAR_COL_PUNTOS	,				puntos);
		values.put(TAR_COL_NOTAS	, 				notas);
		values.put(TAR_COL_DATASENT	,				sent);
		values.put(TAR_COL_IMG	, 					img);
		values.put(TAR_COL_TIPO	, 					0);
		
		
		long row = db.insert(TABLE_TAR_NAME, null, values);
		db.close();
		return row;
	}
	
	/**
	 * Rewrites the editable fields of one card, leaving tar_id, tipo, favorito and the program
	 * columns untouched. Returns the number of rows changed, which is 0 when no card has that id.
	 */
	public int updateCustomTar(String id, String img, int idimg, String titulo, String compania, String code, 
			String vencimiento, String inicio, String webuser, String webpassowrd, String telefono, 
			int puntos, String notas, String sent)
	{

		synchronized( Lock )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {id};
			ContentValues values = new ContentValues();
			values.put(TAR_COL_IMGID	, 				idimg);
			values.put(TAR_COL_TITULO	,				titulo);
			values.put(TAR_COL_CODE	,					code);
			values.put(TAR_COL_COMP	,					compania);
			values.put(TAR_COL_VENCE	,				vencimiento);
			values.put(TAR_COL_INICO	,				inicio);
			values.put(TAR_COL_WEBUSR	,				webuser);
			values.put(TAR_COL_WEBPWD	,				webpassowrd);
			values.put(TAR_COL_TEL	,					telefono);
			values.put(TAR_COL_PUNTOS	,				puntos);
			values.put(TAR_COL_NOTAS	, 				notas);
			values.put(TAR_COL_DATASENT	,				sent);
			values.put(TAR_COL_IMG	, 					img);
			
			
			int row = db.update(TABLE_TAR_NAME, values, TAR_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	/**
	 * Maps every card in table order. For each row, the presence of idcode picks between the
	 * custom and the program TarjetaNueva constructors, and favorito is true only for the text
	 * "1".
	 */
	public ArrayList<TarjetaNueva> queryTarjetas()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("Select * FROM "+TABLE_TAR_NAME+"", null );
		
		ArrayList<TarjetaNueva> tarList = new ArrayList<TarjetaNueva>();
		
		while( cursor.moveToNext() )
		{
			//Custom
			String code = cursor.getString(cursor.getColumnIndex(TAR_COL_CODE));
			String fav = cursor.getString(cursor.getColumnIndex(TAR_COL_FAV));
			
			TarjetaNueva tarjeta =null;
			// An empty idcode counts as no code, matching the "idcode IS NULL OR idcode=''" test
			// used by the version 7 migration and querTarjetasIds.
			if ( code != null && !code.equals("") )
			tarjeta = new TarjetaNueva(cursor.getInt(cursor.getColumnIndex(TAR_COL_TIPO)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_ID)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_TITULO)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_IMG)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_VENCE)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_INICO)) ,
											code ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_COMP)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_WEBUSR)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_WEBPWD)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_TEL)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_NOTAS)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_DATASENT)),
											cursor.getInt(cursor.getColumnIndex(TAR_COL_IMGID)),
											cursor.getInt(cursor.getColumnIndex(TAR_COL_PUNTOS)),
											null,
											fav != null? (fav.equals("1") ?  true : false) : false
										);
			else
			 tarjeta = new TarjetaNueva(cursor.getInt(cursor.getColumnIndex(TAR_COL_TIPO)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_ID)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_TITULO)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_NOTAS)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_IMG)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_AUT)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_REQ)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_COMP)) ,
											cursor.getInt(cursor.getColumnIndex(TAR_COL_PUNTOS)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_INICO)) ,
											fav != null? (fav.equals("1") ?  true : false) : false,
											cursor.getInt(cursor.getColumnIndex(TAR_COL_RESTXDIA)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_SUCURSALES)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_FECHAMODIF))
										);
			
			tarList.add(tarjeta);
		}
		
		cursor.close();
		
		db.close();

		
		return tarList;
	}
	
	
	/**
	 * Same row mapping as queryTarjetas, limited to cards whose favorito equals "1"; cards with
	 * NULL or "0" are left out.
	 */
	public ArrayList<TarjetaNueva> queryTarjetasFavoritas()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {"1"};
		
		Cursor cursor = db.query(TABLE_TAR_NAME, null, TAR_COL_FAV+" = ?", selection, null, null, null);
		
		ArrayList<TarjetaNueva> tarList = new ArrayList<TarjetaNueva>();
		
		while( cursor.moveToNext() )
		{
			//Custom
			String code = cursor.getString(cursor.getColumnIndex(TAR_COL_CODE));
			String fav = cursor.getString(cursor.getColumnIndex(TAR_COL_FAV));
			
			TarjetaNueva tarjeta =null;
			if ( code != null && !code.equals("") )
			tarjeta = new TarjetaNueva(cursor.getInt(cursor.getColumnIndex(TAR_COL_TIPO)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_ID)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_TITULO)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_IMG)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_VENCE)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_INICO)) ,
										code ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_COMP)),
										cursor.getString(cursor.getColumnIndex(TAR_COL_WEBUSR)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_WEBPWD)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_TEL)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_NOTAS)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_DATASENT)),
										cursor.getInt(cursor.getColumnIndex(TAR_COL_IMGID)),
										cursor.getInt(cursor.getColumnIndex(TAR_COL_PUNTOS)),
										null,
										fav != null? (fav.equals("1") ?  true : false) : false
										);
			else
				tarjeta = new TarjetaNueva(cursor.getInt(cursor.getColumnIndex(TAR_COL_TIPO)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_ID)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_TITULO)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_NOTAS)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_IMG)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_AUT)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_REQ)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_COMP)) ,
											cursor.getInt(cursor.getColumnIndex(TAR_COL_PUNTOS)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_INICO)) ,
											fav != null? (fav.equals("1") ?  true : false) : false,
											cursor.getInt(cursor.getColumnIndex(TAR_COL_RESTXDIA)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_SUCURSALES)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_FECHAMODIF))
										);
			
			tarList.add(tarjeta);
		}
		
		cursor.close();
		db.close();
		
		return tarList;
	}
	
	/**
	 * Returns null when no card matches. Because tar_id is the primary key, at most one row can
	 * match, and it is mapped the same way as in queryTarjetas.
	 */
	public TarjetaNueva searchTarjeta(String id)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {id};
		
		Cursor cursor = db.query(TABLE_TAR_NAME, null, TAR_COL_ID + " = ?" , selection, null, null, null);
		
		TarjetaNueva tarjeta = null;
		
		if( !cursor.moveToFirst() )
		{
			cursor.close();
			db.close();
			return null;
		}
		
		//Custom
		String code = cursor.getString(cursor.getColumnIndex(TAR_COL_CODE));
		String fav = cursor.getString(cursor.getColumnIndex(TAR_COL_FAV));
		
		if ( code != null && !code.equals("") )
		tarjeta = new TarjetaNueva(cursor.getInt(cursor.getColumnIndex(TAR_COL_TIPO)), 
									cursor.getString(cursor.getColumnIndex(TAR_COL_ID)), 
									cursor.getString(cursor.getColumnIndex(TAR_COL_TITULO)), 
									cursor.getString(cursor.getColumnIndex(TAR_COL_IMG)), 
									cursor.getString(cursor.getColumnIndex(TAR_COL_VENCE)) ,
									cursor.getString(cursor.getColumnIndex(TAR_COL_INICO)) ,
									code ,
									cursor.getString(cursor.getColumnIndex(TAR_COL_COMP)),
									cursor.getString(cursor.getColumnIndex(TAR_COL_WEBUSR)) ,
									cursor.getString(cursor.getColumnIndex(TAR_COL_WEBPWD)) ,
									cursor.getString(cursor.getColumnIndex(TAR_COL_TEL)) ,
									cursor.getString(cursor.getColumnIndex(TAR_COL_NOTAS)) ,
									cursor.getString(cursor.getColumnIndex(TAR_COL_DATASENT)),
									cursor.getInt(cursor.getColumnIndex(TAR_COL_IMGID)),
									cursor.getInt(cursor.getColumnIndex(TAR_COL_PUNTOS)),
									null,
									fav != null? (fav.equals("1") ?  true : false) : false
									);
		else
		 tarjeta = new TarjetaNueva(cursor.getInt(cursor.getColumnIndex(TAR_COL_TIPO)), 
									cursor.getString(cursor.getColumnIndex(TAR_COL_ID)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_TITULO)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_NOTAS)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_IMG)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_AUT)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_REQ)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_COMP)) ,
										cursor.getInt(cursor.getColumnIndex(TAR_COL_PUNTOS)),
										cursor.getString(cursor.getColumnIndex(TAR_COL_INICO)) ,
										fav != null? (fav.equals("1") ?  true : false) : false,
										cursor.getInt(cursor.getColumnIndex(TAR_COL_RESTXDIA)),
										cursor.getString(cursor.getColumnIndex(TAR_COL_SUCURSALES)),
										cursor.getString(cursor.getColumnIndex(TAR_COL_FECHAMODIF))
									);
		
		cursor.close();
		db.close();
		
		return tarjeta;
	}
	
	/**
	 * Existence test only: true when the query on tar_id returns at least one row, without reading
	 * any column.
	 */
	public boolean hayTarjeta(String id)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {id};
		
		Cursor cursor = db.query(TABLE_TAR_NAME, null, TAR_COL_ID + " = ?" , selection, null, null, null);
		
		boolean hay = false;
		
		if ( cursor.getCount() > 0 )
		 hay = true;
		
		cursor.close();
		db.close();
		
		return hay;
	}
	
	/**
	 * Returns null both when the card is missing and when its data_sent column is NULL, so a
	 * caller cannot tell those two cases apart.
	 */
	public String searchTarjetaDataSent(String idTarjeta)
	{
		String datasent = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {idTarjeta};
		String[] where = {TAR_COL_DATASENT};
		
		Cursor cursor = db.query(TABLE_TAR_NAME, where, TAR_COL_ID + " = ?" , selection, null, null, null);
		
		
		if( !cursor.moveToFirst() )
		{
			cursor.close();
			db.close();
			return null;
		}
		
		datasent = cursor.getString(0);
		
		cursor.close();
		
		db.close();
		
		return datasent;
	}
	
	/**
	 * Joins the ids of program cards (idcode NULL or empty) into one comma-separated string. For
	 * example, rows "A" and "B" build "A,B," and the trailing comma is cut, giving "A,B"; with no
	 * rows the result is "".
	 */
	public String querTarjetasIds()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] columns = {TAR_COL_ID};
		
		Cursor cursor = db.query(TABLE_TAR_NAME, columns, TAR_COL_CODE+" IS NULL OR "+TAR_COL_CODE+" == ''" , null, null, null, null);
		
		String ids = "";

		
		while( cursor.moveToNext() )
		{
			ids += cursor.getString(0)+",";
		}
		
		if ( ids.length() > 1  )
			ids = ids.substring(0, ids.length() - 1);	
		
		cursor.close();
		
		db.close();

		
		return ids;
	}
	
	/**
	 * Builds the same comma-joined id string as querTarjetasIds, but over cards whose favorito is
	 * "1".
	 */
	public String queryFavTarjetasIds()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] columns = {TAR_COL_ID};
		
		Cursor cursor = db.query(TABLE_TAR_NAME, columns, TAR_COL_FAV+" == '1'" , null, null, null, null);
		
		String ids = "";

		
		while( cursor.moveToNext() )
		{
			ids += cursor.getString(0)+",";
		}
		
		if ( ids.length() > 1  )
			ids = ids.substring(0, ids.length() - 1);	
		
		cursor.close();
		
		db.close();

		
		return ids;
	}
	
	/**
	 * Lists cards whose data_sent is set to something other than "0". Cards inserted by
	 * saveTarjeta leave it NULL and stay out of this list until updateTarjetaDatasent writes a
	 * value.
	 */
	public ArrayList<TarjetaNueva> queryTarjetasPendientes()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {"0"};
		
		Cursor cursor = db.query(TABLE_TAR_NAME, null, TAR_COL_DATASENT+" <> ?", selection, null, null, null);
		
		ArrayList<TarjetaNueva> tarList = new ArrayList<TarjetaNueva>();
		
		while( cursor.moveToNext() )
		{
			//Custom
			String code = cursor.getString(cursor.getColumnIndex(TAR_COL_CODE));
			String fav = cursor.getString(cursor.getColumnIndex(TAR_COL_FAV));
			
			TarjetaNueva tarjeta =null;
			if ( code != null && !code.equals("") )
				tarjeta = new TarjetaNueva(cursor.getInt(cursor.getColumnIndex(TAR_COL_TIPO)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_ID)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_TITULO)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_IMG)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_VENCE)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_INICO)) ,
										code ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_COMP)),
										cursor.getString(cursor.getColumnIndex(TAR_COL_WEBUSR)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_WEBPWD)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_TEL)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_NOTAS)) ,
										cursor.getString(cursor.getColumnIndex(TAR_COL_DATASENT)),
										cursor.getInt(cursor.getColumnIndex(TAR_COL_IMGID)),
										cursor.getInt(cursor.getColumnIndex(TAR_COL_PUNTOS)),
										null,
										fav != null? (fav.equals("1") ?  true : false) : false
									);
			else
			 tarjeta = new TarjetaNueva(cursor.getInt(cursor.getColumnIndex(TAR_COL_TIPO)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_ID)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_TITULO)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_NOTAS)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_IMG)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_AUT)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_REQ)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_COMP)) ,
											cursor.getInt(cursor.getColumnIndex(TAR_COL_PUNTOS)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_INICO)) ,
											fav != null? (fav.equals("1") ?  true : false) : false,
											cursor.getInt(cursor.getColumnIndex(TAR_COL_RESTXDIA)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_SUCURSALES)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_FECHAMODIF))
										);
			
			tarList.add(tarjeta);
		}
		
		cursor.close();
		db.close();
		
		return tarList;
	}
	
	/**
	 * Writes data_sent for one card under Lock. Writing "0" takes the card out of
	 * queryTarjetasPendientes. Returns the number of rows changed.
	 */
	public int updateTarjetaDatasent(String tarId, String data)
	{
		synchronized( Lock )
		{

			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {tarId};
			ContentValues values = new ContentValues();
			values.put(TAR_COL_DATASENT, data);
			
			int row = db.update(TABLE_TAR_NAME, values, TAR_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	/**
	 * Overwrites the points with value rather than adding to them, so callers pass the new total.
	 */
	public int updateTarjetaPuntos(String tarId, int value )
	{
		synchronized( Lock )
		{

			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {tarId};
			ContentValues values = new ContentValues();
			values.put(TAR_COL_PUNTOS, value);
			
			int row = db.update(TABLE_TAR_NAME, values, TAR_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	/**
	 * True when at least one card row was removed. With foreign keys on, the cascade also removes
	 * that card's rows in RewardsDataV5, but its history and pending rows stay.
	 */
	public boolean deleteTarjeta(String id)
	{
		boolean deleted = false;
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selection= { id };
		int rows = db.delete(TABLE_TAR_NAME, id != null ? (TAR_COL_ID+" = ?") : null, selection);
		
		db.close();
		if( rows != 0 )
		 deleted = true;
		
		return deleted;
	}
	
	/**
	 * Clears the whole card table. Returns true only if at least one card existed, so an already
	 * empty table returns false.
	 */
	public boolean deleteTarjetasAll()
	{
		SQLiteDatabase db = this.getReadableDatabase();

		int rows = db.delete(TABLE_TAR_NAME, null, null);
		
		db.close();
		
		
		return rows != 0? true:false ;
	}
	
	/**
	 * Replaces only the imagen text of one card, under Lock.
	 */
	public int updateTarjetaImage(String tarId, String data)
	{
		synchronized( Lock )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {tarId};
			ContentValues values = new ContentValues();
			values.put(TAR_COL_IMG, data);
			
			int row = db.update(TABLE_TAR_NAME, values, TAR_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	/**
	 * Applies a partial update from the server side: desc goes to notas, nombre to titulo and
	 * requisito to requisito, along with image and fechamodif. Other columns are kept.
	 */
	public int updateDeltaTarjetadata(String desc,String fechamodif,String tarId, String image, String nombre,
			   String requisito)
	{
		synchronized( Lock )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {tarId};
			ContentValues values = new ContentValues();
			values.put(TAR_COL_NOTAS, desc);
			values.put(TAR_COL_FECHAMODIF, fechamodif);
			values.put(TAR_COL_IMG, image);
			values.put(TAR_COL_TITULO, nombre);
			values.put(TAR_COL_REQ, requisito);
			
			int row = db.update(TABLE_TAR_NAME, values, TAR_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	// *** Parte para recompensas *** 
	
	public long saveReward(String id, String tarid, String titulo, String desc, float cantactual, float cantnecesaria, String fechatermina,
							int tipo_caduca, String tipo, String img, String fondo, String sello, String sucursales, String info, String fechamodif, boolean rest )
	{
		// Inserts one reward under card tarid and returns the row id, or -1 when (id, tarid)
		// already exists. The count parameters are floats written into INTEGER columns that
		// queryRewards reads back with getInt.
		SQLiteDatabase db = this.getWritableDatabase();
		
		// An empty tipo is stored as "0". tipo must not be null, because equals is called on it.
		if( tipo.equals("") )
			tipo = "0";
		
		ContentValues values = new ContentValues();
		values.put(REW_COL_ID		, 				id);
		values.put(REW_COL_TITULO	,				titulo);
		values.put(REW_COL_DESC	, 					desc);
		values.put(REW_COL_CACTUAL	,				cantactual);
		values.put(REW_COL_CNECESARIA	,			cantnecesaria);
		values.put(REW_COL_IDTAR	, 				tarid);
		values.put(REW_COL_FECHAFIN	,				fechatermina);
		values.put(REW_COL_TIPOCADUCA	,			tipo_caduca);
		values.put(REW_COL_IMG	, 					img);
		values.put(REW_COL_TIPO	, 					tipo);
		values.put(REW_COL_IMG_FONDO	, 			fondo);
		values.put(REW_COL_IMG_SELLO	, 			sello);
		values.put(REW_COL_SUCURSALES	, 			sucursales);
		values.put(REW_COL_NUEVA	, 				1);
		values.put(REW_COL_INFO	, 					info);
		// The boolean is stored as 1 or 0; queryRewards and searchRewardById map only 1 back to
		// true.
		values.put(REW_COL_RESTXDIA	, 				rest == true? 1 : 0);
		values.put(REW_COL_FECHAMODIF	, 				fechamodif);
		
			
		
		long row = db.insert(TABLE_REWARDS_NAME, null, values);
		db.close();
		
		return row;
	}
	
	/**
	 * Same insert as the field-by-field overload, taking each value from the RewardCard. It also
	 * forces nueva to 1 and encodes rest_x_dia as 1 or 0, but applies no "" to "0" fix to tipo.
	 */
	public long saveReward( RewardCard reward )
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(REW_COL_ID		, 				reward.getId());
		values.put(REW_COL_TITULO	,				reward.getTitulo());
		values.put(REW_COL_DESC	, 					reward.getDescripcion());
		
		values.put(REW_COL_CACTUAL	,				reward.getCantActual());
		
		values.put(REW_COL_CNECESARIA	,			reward.getCantNecesaria());
		values.put(REW_COL_IDTAR	, 				reward.getIdtarjeta() );
		values.put(REW_COL_FECHAFIN	,				reward.getFecha_caduca() );
		values.put(REW_COL_TIPOCADUCA	,			reward.getTipo_caduca());
		values.put(REW_COL_IMG	, 					reward.getImagen() );
		values.put(REW_COL_TIPO	, 					reward.getTipo() );
		values.put(REW_COL_IMG_FONDO	, 			reward.getFondo() );
		values.put(REW_COL_IMG_SELLO	, 			reward.getSello() );
		values.put(REW_COL_SUCURSALES	, 			reward.getSucursales() );
		values.put(REW_COL_NUEVA	, 				1 );
		values.put(REW_COL_INFO	, 					reward.getInfo() );
		values.put(REW_COL_FECHAMODIF	, 			reward.getFechamodif() );
		values.put(REW_COL_RESTXDIA	, 				reward.isRest_x_dia()==true? 1:0 );
		
			
		
		long row = db.insert(TABLE_REWARDS_NAME, null, values);
		db.close();
		
		return row;
	}
	
	/**
	 * Maps every reward belonging to one card, in table order, into RewardCard objects.
	 */
	public ArrayList<RewardCard> queryRewards(String tarId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {tarId};
		
		Cursor cursor = db.query(TABLE_REWARDS_NAME, null, REW_COL_IDTAR + " = ?" , selection, null, null, null);
		
		ArrayList<RewardCard> tarList = new ArrayList<RewardCard>();
		
		while( cursor.moveToNext() )
		{
			// Read first so the constructor call can turn the stored 1 or 0 into the final boolean
			// argument.
			int rest = cursor.getInt(cursor.getColumnIndex(REW_COL_RESTXDIA));
			RewardCard tarjeta = null;
			
			System.out.println("Fecha modif: "+ cursor.getString(cursor.getColumnIndex(REW_COL_FECHAMODIF)));
			
			tarjeta = new RewardCard( cursor.getString(cursor.getColumnIndex(REW_COL_ID)), 
											cursor.getString(cursor.getColumnIndex(REW_COL_TITULO)) ,
											cursor.getString(cursor.getColumnIndex(REW_COL_DESC)), 
											cursor.getString(cursor.getColumnIndex(REW_COL_IDTAR)),
											cursor.getString(cursor.getColumnIndex(REW_COL_TIPO)) ,
											cursor.getInt(cursor.getColumnIndex(REW_COL_CACTUAL)) ,
											cursor.getInt(cursor.getColumnIndex(REW_COL_CNECESARIA)),
											cursor.getString(cursor.getColumnIndex(REW_COL_IMG)) ,
											cursor.getString(cursor.getColumnIndex(REW_COL_IMG_FONDO)) ,
											cursor.getString(cursor.getColumnIndex(REW_COL_IMG_SELLO)) ,
											cursor.getString(cursor.getColumnIndex(REW_COL_SUCURSALES)) ,
											cursor.getInt(cursor.getColumnIndex(REW_COL_NUEVA)),
											cursor.getString(cursor.getColumnIndex(REW_COL_FECHAFIN)) ,
											cursor.getInt(cursor.getColumnIndex(REW_COL_TIPOCADUCA)),
											cursor.getString(cursor.getColumnIndex(REW_COL_INFO)),
											cursor.getString(cursor.getColumnIndex(REW_COL_FECHAMODIF)),
											rest == 1 ? true:false
									);
			
			
			tarList.add(tarjeta);
		}
		
		cursor.close();
		db.close();
		
		return tarList;
	}
	
	/**
	 * Comma-joins the reward ids of one card, trimming the trailing comma as querTarjetasIds does;
	 * returns "" when the card has no rewards.
	 */
	public String queryRewardsIds(String tarId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {tarId};
		String columns[] = {REW_COL_ID};
		
		Cursor cursor = db.query(TABLE_REWARDS_NAME, columns, REW_COL_IDTAR + " = ?" , selection, null, null, null);
		String ids = "";
		
		while( cursor.moveToNext() )
		{
			ids += cursor.getString(0)+",";
		}
		
		if ( ids.length() > 1  )
			ids = ids.substring(0, ids.length() - 1);	
		
		cursor.close();
		db.close();
		
		return ids;
	}
	
	/**
	 * Comma-joins the fechamodif values of one card's rewards in the same way. A NULL value
	 * appears as the text "null".
	 */
	public String queryRewardsfechas(String tarId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {tarId};
		String columns[] = {REW_COL_FECHAMODIF};
		
		Cursor cursor = db.query(TABLE_REWARDS_NAME, columns, REW_COL_IDTAR + " = ?" , selection, null, null, null);
		String ids = "";
		
		while( cursor.moveToNext() )
		{
			ids += cursor.getString(0)+",";
		}
		
		if ( ids.length() > 1  )
			ids = ids.substring(0, ids.length() - 1);	
		
		cursor.close();

		db.close();
		
		return ids;
	}
	
	/**
	 * Tells whether the history already holds a movement today for this card, this reward and this
	 * direction (stamp or redemption). The check compares calendar day, month and year, not a
	 * rolling 24-hour window, so a movement late one evening does not block one just after
	 * midnight.
	 */
	public boolean hayRestriccion24hrs(String idMembresia, String idRecompensa, boolean esAbono)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// esAbono is bound as the text "1" or "0"; the INTEGER affinity of the abono column lets
		// SQLite compare it with the stored 1 or 0.
		String[] selection = {idMembresia, idRecompensa, esAbono? "1":"0"};
		String columns[] = {HIS_COL_FECHA, HIS_COL_ABONO};
		
		Cursor cursor = db.query(TABLE_HISTORY_NAME, columns, HIS_COL_IDTAR + " = ? AND "+HIS_COL_IDREW+" = ? AND "+HIS_COL_ABONO+" = ?", selection, null, null, null);
		
		boolean resp = false;
		
		Calendar rightNow = Calendar.getInstance(); 
		
		int dia = rightNow.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH starts at 0, so adding 1 puts it on the same 1-to-12 scale as the stored
		// month.
		int mes = rightNow.get(Calendar.MONTH)+1;
		int anio = rightNow.get(Calendar.YEAR);
		
		
		while( cursor.moveToNext() )
		{
			String fecha = cursor.getString(0);
			cursor.getInt(1);
			
			// fecha is "dd/MM/yyyy ..."
			String[] spFecha = fecha.split("[ ]")[0].split("[/]");
			
			// The first space-separated token is split on "/". For example, a token that splits
			// into 9, 11 and a year matches only if today is day 9 of month 11 of that year. A
			// fecha without three slash-separated parts makes the index or parseInt throw.
			int transDia = Integer.parseInt(spFecha[0]);
			int transMes = Integer.parseInt(spFecha[1]);
			int transAnio = Integer.parseInt(spFecha[2]);
			
			if( dia == transDia && mes == transMes && anio == transAnio )
			{
				resp = true;
				break;
			}
		}
		
		cursor.close();
		db.close();
		
		return resp;
	}
	
	/**
	 * Same day check as the overload above, without the reward filter: any movement of that
	 * direction on the card today returns true.
	 */
	public boolean hayRestriccion24hrs(String idMembresia, boolean esAbono)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {idMembresia, esAbono? "1":"0"};
		String columns[] = {HIS_COL_FECHA, HIS_COL_ABONO};
		
		Cursor cursor = db.query(TABLE_HISTORY_NAME, columns, HIS_COL_IDTAR + " = ? AND "+HIS_COL_ABONO+" = ?", selection, null, null, null);
		
		boolean resp = false;
		
		Calendar rightNow = Calendar.getInstance(); 
		
		int dia = rightNow.get(Calendar.DAY_OF_MONTH);
		int mes = rightNow.get(Calendar.MONTH)+1;
		int anio = rightNow.get(Calendar.YEAR);
		
		
		while( cursor.moveToNext() )
		{
			String fecha = cursor.getString(0);
			cursor.getInt(1);
			
			// fecha is "dd/MM/yyyy ..."
			String[] spFecha = fecha.split("[ ]")[0].split("[/]");
			
			int transDia = Integer.parseInt(spFecha[0]);
			int transMes = Integer.parseInt(spFecha[1]);
			int transAnio = Integer.parseInt(spFecha[2]);
			
			if( dia == transDia && mes == transMes && anio == transAnio )
			{
				resp = true;
				break;
			}
		}
		
		cursor.close();
		db.close();
		
		return resp;
	}
	
	/**
	 * Sets the current count to cant; it does not add to it. The where clause matches rew_id
	 * alone, so every card holding that reward id gets the new count.
	 */
	public int addSello(int rewId, int cant)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String[] selection = {Integer.toString(rewId)};
		ContentValues values = new ContentValues();
		values.put(REW_COL_CACTUAL, cant);
		
		int row = db.update(TABLE_REWARDS_NAME, values, REW_COL_ID + " = ?" , selection);
		
		db.close();
		
		return row;
	}
	
	/**
	 * Deletes by rew_id alone, so the reward is removed from every card that has it. Returns the
	 * number of rows removed.
	 */
	public int deleteReward(String rewId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection= { rewId };
		int rows = db.delete(TABLE_REWARDS_NAME, rewId != null ? (REW_COL_ID+" = ?") : null, selection);
		
		db.close();
		
		return rows;
	}
	
	
	/**
	 * Removes only the row for this reward on card mmbId, following the composite primary key.
	 */
	public int deleteReward(String rewId, String mmbId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection= { rewId, mmbId };
		int rows = db.delete(TABLE_REWARDS_NAME, rewId != null ? (REW_COL_ID+" = ? AND "+REW_COL_IDTAR+" = ?") : null, selection);
		
		db.close();
		
		return rows;
	}
	
	
	/**
	 * Empties the rewards table and returns how many rows were removed.
	 */
	public int deleteRewardsAll()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		int rows = db.delete(TABLE_REWARDS_NAME, null, null);
		
		db.close();
		
		return rows;
	}
	
	/**
	 * String-id twin of addSello(int, int), with the same absolute count and the same match on
	 * rew_id alone.
	 */
	public int addSello(String rewId, int cant)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String[] selection = {rewId};
		ContentValues values = new ContentValues();
		values.put(REW_COL_CACTUAL, cant);
		
		int row = db.update(TABLE_REWARDS_NAME, values, REW_COL_ID + " = ?" , selection);
		
		db.close();
		
		return row;
	}
	
	/**
	 * Matches both rew_id and idtarjeta, so at most one row can match. Returns null when there is
	 * none, and passes the argument rewardId straight into the RewardCard.
	 */
	public RewardCard searchRewardById(String rewardId, String mmbId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {rewardId, mmbId};
		Cursor cursor = db.query(TABLE_REWARDS_NAME, null, REW_COL_ID + " = ? AND "+REW_COL_IDTAR+" = ?" , selection, null, null, null);
		
		RewardCard tarjeta = null;
		
		if( !cursor.moveToFirst() )
		{
			cursor.close();
			db.close();
			return null;
		}
		
		int rest = cursor.getInt(cursor.getColumnIndex(REW_COL_RESTXDIA));
		
		  tarjeta = new RewardCard( rewardId, 
												cursor.getString(cursor.getColumnIndex(REW_COL_TITULO)) ,
												cursor.getString(cursor.getColumnIndex(REW_COL_DESC)), 
												cursor.getString(cursor.getColumnIndex(REW_COL_IDTAR)),
												cursor.getString(cursor.getColumnIndex(REW_COL_TIPO)) ,
												cursor.getInt(cursor.getColumnIndex(REW_COL_CACTUAL)) ,
												cursor.getInt(cursor.getColumnIndex(REW_COL_CNECESARIA)),
												cursor.getString(cursor.getColumnIndex(REW_COL_IMG)) ,
												cursor.getString(cursor.getColumnIndex(REW_COL_IMG_FONDO)) ,
												cursor.getString(cursor.getColumnIndex(REW_COL_IMG_SELLO)) ,
												cursor.getString(cursor.getColumnIndex(REW_COL_SUCURSALES)) ,
												cursor.getInt(cursor.getColumnIndex(REW_COL_NUEVA)),
												cursor.getString(cursor.getColumnIndex(REW_COL_FECHAFIN)) ,
												cursor.getInt(cursor.getColumnIndex(REW_COL_TIPOCADUCA)),
												cursor.getString(cursor.getColumnIndex(REW_COL_INFO)),
												cursor.getString(cursor.getColumnIndex(REW_COL_FECHAMODIF)),
												rest == 1 ? true:false
								);
		
		cursor.close();
		db.close();
		
		return tarjeta;
	}
	
	/**
	 * True when the (rewardId, mmbId) pair exists, decided only from the row count.
	 */
	public boolean hayRewardById(String rewardId, String mmbId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {rewardId, mmbId};
		Cursor cursor = db.query(TABLE_REWARDS_NAME, null, REW_COL_ID + " = ? AND "+REW_COL_IDTAR+" = ?" , selection, null, null, null);
		
		boolean hay = false;
		
		 if ( cursor.getCount() > 0 )
			 hay = true;
		
		
		cursor.close();
		db.close();
		
		return hay;
	}


	/**
	 * Replaces the reward's main image text, under Lock, for every row with that rew_id.
	 */
	public int updateRewardImage(String rewId, String data)
	{
		synchronized( Lock )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {rewId};
			ContentValues values = new ContentValues();
			values.put(REW_COL_IMG, data);
			
			int row = db.update(TABLE_REWARDS_NAME, values, REW_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	
	/**
	 * Replaces imagen_fondo only, for every row with that rew_id.
	 */
	public int updateRewardFondo(String rewId, String data)
	{
		synchronized( Lock )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {rewId};
			ContentValues values = new ContentValues();
			values.put(REW_COL_IMG_FONDO, data);
			
			int row = db.update(TABLE_REWARDS_NAME, values, REW_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	
	/**
	 * Applies a partial update to a reward: imagen_off goes to imagen_fondo and imagen_on to
	 * imagen_sello. As with the other reward updates, every card holding rewId is changed.
	 */
	public int updateDeltaReward(String rewId, String desc, String fechamodif, String imagen, String imagen_on,
			String imagen_off, String info, String sucursales, String titulo )
	{
		synchronized( Lock )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {rewId};
			ContentValues values = new ContentValues();
			values.put(REW_COL_DESC, desc);
			values.put(REW_COL_FECHAMODIF, fechamodif);
			values.put(REW_COL_IMG, imagen);
			values.put(REW_COL_IMG_FONDO, imagen_off);
			values.put(REW_COL_IMG_SELLO, imagen_on);
			values.put(REW_COL_INFO, info);
			values.put(REW_COL_SUCURSALES, sucursales);
			values.put(REW_COL_TITULO, titulo);
			
			int row = db.update(TABLE_REWARDS_NAME, values, REW_COL_ID + " = ? ", selection);
			
					
			db.close();
			
			return row;
		}
		
	}
	
	/**
	 * Replaces imagen_sello only, under Lock.
	 */
	public int updateRewardSello(String rewId, String data)
	{
		synchronized( Lock )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {rewId};
			ContentValues values = new ContentValues();
			values.put(REW_COL_IMG_SELLO, data);
			
			int row = db.update(TABLE_REWARDS_NAME, values, REW_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	/**
	 * Clears the new flag (nueva to 0) that both saveReward overloads set to 1.
	 */
	public int updateRewardNueva(String rewId)
	{
		synchronized( Lock )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {rewId};
			ContentValues values = new ContentValues();
			values.put(REW_COL_NUEVA, 0);
			
			int row = db.update(TABLE_REWARDS_NAME, values, REW_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	
	
	// * Historial *
	
	public long saveHistorial(String idReward, String nombreRew, String idTarjeta, boolean esAbono, int puntos, String fecha)
	{
		// Appends one movement. abono becomes 1 or 0, which hayRestriccion24hrs and
		// queryMovimientosByTarjeta filter on. fecha is stored as given, so it must start with
		// "dd/MM/yyyy" for the daily check to parse it.
		SQLiteDatabase db = this.getWritableDatabase();
		
		int abono = esAbono ? 1 : 0;
		
		ContentValues values = new ContentValues();
		values.put(HIS_COL_ABONO					, 	abono);
		values.put(HIS_COL_IDREW					, 	idReward);
		values.put(HIS_COL_NOMBREREW				,	nombreRew);
		values.put(HIS_COL_IDTAR					,	idTarjeta);
		values.put(HIS_COL_PUNTOS					,	puntos);
		values.put(HIS_COL_FECHA					,	fecha);
		
	
		long row = db.insert(TABLE_HISTORY_NAME, null, values);
		db.close();
		
		return row;
	}
	
	/**
	 * Despite the name, the query reads only the card table: it lists cards whose tipo is neither
	 * 0 nor NULL. Every row is mapped with the program-card constructor, whatever its idcode.
	 */
	public ArrayList<TarjetaNueva> queryTarjetasInHistorial()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_TAR_NAME, null, TAR_COL_TIPO+" <> 0", null, null, null, null);
		
		ArrayList<TarjetaNueva> tarList = new ArrayList<TarjetaNueva>();
		
		while( cursor.moveToNext() )
		{
			
			String fav = cursor.getString(cursor.getColumnIndex(TAR_COL_FAV));
			TarjetaNueva tarjeta =null;
			 tarjeta = new TarjetaNueva(cursor.getInt(cursor.getColumnIndex(TAR_COL_TIPO)), 
										cursor.getString(cursor.getColumnIndex(TAR_COL_ID)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_TITULO)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_NOTAS)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_IMG)), 
											cursor.getString(cursor.getColumnIndex(TAR_COL_AUT)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_REQ)) ,
											cursor.getString(cursor.getColumnIndex(TAR_COL_COMP)) ,
											cursor.getInt(cursor.getColumnIndex(TAR_COL_PUNTOS)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_INICO)) ,
											fav != null? (fav.equals("1") ?  true : false) : false,
											cursor.getInt(cursor.getColumnIndex(TAR_COL_RESTXDIA)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_SUCURSALES)),
											cursor.getString(cursor.getColumnIndex(TAR_COL_FECHAMODIF))
										);
			
			tarList.add(tarjeta);
		}
		
		cursor.close();
		db.close();
		
		return tarList;
	}
	
	/**
	 * Lists one card's movements of a single direction: stamps when abono is true, redemptions
	 * when false. Rows come in table order, since the query has no ORDER BY.
	 */
	public ArrayList<Movimiento> queryMovimientosByTarjeta(String tarId, boolean abono)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		String abVal = abono ? "1": "0";
		
		String[] selection = {tarId, abVal};
		
		Cursor cursor = db.query(TABLE_HISTORY_NAME, null, HIS_COL_IDTAR+" = ? AND "+HIS_COL_ABONO+" = ?", selection, null, null, null);
		
		ArrayList<Movimiento> movsList = new ArrayList<Movimiento>();
		
		while( cursor.moveToNext() )
		{
			
			// The stored 1 or 0 becomes the Movimiento's boolean; any other value counts as false.
			int abonoInt = cursor.getInt(cursor.getColumnIndex(HIS_COL_ABONO));
			
			Movimiento mov = new Movimiento(cursor.getString(cursor.getColumnIndex(HIS_COL_IDREW)), 
										cursor.getString(cursor.getColumnIndex(HIS_COL_NOMBREREW)), 
										cursor.getString(cursor.getColumnIndex(HIS_COL_IDTAR)), 
										abonoInt == 1 ? true:false, 
										cursor.getInt(cursor.getColumnIndex(HIS_COL_PUNTOS)),
										cursor.getString(cursor.getColumnIndex(HIS_COL_FECHA))
										);
			
			movsList.add(mov);
		}
		
		cursor.close();
		db.close();
		
		return movsList;
	}
	
	/**
	 * Looks the reward up by id alone. If several cards share the id, the first row returned
	 * supplies the title. Returns null when the id is absent.
	 */
	public String searchRewardTitulo(String rewId)
	{
		String titulo = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection = {rewId};
		String[] columns = {REW_COL_TITULO};
		
		Cursor cursor = db.query(TABLE_REWARDS_NAME, columns, REW_COL_ID + " = ? " , selection, null, null, null);
		
		if( !cursor.moveToFirst() )
		{
			cursor.close();
			db.close();
			return null;
		}

		titulo = cursor.getString(0);
		
		cursor.close();
		db.close();
		
		return titulo;
	}
	
	/**
	 * Queues a stamp with tipo 0. The autoincrement pendiente_id is what deletePendiente later
	 * needs to remove the entry. Returns the row id or -1.
	 */
	public long addAbondoPendiente(String idusuario, String idrew, int cantidad, String idsucursal, String idmembresia, String codigo)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(PEND_COL_TIPO					, 	0);
		values.put(PEND_COL_IDUSUARIO				, 	idusuario);
		values.put(PEND_COL_REW						,	idrew);
		values.put(PEND_COL_CANTIDAD				,	cantidad);
		values.put(PEND_COL_SUCURSAL				,	idsucursal);
		values.put(PEND_COL_MEMBRESIA				,	idmembresia);
		values.put(PEND_COL_CODIGO					,	codigo);
		
	
		long row = db.insert(TABLE_PENDIENTES, null, values);
		db.close();
		
		return row;
	}
	
	/**
	 * Queues a redemption with tipo 1; otherwise it stores the same fields as addAbondoPendiente.
	 */
	public long addRedencionPendiente(String idusuario, String idrew, int cantidad, String idsucursal, String idmembresia, String codigo)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(PEND_COL_TIPO					, 	1);
		values.put(PEND_COL_IDUSUARIO				, 	idusuario);
		values.put(PEND_COL_REW						,	idrew);
		values.put(PEND_COL_CANTIDAD				,	cantidad);
		values.put(PEND_COL_SUCURSAL				,	idsucursal);
		values.put(PEND_COL_MEMBRESIA				,	idmembresia);
		values.put(PEND_COL_CODIGO					,	codigo);
		
	
		long row = db.insert(TABLE_PENDIENTES, null, values);
		db.close();
		
		return row;
	}
	
	/**
	 * Returns every queued entry in table order. Note that the Pendiente constructor takes id,
	 * user, reward, branch, membership, code, type and quantity in that order, which differs from
	 * the column order.
	 */
	public ArrayList<Pendiente> getPendientes()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("Select * FROM "+TABLE_PENDIENTES+"", null );
		
		ArrayList<Pendiente> pends = new ArrayList<Pendiente>();
		
		while( cursor.moveToNext() )
		{
			Pendiente pendiente = new Pendiente(
										cursor.getInt(cursor.getColumnIndex(PEND_COL_ID)),
										cursor.getString(cursor.getColumnIndex(PEND_COL_IDUSUARIO)),
										cursor.getString(cursor.getColumnIndex(PEND_COL_REW)), 
										cursor.getString(cursor.getColumnIndex(PEND_COL_SUCURSAL)), 
										cursor.getString(cursor.getColumnIndex(PEND_COL_MEMBRESIA)),
										cursor.getString(cursor.getColumnIndex(PEND_COL_CODIGO)),
										cursor.getInt(cursor.getColumnIndex(PEND_COL_TIPO)),
										cursor.getInt(cursor.getColumnIndex(PEND_COL_CANTIDAD))
										);
			
			pends.add(pendiente);
		}
		
		cursor.close();
		db.close();
		
		return pends;
	}
	
	/**
	 * The int id is bound as text; the INTEGER primary key's affinity makes it match the stored
	 * number. Returns how many rows were removed, 0 or 1.
	 */
	public int deletePendiente(int id)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selection= { ""+id };
		int rows = db.delete(TABLE_PENDIENTES, PEND_COL_ID +" = ?", selection);
		
		db.close();
		
		return rows;
	}
	
	/**
	 * Writes favorito as the text "1" or "0" for one card; that text is what every favourite
	 * reader compares against.
	 */
	public int updateFavorito(String memId, boolean value )
	{
		synchronized( Lock )
		{

			SQLiteDatabase db = this.getWritableDatabase();
			String[] selection = {memId};
			ContentValues values = new ContentValues();
			values.put(TAR_COL_FAV, value ? "1" : "0" );
			
			int row = db.update(TABLE_TAR_NAME, values, TAR_COL_ID + " = ?" , selection);
			
					
			db.close();
			
			return row;
		}
	}
	
	/**
	 * Sets the flag on many cards in one statement by chaining "tar_id = ? OR" once per id. Null
	 * or empty arrays return before the database is opened.
	 */
	public void updateFavoritos(String[] memId, boolean value )
	{
		if ( memId == null || memId.length == 0 )
			return ;
		
		synchronized( Lock )
		{

			SQLiteDatabase db = this.getWritableDatabase();
			
			String sql = "UPDATE "+TABLE_TAR_NAME+" SET "+TAR_COL_FAV+" = '"+(value?"1":"0")+"' WHERE";
			for (int i = 0; i < memId.length; i++ )
			{
				sql += " "+TAR_COL_ID+" = ? OR"; 
			}
			
			// drop the trailing "OR"
			if ( sql.length() > 1 )
				sql = sql.substring(0, sql.length() - 2);
			
			// For two ids the text reads "... WHERE tar_id = ? OR tar_id = ? OR" before the last
			// two characters are cut, leaving one placeholder per array element to bind.
			db.execSQL(sql, memId);
			
			db.close();
			
		}
	}
	
	/**
	 * Takes a comma-separated id string and updates every listed card with one IN (...) statement
	 * under Lock. For example, "A, 'B'" becomes the ids A and B with placeholders "?,?". A null
	 * string returns before the database is opened.
	 */
	public void updateFavsXIds(String memIds, boolean value)
	{
		
		synchronized( Lock )
		{
			if ( memIds == null )
				return ;
			
			String[] ids = memIds.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < ids.length; i++ )
			{
				String idVal = ids[i].trim();
				// Trims spaces and strips one pair of surrounding single quotes, so quoted lists
				// bind as plain ids; a lone "'" is kept as is because it is shorter than two
				// characters.
				if ( idVal.length() >= 2 && idVal.startsWith("'") && idVal.endsWith("'") )
					idVal = idVal.substring(1, idVal.length() - 1);
				ids[i] = idVal;
				placeholders.append(i == 0 ? "?" : ",?");
			}
			
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = "UPDATE "+TABLE_TAR_NAME
						  +" SET "
						  +TAR_COL_FAV+" = '"+(value?"1":"0")+"' "
						  +"WHERE "+TAR_COL_ID+" IN ("+placeholders.toString()+")";
			db.execSQL(sql, ids);
			db.close();
		}
	}
	
}
