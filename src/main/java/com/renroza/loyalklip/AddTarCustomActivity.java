/*
 * Offers a form to create a custom membership card or to edit one passed in as a "tarjeta" extra.
 * In edit mode the fields, bitmap and image id are taken from the extras. The two date fields can
 * be filled only through a date picker. The preview button validates the form, then shows a
 * PreviewDialog whose listener calls saveData. saveData sends the form through
 * WSSaveTarjetaCustom. On success a new card is handed to MyTabsActivity.moveToCustom, while an
 * edited card goes to MainGroupActivity.changeTarjeta and the screen closes.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.renroza.dialogs.PreviewDialog;
import com.renroza.interfaces.CustomTarjetaListener;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.objects.TarjetaNueva;
import com.renroza.web.WSSaveTarjetaCustom;

import java.util.Calendar;

public class AddTarCustomActivity extends Activity {

	EditText txtNombre, txtComp, txtCode, txtWebusr, txtWebpwd, txtTel,
			txtPuntos, txtNotas, txtInicio, txtVigencia;
	ImageView imgPreview;
	Button btnCambiar;
	/**
	 * The drawable the layout starts with. validar treats it still being shown as "no image
	 * chosen".
	 */
	Drawable defaultBmp;
	TarjetaNueva tarjeta;
	/**
	 * Image id kept as a string. It comes from the edited card or from setImageBitmap, and stays
	 * null for a new card until setImageBitmap is called.
	 */
	String imgId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tar_custom);
		// A null extra means create mode; a non-null one prefills the form and makes saveData send
		// the card's id as an update.
		tarjeta = (TarjetaNueva) getIntent().getSerializableExtra("tarjeta");

		imgPreview = (ImageView) findViewById(R.id.addcustom_img_preview);
		txtNombre = (EditText) findViewById(R.id.addcustom_txt_nombre);
		txtComp = (EditText) findViewById(R.id.addcustom_txt_comp);
		txtCode = (EditText) findViewById(R.id.addcustom_txt_code);
		txtWebusr = (EditText) findViewById(R.id.addcustom_txt_webusr);
		txtWebpwd = (EditText) findViewById(R.id.addcustom_txt_webpwd);
		txtTel = (EditText) findViewById(R.id.addcustom_txt_tel);
		txtPuntos = (EditText) findViewById(R.id.addcustom_txt_puntos);
		txtInicio = (EditText) findViewById(R.id.addcustom_txt_inicio);
		txtVigencia = (EditText) findViewById(R.id.addcustom_txt_vigencia);
		txtNotas = (EditText) findViewById(R.id.addcustom_txt_notas);
		btnCambiar = (Button) findViewById(R.id.addcustom_btn_cambiar);

		// Captured before the edit branch replaces the image, so the edited card's bitmap is not
		// taken as the default.
		defaultBmp = imgPreview.getDrawable();
		// editar
		if (tarjeta != null) {
			txtNombre.setText(tarjeta.getNombre());
			txtComp.setText(tarjeta.getCompania());
			txtCode.setText(tarjeta.getCode());
			txtWebusr.setText(tarjeta.getWebusr());
			txtWebpwd.setText(tarjeta.getWebpwd());
			txtTel.setText(tarjeta.getTelefono());
			txtPuntos.setText(Integer.toString(tarjeta.getPuntos()));
			txtInicio.setText(tarjeta.getInicio());
			txtVigencia.setText(tarjeta.getVencimiento());
			txtNotas.setText(tarjeta.getNotas());
			Bitmap bmp = (Bitmap) getIntent().getParcelableExtra("bitmap");
			imgPreview.setImageBitmap(bmp);
			// Concatenating with an empty string turns the int id into its decimal text.
			imgId = tarjeta.getIdimagen() + "";
		}

		// Each date field opens the picker when it gains focus. Removing the key listeners stops
		// keyboard input, so the picker is the only way to fill them.
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showDateDialog((EditText) view);
				}
			}
		};
		txtVigencia.setOnFocusChangeListener(focusListener);
		txtInicio.setOnFocusChangeListener(focusListener);
		txtVigencia.setKeyListener(null);
		txtInicio.setKeyListener(null);

	}

	// ****** BOTONES ******
	public void back(View view) {
		finish();
	}

	public void cambiarImg(View view) {
		System.gc();
		MainGroupActivity main = (MainGroupActivity) this.getParent();
		Intent intent = new Intent(this, CustomSelectionActivity.class);
		main.startChildActivity("CustomSelectionActivity", intent);
	}

	public void showVistaPrevia(View view) {
		// The preview opens only when the form is valid. Saving happens only when the dialog calls
		// dialogFinished, and its boolean argument is ignored.
		if (validar()) {
			DialogSuccessListener myListener = new DialogSuccessListener() {
				@Override
				public void dialogFinished(boolean isNewUser) {
					saveData();
				}
			};
			PreviewDialog previewDialog = new PreviewDialog(getTabContext(),
					txtNombre.getText().toString(), txtVigencia.getText()
							.toString(), txtInicio.getText().toString(),
					txtCode.getText().toString(), txtComp.getText().toString(),
					txtWebusr.getText().toString(), txtWebpwd.getText()
							.toString(), txtTel.getText().toString(), txtNotas
							.getText().toString(), txtPuntos.getText()
							.toString(),
					((BitmapDrawable) imgPreview.getDrawable()).getBitmap(),
					myListener);
			previewDialog.show();
		}
	}

	public boolean validar() {
		// Fields are checked in order: name, company, code, then image. The first failure shows a
		// toast, moves focus to that field and returns false. Whitespace-only text counts as
		// empty, and the other fields are optional.
		if (txtNombre.getText().toString().trim().equals("")) {
			showMessage("Escriba el nombre de la membresía");
			txtNombre.requestFocus();
			return false;
		} else if (txtComp.getText().toString().trim().equals("")) {
			showMessage("Escriba el nombre de la Compañía");
			txtComp.requestFocus();
			return false;
		} else if (txtCode.getText().toString().trim().equals("")) {
			showMessage("Escriba el ID o código de barras de la membresía");
			txtCode.requestFocus();
			return false;
		} else if (defaultBmp.equals(imgPreview.getDrawable())) {
			showMessage("Elija una imágen de la membresía");
			btnCambiar.requestFocus();
			return false;
		}
		return true;

	}

	// ****** GUARDAR DATOS *****
	public void saveData() {

		WSSaveTarjetaCustom ws = new WSSaveTarjetaCustom(getParent()
				.getParent());
		Bitmap oldBmp = ((BitmapDrawable) imgPreview.getDrawable()).getBitmap();
		// A single copy of the shown bitmap is passed to both the request and the edited card.
		Bitmap bmp = oldBmp.copy(oldBmp.getConfig(), oldBmp.isMutable());
		ws.setCodigo(txtCode.getText().toString().trim())
				.setCompania(txtComp.getText().toString().trim())
				.setInicio(txtInicio.getText().toString().trim())
				.setNombre(txtNombre.getText().toString().trim())
				.setNotas(txtNotas.getText().toString().trim())
				.setPuntos(txtPuntos.getText().toString().trim())
				.setTel(txtTel.getText().toString().trim())
				.setVigencia(txtVigencia.getText().toString().trim())
				.setWebpwd(txtWebpwd.getText().toString().trim())
				.setWebusr(txtWebusr.getText().toString().trim())
				.setIdImagen(imgId).setImg(bmp);
		// In edit mode the in-memory card takes the trimmed values before the request runs.
		if (tarjeta != null) {
			// editar hago cambios en listado principal
			ws.setIdTarjeta(tarjeta.getId());
			tarjeta.setCode(ws.getCodigo());
			tarjeta.setCompania(ws.getCompania());
			tarjeta.setInicio(ws.getInicio());
			tarjeta.setNombre(ws.getNombre());
			tarjeta.setNotas(ws.getNotas());
			// Empty points become 0. For example, "" gives 0 and "15" gives 15.
			tarjeta.setPuntos(ws.getPuntos().equals("") ? 0 : Integer.parseInt(ws.getPuntos()));
			tarjeta.setTelefono(ws.getTel());
			tarjeta.setVencimiento(ws.getVigencia());
			tarjeta.setWebpwd(ws.getWebpwd());
			tarjeta.setWebusr(ws.getWebusr());
			// In edit mode imgId must be numeric text, such as the value set when the form was
			// filled.
			tarjeta.setIdimagen(Integer.parseInt(ws.getIdImagen()));
			tarjeta.setImagen(bmp);
		}
		ws.setListener(new CustomTarjetaListener() {

			@Override
			public void success(TarjetaNueva newTar) {
				// A null tarjeta means this was a create. The service's returned card is then
				// shown through the tab activity, and this screen stays open.
				if (tarjeta == null) {
					showMessage("Membresía agregada");
					// WS devuelve nueva membresía
					MyTabsActivity myTabs = ((MyTabsActivity) getParent()
							.getParent());
					myTabs.moveToCustom(newTar);
				} else {
					showMessage("Cambios guardados");
					MainGroupActivity mainAct = ((MainGroupActivity) getParent());
					mainAct.changeTarjeta(newTar);
					finish();
				}
			}

			@Override
			public void error(String errorcode, String text) {
				showMessage(text);
			}
		});
		ws.execute();
	}

	// ****** MOSTRAR CALENDARIO *******

	private void showDateDialog(final EditText edit) {

		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The picker's month is zero-based, so 1 is added. Month and day are padded to two
				// digits: day 5 with monthOfYear 2 in year Y gives "05/03/Y".
				String mes = Integer.toString(monthOfYear + 1);
				if (mes.length() == 1)
					mes = "0" + mes;

				String dia = Integer.toString(dayOfMonth);
				if (dia.length() == 1)
					dia = "0" + dia;
				edit.setText(dia + "/" + mes + "/" + year);

			}
		};

		int year;
		int monthOfYear;
		int dayOfMonth;
		if (edit.getText().toString().equals("")) {
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			monthOfYear = cal.get(Calendar.MONTH);
			dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		} else {
			// Reads the same dd/MM/yyyy text back and subtracts 1 from the month for the picker:
			// "05/03/Y" gives day 5 and month index 2.
			String[] fechaNacim = edit.getText().toString().split("[/]");
			year = Integer.parseInt(fechaNacim[2]);
			monthOfYear = Integer.parseInt(fechaNacim[1]) - 1;
			dayOfMonth = Integer.parseInt(fechaNacim[0]);

		}

		// Built on the tab host's context, the same context used for the preview dialog.
		DatePickerDialog alert = new DatePickerDialog(getTabContext(),
				callBack, year, monthOfYear, dayOfMonth);

		alert.show();
	}

	public Context getTabContext() {
		// Relies on the same two-level nesting under MyTabsActivity as the other parent casts
		// here.
		MyTabsActivity mytabs = ((MyTabsActivity) this.getParent().getParent());
		return mytabs.getTabHost().getContext();
	}

	public void setImageBitmap(Bitmap bitmap, String imgId) {
		// A new image makes validar's image check pass, and the id given here is what saveData
		// sends.
		imgPreview.setImageBitmap(bitmap);
		this.imgId = imgId;
	}

	// ******** MENSAJE *********
	public void showMessage(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
