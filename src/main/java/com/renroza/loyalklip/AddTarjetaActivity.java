package com.renroza.loyalklip;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.customs.NuevaTarjetaAdapter;
import com.renroza.database.TarjetaData;
import com.renroza.interfaces.WSMembresiaAllListener;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSMembresiasAll;
import com.renroza.web.WSMembresiasSearch;

import java.util.ArrayList;

/**
 * List of memberships loaded page by page from the web service, with a text search. Row 0 opens
 * the custom membership form.
 */
public class AddTarjetaActivity extends ListActivity implements
		WSMembresiaAllListener {

	String lastId;
	EditText editSearch;
	View footer;
	ListView lista;
	WSMembresiasAll ws;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tarjeta);
		lista = getListView();

		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// The paging footer opens nothing.
				if (a.getAdapter().getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER)
					return;
				if (position == 0) {
					Intent intent = new Intent(AddTarjetaActivity.this,
							AddTarCustomActivity.class);
					MainGroupActivity main = ((MainGroupActivity) getParent());
					main.startChildActivity("AddTarCustomActivity", intent);
				} else {
					selectListChild(position);
				}
			}
		});

		editSearch = (EditText) findViewById(R.id.edit_search);
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				String textToSearch = v.getText().toString();
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						&& textToSearch.length() > 0) {
					NuevaTarjetaAdapter adapter = new NuevaTarjetaAdapter(
							getApplicationContext(),
							new ArrayList<TarjetaNueva>());
					// A search clears the list and resets paging. This search task is local, so
					// callWS's running check does not see it. Search results are not paged: a page
					// still loading is cancelled and the footer removed, so no page joins them.
					if (ws != null)
						ws.cancel(true);
					lista.setAdapter(adapter);
					lista.removeFooterView(footer);
					WSMembresiasSearch search = new WSMembresiasSearch(
							getTabContext());
					search.setTexto(textToSearch);
					search.setMembresiaListener(AddTarjetaActivity.this);
					search.execute();
					lastId = "0";
					handled = true;
					BeriaUtils.closeKeyboard(AddTarjetaActivity.this);
				}
				return handled;

			}
		});

		lista.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				 // This fires whenever the last row, including the footer, is visible. That also
				 // happens on first layout when the list fits the screen, so callWS must drop
				 // duplicate calls.
				 if(firstVisibleItem+visibleItemCount == totalItemCount){
					 callWS();
				        //we reached the last item
				    }
				
			}
		});
		
		
		

		lastId = "0";
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footer = inflator.inflate(R.layout.item_next10, null, false);
		// The footer is added before setAdapter, which older ListView versions require. While it
		// is attached, more pages are assumed to exist.
		lista.addFooterView(footer);
		NuevaTarjetaAdapter adapter = new NuevaTarjetaAdapter(
				getApplicationContext(), new ArrayList<TarjetaNueva>());
		lista.setAdapter(adapter);
		callWS();

	}

	
	@Override
	public void onResume() {
		super.onResume();
	}

	public void callWS() {
		// only while more pages remain and no request is running
		if(lista.getFooterViewsCount()>0 && (ws == null || ws.getStatus() != AsyncTask.Status.RUNNING)){
			TarjetaData data = new TarjetaData(getApplicationContext());
			// The ids of locally stored cards are sent with every page request.
			String ids = data.querTarjetasIds();
			ws = new WSMembresiasAll(getTabContext(), false);
			ws.setLastId(lastId);
			ws.setMembresias(ids);
			ws.setMembresiaListener(this);
			ws.execute();
		}
	}

	// ******** Botones **********//
	public void back(View v) {
		finish();
	}

	/**
	 * This resets the list and the paging to the first page and clears the search text. The footer
	 * is attached again, so that paging starts over.
	 */
	public void refresh(View v) {
		NuevaTarjetaAdapter adapter = new NuevaTarjetaAdapter(
				getApplicationContext(), new ArrayList<TarjetaNueva>());
		if (ws != null)
			ws.cancel(true);
		ws = null;
		if (lista.getFooterViewsCount() == 0)
			lista.addFooterView(footer);
		lista.setAdapter(adapter);
		lastId = "0";
		editSearch.setText("");
		callWS();
	}

	public void reloadItems() {
	}

	public void next10(View v) {
	}

	/** The list's adapter, wrapped only if the footer was attached when it was set. */
	private NuevaTarjetaAdapter listAdapter() {
		ListAdapter list = lista.getAdapter();
		return (NuevaTarjetaAdapter) (list instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list).getWrappedAdapter() : list);
	}

	protected void selectListChild(int position) {
		Intent intent = new Intent(this, TarjetaDetalleActivity.class);

		NuevaTarjetaAdapter adapter = listAdapter();
		// No header views are added, so the list position maps directly onto the adapter position.
		TarjetaNueva tar = adapter.getItem(position);

		System.out.println("click " + tar.getFechamodificacion());
		intent.putExtra("tarjeta", adapter.getItem(position));
		MainGroupActivity main = ((MainGroupActivity) getParent());
		main.startChildActivity("TarjetaDetalleActivity", intent);
	}

	public Context getTabContext() {
		MyTabsActivity mytabs = ((MyTabsActivity) this.getParent().getParent());
		return mytabs.getTabHost().getContext();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// call superclass to restore the visual UI state
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putString("nombre", "Name");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}

	@Override
	public void error(String errorcode, String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void successAll(ArrayList<TarjetaNueva> membresias) {
		// The id of the last item becomes the cursor for the next page. An empty page removes the
		// footer, which stops any further callWS requests.
		if (membresias.size() > 0) {
			NuevaTarjetaAdapter adapter = listAdapter();
			adapter.addItems(membresias);
			lastId = membresias.get(membresias.size() - 1).getId();
		} else {
			lista.removeFooterView(footer);
		}
	}
}
