/*
 * Asks the user to pick the state or province for their saved country, then sends that choice to
 * the server as part of the home address. The spinner is filled from resource arrays indexed by
 * the country's position in paises_ids, and its first entry is replaced by a label. Choosing that
 * label row is rejected.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.renroza.database.UserData;
import com.renroza.loyalklip.R;
import com.renroza.web.WSUpdateUserData;

/**
 * Dialog para ajustar Provincias/Estados/Departamentos de un país.
 */
public class DivisionDialog extends Dialog implements android.view.View.OnClickListener {

	Spinner	spin;

	
	public DivisionDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_division);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Button boton = (Button) findViewById(R.id.btn_dialog_ok);
		boton.setOnClickListener(this);
	
		spin = (Spinner) findViewById(R.id.spin_division);
		updateDivisionSpinner();
	}

	@Override
	public void onClick(View v) {
		// Position 0 is the label row written by updateDivisionSpinner, not a real division.
		if ( spin.getSelectedItemPosition() != 0 ) {
			UserData uData = new UserData(this.getContext());
			String[] domic = uData.getDomicilio();
			// Only the second entry of the stored address is replaced; the rest goes through
			// WSUpdateUserData unchanged, and the dialog closes right after starting the request
			// without waiting for its result.
			domic[1] = spin.getSelectedItem().toString();
			WSUpdateUserData ws = new WSUpdateUserData(this.getContext(),WSUpdateUserData.TYPE_DOMICILIO,true);
			ws.execute(domic);
			dismiss();
		} else {
			Toast.makeText(getContext(), "Debe seleccionar un elemento", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private void updateDivisionSpinner() {
		UserData uData = new UserData(this.getContext());
		// parseInt throws NumberFormatException if the stored country id is not numeric.
		int idpais = Integer.parseInt(uData.getIdPais());
		// Get posición de país
		int[] ids = this.getContext().getResources().getIntArray(R.array.paises_ids);
		// An id missing from paises_ids leaves position 0, so the first country's title and
		// divisions are used.
		int pos_pais = 0;
		for ( int i = 0; i < ids.length; i++ ) {
			if ( idpais == ids[i] ) {
				pos_pais = i;
				break;
			}
		}
		// Obtenemos el nombre del estado
		String[] nom_est = this.getContext().getResources().getStringArray(R.array.paises_dom_estado);
		String est_title = nom_est[pos_pais];
		// Obtenemos la lista de provincias o estados dependiendo
		// del país
		TypedArray typed = this.getContext().getResources().obtainTypedArray(R.array.divisiones);
		// Falls back to divs_0 when the divisions entry at that position is not a resource
		// reference.
		int res_id = typed.getResourceId(pos_pais, R.array.divs_0);
		String[] array_div = this.getContext().getResources().getStringArray(res_id);
		// Overwrites the first item with the country's division title plus a colon; for example, a
		// title of Estado becomes "Estado:".
		array_div[0] = est_title + ":";
		// Fill spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getContext(), 
                android.R.layout.simple_spinner_item, array_div);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
        // A TypedArray must be recycled after use; the resource id it held was already read above.
        typed.recycle();
	}

}
