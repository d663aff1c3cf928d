/*
 * Shows a profile form split into three collapsible sections (basic info, address, occupation),
 * fills it from stored UserData, and sends each section's edits to a web-service task. On each
 * resume it checks shared preferences. With no stored user id it shows a registration dialog. With
 * one, it either asks for a password first or runs LoadTask directly, whose progress updates fill
 * the widgets and whose result starts a colonia lookup by postal code. The country spinner drives
 * the labels, the hints, which colonia widget is shown and the division list. Inflation and
 * adapters use the grandparent activity as context, and getTabContext requires that grandparent to
 * be a MyTabsActivity. Save results come back through success and error.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.renroza.customs.SpinnerPaisAdapter;
import com.renroza.database.UserData;
import com.renroza.dialogs.PasswordDialog;
import com.renroza.dialogs.PrivacidadDialog;
import com.renroza.dialogs.RegisterMenuDialog;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.interfaces.WSColoniasListener;
import com.renroza.interfaces.WSUpdateListener;
import com.renroza.objects.PaisInfo;
import com.renroza.objects.SpinnerObject;
import com.renroza.web.WSColonias;
import com.renroza.web.WSUpdateUserData;
import com.renroza.web.WSVerifyMail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class OpcionesActivity extends Activity implements WSUpdateListener {
	
	/**
	 * Section containers; the click handlers open one section and hide the other two, so at most
	 * one is open after any of them runs.
	 */
	LinearLayout lyInfo,lyDom,lyOcup;
	/**
	 * spinColonia holds SpinnerObject items whose first entry may be a "label:" placeholder;
	 * spinDivision holds strings whose first entry is the division title followed by a colon.
	 */
	Spinner spinDivision, spinColonia;
	/**
	 * Assigned by LoadTask.doInBackground on its worker thread; the other methods build their own
	 * UserData instances instead of reading this field.
	 */
	UserData data;
	/**
	 * colText is the country-specific colonia word used to build the "label:" placeholder. cpTemp
	 * keeps the postal code seen when the field gained focus, so a lookup runs only if the text
	 * changed.
	 */
	String colText, cpTemp;
	RegisterMenuDialog regDial;
	PasswordDialog passDialog;
	/**
	 * Set in onResume from whether a user id is stored in preferences.
	 */
	boolean logged;
	Spinner spinPais;
	EditText txtCp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come first: it sets the content view, and the findViewById calls below would find
		// nothing without it.
		addContent();
		
		// Default colonia word until a country selection replaces it with that country's wording.
		colText = "Colonia";
		
		// Each header button toggles its section, and each save button sends that section's fields
		// to the update service.
		findViewById(R.id.opciones_btn_infobasica).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickInfoBasica(v);
			}
		});
		findViewById(R.id.opciones_btn_domicilio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickDomicilio(v);
			}
		});
		findViewById(R.id.opciones_btn_ocupacion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOcupacion(v);
			}
		});
		findViewById(R.id.opciones_btn_guardainfobasica).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guardaInfoBasica(v);
			}
		});
		findViewById(R.id.opciones_btn_guardadom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guardaDomicilio(v);
			}
		});
		findViewById(R.id.opciones_btn_guardaocupa).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guardaOcupacion(v);
			}
		});
		
	}

	/**
	 * Inflates the layout with the grandparent activity as context and binds the fields. It wires
	 * every listener and adapter, and reads UserData synchronously so the division spinner matches
	 * the stored country before LoadTask fills the rest.
	 */
	public void addContent(){
		View v = LayoutInflater.from(getParent().getParent()).inflate(R.layout.activity_opciones, null);
		setContentView(v);
		
		lyInfo = (LinearLayout) findViewById(R.id.misdatos_ly_infobasica);
		lyDom = (LinearLayout) findViewById(R.id.misdatos_ly_domicilio);
		lyOcup = (LinearLayout) findViewById(R.id.misdatos_ly_ocupacion);
		spinColonia =(Spinner)findViewById(R.id.misdatos_text_colonia);
		spinDivision =(Spinner)findViewById(R.id.misdatos_spin_division);
		txtCp = (EditText)findViewById(R.id.misdatos_text_cp);
		
		// The lookup runs on focus loss, not per keystroke. Gaining focus records the text and
		// losing focus compares against it, so passing through the field without editing sends no
		// request.
		txtCp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String cp = txtCp.getText().toString();
					if(!cp.equals(cpTemp))
						invokeColonias(cp);
				}else{
					cpTemp = txtCp.getText().toString();
				}
			}
		});
		// Starting value so cpTemp holds the field's text before the first focus change.
		cpTemp = txtCp.getText().toString();
		
		// This button is found by its tag rather than by an id.
		v.findViewWithTag("sendVerifMail").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					sendVerifMail(v);
			}
		});
		
		findViewById(R.id.misdatos_btn_privacidad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					privacidadClick(v);
			}
		});
		
		EditText txtDate = (EditText)findViewById(R.id.misdatos_text_date);
		// The picker opens as soon as the field gains focus. Clearing the key listener just below
		// blocks typing, so the text only comes from the picker or LoadTask, always in dd/MM/yyyy
		// form.
		txtDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					showDateDialog((EditText) v);
				}
			}
		});
		txtDate.setKeyListener(null);
		
		//Division de domicilio filtrada por pais
		UserData userData = new UserData(getApplicationContext());
		// Index 1 of the stored address array is the division name, matching the order
		// guardaDomicilio sends. The stored country id must be a numeric string for parseInt.
		String div_name = userData.getDomicilio()[1]; 
		int idpais = Integer.parseInt(userData.getIdPais());
		updateDivisionSpinner(idpais, div_name); 
		
		//Edo Civil
		Spinner spinEdoCivil = (Spinner) findViewById(R.id.misdatos_spin_ecivil);
		// For civil state the spinner position is the saved code: guardaInfoBasica sends the
		// position and LoadTask restores by position, so this array's order must stay fixed.
		String[] array = getResources().getStringArray(R.array.edo_civil);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getParent().getParent(), android.R.layout.simple_spinner_item, array);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinEdoCivil.setAdapter(dataAdapter);
		
		//Nvl Escolar
		Spinner spinNivelEsc = (Spinner) findViewById(R.id.misdatos_spin_nivelesc);
		// Education and occupation, unlike civil state, are saved and restored by item text, not
		// position.
		array = getResources().getStringArray(R.array.nivel_escolar);
		ArrayAdapter<String> nivelEscAdapter = new ArrayAdapter<String>(getParent().getParent(), android.R.layout.simple_spinner_item, array);
		nivelEscAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinNivelEsc.setAdapter(nivelEscAdapter);
		
		//Ocupacion
		Spinner spinOcup = (Spinner) findViewById(R.id.misdatos_spin_ocupacion);
		array = getResources().getStringArray(R.array.ocupacion);
		ArrayAdapter<String> ocupAdapter = new ArrayAdapter<String>(getParent().getParent(), android.R.layout.simple_spinner_item, array);
		ocupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinOcup.setAdapter(ocupAdapter);
		
		//Volver
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//Pais
		spinPais = (Spinner) findViewById(R.id.spinPaises); 
		// Adapter position 0 means no country chosen, both in this listener and in
		// guardaDomicilio.
		spinPais.setAdapter(new SpinnerPaisAdapter(getParent().getParent()));
		spinPais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selecting position 0 leaves labels, hints and lists unchanged.
				if(position != 0){
					Spinner spin = (Spinner) parent;
					SpinnerPaisAdapter adapter = (SpinnerPaisAdapter) spin.getAdapter();
					PaisInfo pais = adapter.getItem(position);
					EditText editCp = (EditText) findViewById(R.id.misdatos_text_cp);
					EditText editMunicipio = (EditText) findViewById(R.id.misdatos_text_municipio);
					EditText editCiudad = (EditText) findViewById(R.id.misdatos_text_ciudad);
					Spinner spinColonia = (Spinner) findViewById(R.id.misdatos_text_colonia);
					EditText editColonia = (EditText) findViewById(R.id.misdatos_edit_colonia);
					
					// Updating colonia label
					colText = pais.getDom_colonia();
					// Updating hints
					editCp.setHint(pais.getDom_cp());
					editMunicipio.setHint(pais.getDom_delegacion());
					editCiudad.setHint(pais.getDom_ciudad());
					editColonia.setHint(colText);
					// Renames the first entry of the current colonia adapter to the new "label:"
					// and refreshes the list; an empty adapter is left alone.
					if(spinColonia.getAdapter() != null){
						@SuppressWarnings("unchecked")
						ArrayAdapter<SpinnerObject> spinAdapter = (ArrayAdapter<SpinnerObject>) spinColonia.getAdapter();
						if(spinAdapter.getCount() > 0){
							SpinnerObject item = spinAdapter.getItem(0);
							item.setNombre(colText+":");
						}
						spinAdapter.notifyDataSetChanged();
					}
					
					// Colonia spinner for country id 1, free text otherwise
					if(pais.getId() == 1){
						spinColonia.setVisibility(View.VISIBLE);
						editColonia.setVisibility(View.GONE);
						String value = editColonia.getText().toString();
						if(!value.equals("")){
							SpinnerObject item;
							int item_pos = 0;
							for (int i =0;i<spinColonia.getCount();i++){
								item = (SpinnerObject) spinColonia.getItemAtPosition(i);
								if(item.getNombre().equals(value)){
									item_pos = i;
									break;
								}
							}
							spinColonia.setSelection(item_pos);
						}
					}else{
						spinColonia.setVisibility(View.GONE);
						editColonia.setVisibility(View.VISIBLE);
					}
					
					//Division de domicilio filtrada por pais
					UserData userData = new UserData(getApplicationContext());
					// The division name comes from stored data, not the current spinner, so it is
					// reselected only if the new country's list contains it.
					String div_name = userData.getDomicilio()[1]; 
					updateDivisionSpinner(pais.getId(), div_name);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	public void addRegisterContent(){
		// Creates a new dialog only when none is showing, so repeated resumes do not stack
		// dialogs. Cancelling it closes this activity.
		if(regDial == null || !regDial.isShowing()){
			regDial = new RegisterMenuDialog(OpcionesActivity.this, getTabContext());
			regDial.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					OpcionesActivity.this.finish();
				}
			});
			regDial.show();
		}
	}
	
	/**
	 * Seeds the picker from the field's dd/MM/yyyy text, or with today minus 18 years when the
	 * field is empty. The callback zero-pads day and month: picking 5 March 1990 (monthOfYear 2)
	 * writes "05/03/1990".
	 */
	private void showDateDialog(final EditText edit){
		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				String month = Integer.toString(monthOfYear + 1);
				if(month.length() == 1)
					month = "0"+month;
				String day = Integer.toString(dayOfMonth);
				if(day.length() == 1)
					day = "0"+day;
				EditText text = (EditText) findViewById(R.id.misdatos_text_date);
				text.setText(day+"/"+month+"/"+year);
			}
		};
		int year, monthOfYear, dayOfMonth;
		
		if(edit.getText().toString().equals("")){
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR) - 18;
			monthOfYear = cal.get(Calendar.MONTH); //Zero based
			dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		}else{
			// "05/03/1990" splits into ["05", "03", "1990"]; the month goes back to Calendar's
			// zero-based 2.
			String[] fechaNacim = edit.getText().toString().split("[/]");
			year = Integer.parseInt(fechaNacim[2]);
			monthOfYear = Integer.parseInt(fechaNacim[1]) - 1; //Zero based
			dayOfMonth = Integer.parseInt(fechaNacim[0]);
		}
		// The dialog uses the tab host's context.
		DatePickerDialog dialog = new DatePickerDialog(getTabContext(), callBack, year, monthOfYear, dayOfMonth);
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the login and password checks repeat each time the tab returns.
		// A password is asked only if one is stored and the secured-section preference is on. Each
		// load refills the form from stored data, replacing unsaved edits.
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		if(!settings.getString(getString(R.string.pref_user_id), "").equals("")){
			logged = true;
			// Password dialog for secured section
			String pwd = settings.getString(getString(R.string.pref_user_password), "");
			boolean pref_misdatos = settings.getBoolean(getString(R.string.pref_seg_check_misdatos), false);
			if(!pwd.equals("") && pref_misdatos){
				addPasswordDialog();
			}else{
				startDataTask();
			}
		}else{
			logged = false;
			addRegisterContent();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Drops the requirement extras, so after the first pause success() no longer finishes the
		// activity based on them.
		getIntent().removeExtra("requisitos");
		getIntent().removeExtra("idtarjeta");
	}
	
	public void sendVerifMail(View v){
		// Sends the verification mail only while the preference says the address is unverified;
		// otherwise a tap does nothing.
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		boolean verif = settings.getBoolean(getString(R.string.pref_seg_verif), false);
		if(!verif){
			WSVerifyMail ws = new WSVerifyMail(getApplicationContext());
			ws.execute();
		}
	}
	
	/**
	 * Finds the country id's index in paises_ids; an unknown id falls back to 0. That index
	 * selects the title in paises_dom_estado and the per-country array in divisiones, with divs_0
	 * as default. The stored name is matched before entry 0 becomes "title:". Example: list ["X",
	 * "A", "B"], title "Estado", name "B" gives ["Estado:", "A", "B"] with 2 selected.
	 */
	private void updateDivisionSpinner(int idpais ,String div_name){
		int[] ids = getResources().getIntArray(R.array.paises_ids);
		int pos_pais = 0;
		for (int i = 0; i < ids.length; i++) {
			if(idpais == ids[i]){
				pos_pais = i;
				break;
			}
		}
		String[] nom_est = getResources().getStringArray(R.array.paises_dom_estado);
		String est_title = nom_est[pos_pais];
		TypedArray typed = getResources().obtainTypedArray(R.array.divisiones);
		int res_id = typed.getResourceId(pos_pais, R.array.divs_0);
		String[] array_div = getResources().getStringArray(res_id);
		int selectedPos = 0;
		for (int i = 0; i < array_div.length; i++) {
			String name = array_div[i];
			if(name.equals(div_name)){
				selectedPos = i;
				break;
			}
		}
		array_div[0] = est_title+":";
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getParent().getParent(), android.R.layout.simple_spinner_item, array_div);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDivision.setAdapter(dataAdapter);
		spinDivision.setSelection(selectedPos);
		// Recycled once the resource id has been read, as TypedArray requires.
		typed.recycle(); //Release resources
	}
	
	/**
	 * Only country id 1 triggers a lookup; for other countries the code is ignored. A selected
	 * country item must exist.
	 */
	public void invokeColonias(String cp){
		PaisInfo pais = (PaisInfo) spinPais.getSelectedItem();
		if(pais.getId() == 1){
			WSColonias ws = new WSColonias(getApplicationContext());
			ws.setCp(cp);
			ws.setColoniasListener(new WSColoniasListener() {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public void success(ArrayList<SpinnerObject> colonias, String ciudad, String estado, String municipio) {
					SpinnerObject item;
					String value ="";
					int item_pos = 0;
					// Read before setAdapter, which replaces the current items and selection.
					if(spinColonia.getSelectedItem() != null)
						value = spinColonia.getSelectedItem().toString();
					colonias.add(0, new SpinnerObject("0", colText+":"));
					ArrayAdapter dataAdapter = new ArrayAdapter(getParent().getParent(), android.R.layout.simple_spinner_item, colonias);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinColonia.setAdapter(dataAdapter);
					if(!value.equals("")){
						int temp =0;
						for (Iterator iterator = colonias.iterator(); iterator.hasNext();) {
							item = (SpinnerObject) iterator.next();
							if(item.getNombre().equals(value)){
								item_pos = temp;
								break;
							}
							temp++;
						}
						spinColonia.setSelection(item_pos);
					}
					EditText editCiudad = (EditText)findViewById(R.id.misdatos_text_ciudad);
					editCiudad.setText(ciudad);
					EditText editMunicipio = (EditText) findViewById(R.id.misdatos_text_municipio);
					editMunicipio.setText(municipio);
					String name;
					// Exact text match; when no entry matches, the division selection stays as it
					// was.
					for (int i =0;i<spinDivision.getCount();i++){
						name=spinDivision.getItemAtPosition(i).toString();
						if(name.equals(estado)){
							spinDivision.setSelection(i);
							break;
						}
					}
				}

				@Override
				public void error(String errorcode, String text) {
					// On failure only a toast is shown; the colonia list keeps its previous
					// contents.
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}
			});
			ws.execute();
		}
	}
	/* --------------------------
	 *  Secured section password
	 * --------------------------
	 */
	public void startDataTask(){
		// A fresh task on every call, since an AsyncTask instance can execute only once.
		LoadTask load = new LoadTask(this);
		load.execute();
	}
	public void addPasswordDialog(){
		// Reuses a dialog that is still showing. A correct password loads the data; a wrong one
		// only shows a toast and leaves the form unfilled. Cancelling closes the activity.
		if(passDialog == null || !passDialog.isShowing()){
			passDialog = new PasswordDialog(getTabContext());
			passDialog.setDialogSuccesListener(new DialogSuccessListener() {
				@Override
				public void dialogFinished(boolean flag) {
					if (flag) {
						startDataTask();
					} else {
						Toast.makeText(getApplicationContext(), "La contraseña es incorrecta", Toast.LENGTH_LONG).show();
					}
				}
			});
			passDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					OpcionesActivity.this.finish();
				}
			});
			passDialog.show();
		}
	}

	/* --------------------
	 *   Menu functions
	 * --------------------
	 */
	public void clickInfoBasica(View v){
		// Accordion toggle: an open section closes and gets the down-arrow image; a closed one
		// opens and hides the other two. Only this section's arrow changes. The view argument is
		// unused, so success() passes null.
		ImageView imagen = (ImageView) findViewById(R.id.misdatos_flecha_infobasica);
		if(lyInfo.getVisibility() == View.VISIBLE){
			lyInfo.setVisibility(View.GONE);
			imagen.setImageResource(R.drawable.flecha_datos_d);
		}else{
			lyInfo.setVisibility(View.VISIBLE);
			lyDom.setVisibility(View.GONE);
			lyOcup.setVisibility(View.GONE);
			imagen.setImageResource(R.drawable.flecha_datos_f);
		}
		closeKeyboard();
	}
	public void clickDomicilio(View v){
		// Same toggle for the address section and its arrow.
		ImageView imagen = (ImageView) findViewById(R.id.misdatos_flecha_domicilio);
		if(lyDom.getVisibility() == View.VISIBLE){
			lyDom.setVisibility(View.GONE);
			imagen.setImageResource(R.drawable.flecha_datos_d);
		}else{
			lyDom.setVisibility(View.VISIBLE);
			lyInfo.setVisibility(View.GONE);
			lyOcup.setVisibility(View.GONE);
			imagen.setImageResource(R.drawable.flecha_datos_f);
		}
		closeKeyboard();
	}
	public void clickOcupacion(View v){
		// Same toggle for the occupation section and its arrow.
		ImageView imagen = (ImageView) findViewById(R.id.misdatos_flecha_ocupa);
		if(lyOcup.getVisibility() == View.VISIBLE){
			lyOcup.setVisibility(View.GONE);
			imagen.setImageResource(R.drawable.flecha_datos_d);
		}else{
			lyOcup.setVisibility(View.VISIBLE);
			lyInfo.setVisibility(View.GONE);
			lyDom.setVisibility(View.GONE);
			imagen.setImageResource(R.drawable.flecha_datos_f);
		}
		closeKeyboard();
	}
	
	/* --------------------
	 *  Saving Functions
	 * --------------------
	 */
	public void guardaInfoBasica(View v){
		// Sends eight strings in the order LoadTask reads back: nombre, apat, amat, date, sexo,
		// edoCivil, cel, telcasa.
		EditText editNombre = (EditText) findViewById(R.id.misdatos_text_nombre);
		EditText editAmat = (EditText) findViewById(R.id.misdatos_text_amat);
		EditText editApat = (EditText) findViewById(R.id.misdatos_text_apat);
		Spinner editEstCivil = (Spinner) findViewById(R.id.misdatos_spin_ecivil);
		EditText editCel = (EditText) findViewById(R.id.misdatos_text_celular);
		EditText editTelcasa =(EditText) findViewById(R.id.misdatos_text_telcasa);
		EditText editDate = (EditText) findViewById(R.id.misdatos_text_date);
		RadioButton radioMasc = (RadioButton) findViewById(R.id.misdatos_radio_masculino);
		RadioButton radioFem = (RadioButton) findViewById(R.id.misdatos_radio_femenino);
		// "1" for the male radio, "2" for the female one, empty when neither is checked.
		String sexo="";
		if(radioMasc.isChecked())
			sexo = "1";
		else if(radioFem.isChecked())
			sexo = "2";
		// Position 0 of the civil-state spinner is sent as empty; any other position is sent as
		// its number.
		String edoCivil = editEstCivil.getSelectedItemPosition() != 0 ? editEstCivil.getSelectedItemPosition()+"" : "";
		// Slashes are stripped, "05/03/1990" becoming "05031990"; LoadTask splits it back at
		// offsets 2 and 4.
		String date = editDate.getText().toString().replace("/", "");
		WSUpdateUserData task = new WSUpdateUserData(getTabContext(), WSUpdateUserData.TYPE_BASICINFO, true);
		// This activity receives the outcome through success(type) or error.
		task.setUpdateListener(this);
		task.execute(new String[]{editNombre.getText().toString(),
									editApat.getText().toString(),
									editAmat.getText().toString(),
									date,
									sexo,
									edoCivil,
									editCel.getText().toString(),
									editTelcasa.getText().toString()});
		closeKeyboard();
	}
	
	public void guardaOcupacion(View v){
		Spinner spinOcup = (Spinner) findViewById(R.id.misdatos_spin_ocupacion);
		// Item text is sent, or empty when position 0 is selected; the third value is the fixed
		// string "hobbies".
		String ocupacion = "";
		if(spinOcup.getSelectedItemPosition() != 0)
			ocupacion = spinOcup.getSelectedItem().toString();
		Spinner spinNivel = (Spinner) findViewById(R.id.misdatos_spin_nivelesc);
		String nivelEsc = spinNivel.getSelectedItemPosition() != 0 ? spinNivel.getSelectedItem().toString() : "";
		WSUpdateUserData task = new WSUpdateUserData(getTabContext(), WSUpdateUserData.TYPE_OCUPACION, true);
		task.setUpdateListener(this);
		task.execute(new String[]{ocupacion,nivelEsc,"hobbies"});
		closeKeyboard();
	}
	
	public void guardaDomicilio(View v){
		// Without a chosen country only a toast is shown. Nine values go out in order: cp,
		// division, municipio, ciudad, colonia, calle, numext, numint, country id. LoadTask reads
		// index 8 back to select the country.
		if(spinPais.getSelectedItemPosition() != 0){
			PaisInfo info = ((SpinnerPaisAdapter) spinPais.getAdapter()).getItem(spinPais.getSelectedItemPosition());
			EditText editCp = (EditText) findViewById(R.id.misdatos_text_cp);
			EditText editMunicipio = (EditText) findViewById(R.id.misdatos_text_municipio);
			EditText editCiudad = (EditText) findViewById(R.id.misdatos_text_ciudad);
			Spinner spinColonia = (Spinner) findViewById(R.id.misdatos_text_colonia);
			Spinner spinDivision = (Spinner) findViewById(R.id.misdatos_spin_division);
			EditText editCalle = (EditText) findViewById(R.id.misdatos_text_calle);
			EditText editNumExt = (EditText) findViewById(R.id.misdatos_text_numext);
			EditText editNumInt = (EditText) findViewById(R.id.misdatos_text_numint);
			EditText editColonia = (EditText) findViewById(R.id.misdatos_edit_colonia);
			String colonia;
			// For country 1 the colonia comes from the spinner, and the "label:" placeholder
			// counts as empty; other countries use the free-text field.
			if(info.getId() == 1){
				if(!spinColonia.getSelectedItem().toString().equals(colText+":"))
					colonia = spinColonia.getSelectedItem().toString();
				else
					colonia = "";
			}else
				colonia = editColonia.getText().toString();
			// The title at position 0 is sent as an empty division.
			String division = spinDivision.getSelectedItemPosition() != 0 ? spinDivision.getSelectedItem().toString() : "";
			WSUpdateUserData task = new WSUpdateUserData(getTabContext(), WSUpdateUserData.TYPE_DOMICILIO, true);
			task.setUpdateListener(this);
			task.execute(new String[]{editCp.getText().toString(),
										division,
										editMunicipio.getText().toString(),
										editCiudad.getText().toString(),
										colonia,
										editCalle.getText().toString(),
										editNumExt.getText().toString(),
										editNumInt.getText().toString(),
										info.getId()+""});
			closeKeyboard();
		}else{
			Toast.makeText(getTabContext(), "Debe seleccionar su país.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 *  Others ----------------------------------------------
	 *  
	 */
	public void privacidadClick(View v){
		// Uses the grandparent activity as the dialog's context.
		PrivacidadDialog dialogo = new PrivacidadDialog(getParent().getParent());
		dialogo.show();
	}

	
	private void closeKeyboard(){
		// Hiding needs the focused view's window token, so nothing happens when no view has focus.
		if(getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	/**
	 *  Populates all forms related to the user data.
	 */
	private class LoadTask extends AsyncTask<Void, String, String>{
		
		/**
		 * Shown in onPreExecute and hidden again in onPostExecute.
		 */
		ProgressBar progress;
		Context con;
		
		public LoadTask(Context con) {
			this.con = con;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = (ProgressBar) findViewById(R.id.progressBar1);
			progress.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(Void... params) {
			// Publishes each stored section. onProgressUpdate tells them apart only by array
			// length (8 basic, 9 address, 3 occupation), so UserData must keep those lengths. The
			// result is the stored postal code, or "0" when no address is stored.
			data = new UserData(con);
			String[] infoBasica = data.getInfoBasica();
			if(infoBasica != null)
				publishProgress(infoBasica);
			String[] infoDom = data.getDomicilio();
			String cp = "0";
			if(infoDom != null){
				cp = infoDom[0];
				publishProgress(infoDom);
			}
			String[] infoOcup = data.getOcupacion();
			if(infoOcup != null)
				publishProgress(infoOcup);
			infoBasica = null;
			infoOcup = null;
			infoDom = null;
			return cp;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			 // Basica
			if(values.length == 8){
				EditText editNombre = (EditText) findViewById(R.id.misdatos_text_nombre);
				EditText editAmat = (EditText) findViewById(R.id.misdatos_text_amat);
				EditText editApat = (EditText) findViewById(R.id.misdatos_text_apat);
				Spinner editEstCivil = (Spinner) findViewById(R.id.misdatos_spin_ecivil);
				EditText editCel = (EditText) findViewById(R.id.misdatos_text_celular);
				EditText editCasa = (EditText) findViewById(R.id.misdatos_text_telcasa);
				editNombre.setText(values[0]);
				editApat.setText(values[1]);
				editAmat.setText(values[2]);
				String[] items = getResources().getStringArray(R.array.edo_civil);
				if(!values[5].equals("")){
					 try {
					     int item_pos = Integer.parseInt(values[5]);
					     editEstCivil.setSelection(item_pos);
					 } catch(NumberFormatException nfe) {
						 editEstCivil.setSelection(0);
					 }
				}
				editCel.setText(values[6]);
				editCasa.setText(values[7]);
				// Setting date
				if(values[3].length() > 0){
					String date = values[3].substring(0, 2)+"/"+values[3].substring(2,4)+"/"+values[3].substring(4, 8);
					EditText editDate = (EditText) findViewById(R.id.misdatos_text_date);
					editDate.setText(date);
				}
				
				if(values[4].equals("1")){
					RadioButton radioMasc = (RadioButton)findViewById(R.id.misdatos_radio_masculino);
					radioMasc.setChecked(true);
				}else if(values[4].equals("2")){
					RadioButton radioFem = (RadioButton)findViewById(R.id.misdatos_radio_femenino);
					radioFem.setChecked(true);
				}
			// Domicilio	
			}else if(values.length == 9){
				EditText editCp = (EditText) findViewById(R.id.misdatos_text_cp);
				EditText editMunicipio = (EditText) findViewById(R.id.misdatos_text_municipio);
				EditText editCiudad = (EditText) findViewById(R.id.misdatos_text_ciudad);
				Spinner spinColonia = (Spinner) findViewById(R.id.misdatos_text_colonia);
				EditText editCalle = (EditText) findViewById(R.id.misdatos_text_calle);
				EditText editNumExt = (EditText) findViewById(R.id.misdatos_text_numext);
				EditText editNumInt = (EditText)findViewById(R.id.misdatos_text_numint);
				EditText editColonia = (EditText) findViewById(R.id.misdatos_edit_colonia);
				
				String cp = values[0];
				editCp.setText(cp);
				editMunicipio.setText(values[2]);
				editCiudad.setText(values[3]);
				editColonia.setText(values[4]);
				// Stored colonia, or the label placeholder when empty
				String colonia = !values[4].trim().equals("") ? values[4] : colText+":";
				@SuppressWarnings("unchecked")
				ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getParent().getParent(), android.R.layout.simple_dropdown_item_1line, new SpinnerObject[]{new SpinnerObject("", colonia)});
				spinColonia.setAdapter(adapter);
				editCalle.setText(values[5]);
				editNumExt.setText(values[6]);
				editNumInt.setText(values[7]);
				SpinnerPaisAdapter paisAdapter = (SpinnerPaisAdapter) spinPais.getAdapter();
				spinPais.setSelection(paisAdapter.getItemPosition(Integer.parseInt(values[8])));
			// Ocupacion
			}else if(values.length == 3){
				Spinner spinOcup = (Spinner) findViewById(R.id.misdatos_spin_ocupacion);
				String[] array = getResources().getStringArray(R.array.ocupacion);
				int item_pos = 0;
				if(!values[0].equals("")){
					int temp =0;
					for (String item : array) {
						if(item.equals(values[0])){
							item_pos = temp;
							break;
						}
						temp++;
					}
				}
				spinOcup.setSelection(item_pos);
				
				Spinner spinNivel = (Spinner) findViewById(R.id.misdatos_spin_nivelesc);
				array = getResources().getStringArray(R.array.nivel_escolar);
				item_pos = 0;
				if(!values[1].equals("")){
					int temp = 0;
					for (String item : array) {
						if(item.equals(values[1])){
							item_pos = temp;
							break;
						}
						temp++;
					}
				}
				spinNivel.setSelection(item_pos);
						
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Any non-empty result starts a colonia lookup, including "0" when no address was
			// stored; invokeColonias still skips countries other than 1.
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			if(!result.equals(""))
				invokeColonias(result);
		}
	}
	/* -----------------------
	 *   Users changing data
	 * -----------------------
	 */
	public Context getTabContext(){
		// The grandparent must be a MyTabsActivity for this cast; dialogs and save tasks use its
		// tab host's context.
		MyTabsActivity mytabs = (MyTabsActivity) getParent().getParent();
		return mytabs.getTabHost().getContext();
	}
	/**
	 * Maps each comma-separated requirement to false, e.g. "a,b" becomes {a=false, b=false}. The
	 * map stays empty when the list is missing or "0", or the card id is missing.
	 */
	public void initMap(){
		String reqs = getIntent().getStringExtra("requisitos");
		String idTar = getIntent().getStringExtra("idtarjeta");
		
		mapReq = new HashMap<String, Boolean>();
		if(reqs == null || reqs.equals("0") || idTar == null)
			return;
		String[] keys = reqs.split("[,]");
		for (String key : keys) {
			mapReq.put(key, false);
		}
	}

	HashMap<String, Boolean> mapReq;
	String reqs;
	
	@Override
	public void success(int type) {
		switch (type) {
		case WSUpdateUserData.TYPE_BASICINFO:
			clickInfoBasica(null);
			break;
		case WSUpdateUserData.TYPE_DOMICILIO:
			clickDomicilio(null);
			break;
		case WSUpdateUserData.TYPE_OCUPACION:
			clickOcupacion(null);
			break;
		default:
			break;
		}
		
		String reqs = getIntent().getStringExtra("requisitos");
		String idTar = getIntent().getStringExtra("idtarjeta");
		if(reqs == null || reqs.equals("0") || idTar == null)
			return;
		// Everything saved?=> Close activity
		UserData data = new UserData(getApplicationContext());
		ArrayList<String> list = data.isMissinData(reqs);
		if(list.size() == 0)
			finish();
	}
	
	@Override
	public void error(String errorcode, String text) {
		// Shows the service's message; the form keeps the unsaved edits.
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}
	
}
