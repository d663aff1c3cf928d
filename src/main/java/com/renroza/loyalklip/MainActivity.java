/*
 * Runs the home tab, where a gallery of three entries switches between a location-based grid of
 * recommended cards (0), a grid of recent cards (1) and a paged list of all memberships with a
 * search field (2). The grids are filled by a WSMembresiasHome task through refresh() and
 * success(). The list is filled page by page by a WSMembresiasAll task through callWSTodas() and
 * successAll(), with lastId as the paging cursor. The flags bloqueado and gpsSuccess hold back the
 * grid load until a location callback, a tab change or cancelarGps releases it. Starting either
 * task cancels the other if it is still running.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.customs.GridCustomCardAdapter;
import com.renroza.customs.MembresiaHomeAdapter;
import com.renroza.customs.MenuGallery;
import com.renroza.database.TarjetaData;
import com.renroza.database.UserData;
import com.renroza.dialogs.DivisionDialog;
import com.renroza.interfaces.MainLocationListener;
import com.renroza.interfaces.WSMembresiaAllListener;
import com.renroza.interfaces.WSMembresiasHomeListener;
import com.renroza.interfaces.WSSucursalesListener;
import com.renroza.location.MyLocationControl;
import com.renroza.objects.CustomCard;
import com.renroza.objects.Sucursal;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.WSMembresiasAll;
import com.renroza.web.WSMembresiasHome;
import com.renroza.web.WSMembresiasSearch;
import com.renroza.web.WSSucursalesAll;
import com.renroza.web.WSUpdateUserData;
import com.renroza.web.WSVerifyUser;

import java.util.ArrayList;

/**
 * Listens for both web tasks, and does so under a tab-group parent, MainGroupActivity, which
 * starts every child screen this class opens.
 */
public class MainActivity extends Activity implements 
WSMembresiasHomeListener,WSMembresiaAllListener{

	/**
	 * Grid loader task; kept so onPause, callWSTodas and the next refresh can cancel it.
	 */
	WSMembresiasHome ws;
	/**
	 * True once a location callback or cancelarGps has run; tab 0 loads the grid only when this is
	 * set.
	 */
	boolean gpsSuccess;
	GridView grid;
	View gpsView,footer;
	ProgressBar progress;
	ListView lista;
	/**
	 * firsttime stays true until the first non-empty grid result or the first list page request;
	 * only then can an empty grid result skip ahead to the next tab.
	 */
	boolean first,firsttime;
	/**
	 * Id of the last membership received, sent as the cursor for the next page; "0" starts from
	 * the beginning.
	 */
	String lastId;
	/**
	 * bloqueado makes refresh() do nothing; getRecientes picks recent instead of recommended
	 * cards.
	 */
	boolean bloqueado,getRecientes;
	EditText editSearch;
	
	Gallery gallery;
	ArrayList<CustomCard> places;
	WSMembresiasAll wsAll;
	boolean isRunning=false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
				
		getRecientes=false;
		isRunning = false;
		firsttime = true;
		bloqueado=true;
		gpsSuccess=false;
		
		getSharedPreferences(
				getString(R.string.pref_name), MODE_PRIVATE);
		        
		// Must run before the gallery listener fires, because the listener uses grid and progress.
		normalContent();
		gallery = (Gallery) findViewById(R.id.gallery1);
		lista = (ListView) findViewById(R.id.lista_places);
        gpsView = findViewById(R.id.ly_main_gpsstatus);
        LayoutInflater inflater = (LayoutInflater) getSystemService (
				Context.LAYOUT_INFLATER_SERVICE);
        
        // The footer is the only marker that more pages exist: callWSTodas does nothing while it
        // is detached.
        footer = inflater.inflate(
				R.layout.item_next10,
				null, false);
        
        
        /****TEXTO DE BUSQUEDA DENTRO DE LA LISTA VISUALA*******/
        
        View header =inflater.inflate(
				R.layout.item_textfield_search, 
				null);
    	
        // The header goes on before any adapter is set, which older ListView versions require; it
        // shifts every row position by one.
        lista.addHeaderView(header);
        
        editSearch = (EditText) header.findViewById(R.id.edit_search);
        
        /***************************************************/
        
        
        MenuGallery adapter =new MenuGallery(this);
		gallery.setAdapter(adapter);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				
				// A page of the full list still loading belongs to the list being left or replaced.
				if(wsAll!=null) wsAll.cancel(true);
				// Cleared so that callWSTodas's null check lets a new page task start for the
				// newly selected list.
				wsAll = null;
				switch (pos) {
				case 0://recomendadas
					
					getRecientes = false;
					findViewById(R.id.main_arrow_right).setVisibility(
							View.VISIBLE);
					findViewById(R.id.main_arrow_left).setVisibility(
							View.INVISIBLE);
					lista.setVisibility(View.INVISIBLE);
					// Dropping the old adapter empties the grid before the new results arrive.
					grid.setAdapter(null);
					
					// Without a location the recommended grid is not requested; the status view
					// asks the user to enable GPS or skip it.
					if(gpsSuccess){
						grid.setVisibility(View.VISIBLE);
						gpsView.setVisibility(View.INVISIBLE);
						
						refresh();
					}else{
						grid.setVisibility(View.INVISIBLE);
						gpsView.setVisibility(View.VISIBLE);
					}					
					// Detaching the footer stops scroll events from loading list pages while a
					// grid is shown.
					lista.removeFooterView(footer);
					
					break;
					
				case 1://recientes
					findViewById(R.id.main_arrow_left).setVisibility(
							View.VISIBLE);
					findViewById(R.id.main_arrow_right).setVisibility(
							View.VISIBLE);
					getRecientes = true;
					// Recent cards do not need a location, so the block is lifted here; refresh
					// still reads the location control and skips the load if that is null.
					bloqueado=false;
					grid.setAdapter(null);
					grid.setVisibility(View.VISIBLE);
					lista.setVisibility(View.INVISIBLE);
					gpsView.setVisibility(View.INVISIBLE);
					
					refresh();
					lista.removeFooterView(footer);
					
					break;
					
				case 2://todas
					bloqueado=false;
					findViewById(R.id.main_arrow_left).setVisibility(
							View.VISIBLE);
					findViewById(R.id.main_arrow_right).setVisibility(
							View.INVISIBLE);
					grid.setVisibility(View.INVISIBLE);
					lista.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
					// Restarts paging from the first page for the fresh, empty adapter set just
					// below.
					lastId = "0";
					
        			lista.addFooterView(footer);
					
					grid.setAdapter(null);
					
					MembresiaHomeAdapter membresiaAdapter;
					membresiaAdapter = new MembresiaHomeAdapter(
							getApplicationContext(), new ArrayList<TarjetaNueva>());
					WindowManager manager = (WindowManager) 
							getApplicationContext().getSystemService(WINDOW_SERVICE);
			        Display disp = manager.getDefaultDisplay();
			        // Columns are a third of the screen width, e.g. 720 px gives 240 px per
			        // column.
			        membresiaAdapter.setColW(disp.getWidth()/3);
			        lista.setAdapter(membresiaAdapter);
			        
			        
			        callWSTodas();
			        
			        
					break;

				default:
					break;
				}
				 
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		

gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		switch (position) {
		case 0://recomendadas
			
			grid.setAdapter(null);
			refresh();
			
			break;
			
		case 1://recientes
			
			grid.setAdapter(null);
			refresh();
			
			break;
			
		case 2://todas
			
			
			lastId = "0";
			MembresiaHomeAdapter membresiaAdapter;
			membresiaAdapter = new MembresiaHomeAdapter(
					getApplicationContext(), new ArrayList<TarjetaNueva>());
			WindowManager manager = (WindowManager) 
					getApplicationContext().getSystemService(WINDOW_SERVICE);
	        Display disp = manager.getDefaultDisplay();
	        membresiaAdapter.setColW(disp.getWidth()/3);
	        lista.setAdapter(membresiaAdapter);
	        
	        // Guarded so a repeated tap does not attach the footer a second time.
	        if(lista.getFooterViewsCount()==0)
	        	lista.addFooterView(footer);
	        
	        
	        callWSTodas();
			
			break;

		default:
			break;
		}
		
	}});
		

lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){

@Override
public void onItemClick(AdapterView<?> parent, View view,
		int position, long id) {
	
	// Position 0 is the search header and the paging footer comes last; neither opens anything.
	// Position 1 opens the add-card screen; any other row maps to adapter index position - 1.
	if(parent.getAdapter().getItemViewType(position)==AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER)
		return;
	if(position!=1)//agregar tarjeta
		selectListChild(position-1);
	else{
		Intent intent = new Intent(MainActivity.this, 
				AddTarCustomActivity.class);
      ((MainGroupActivity) getParent()).startChildActivity(
    		  "AddTarCustomActivity", intent);
		
	}
		
}});


lista.setOnScrollListener(new AbsListView.OnScrollListener(){

	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {	
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Al llegar al final de la lista se pide la siguiente pagina
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			
			// The scroll callback fires often, and also when every row already fits on screen;
			// callWSTodas ignores calls while a page is loading or once the footer is gone.
			callWSTodas();
			
		}
		
	}});


/**TEXTO DE BUSQUEDA DENTRO DE LA LISTA VISUALA*/

editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){
@Override
public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	boolean handled = false;
	
	String textToSearch = v.getText().toString();
	
	// Only the search key with non-empty text is handled; anything else returns false and keeps
	// default editor behavior.
	if (actionId == EditorInfo.IME_ACTION_SEARCH &&textToSearch.length()>0) {
		// Stops a page of the full list from being appended to the search results.
		if(wsAll!=null) wsAll.cancel(true);
		MembresiaHomeAdapter adapter = new MembresiaHomeAdapter(
				getApplicationContext(), new ArrayList<TarjetaNueva>());
		WindowManager manager = (WindowManager) 
				getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display disp = manager.getDefaultDisplay();
        adapter.setColW(disp.getWidth()/3);
        lista.setAdapter(adapter);
		
		WSMembresiasSearch ws = new WSMembresiasSearch(getTabContext());
		ws.setTexto(textToSearch);
		ws.setMembresiaListener(MainActivity.this);
		ws.execute();
		
		lastId = "0";
		// Search results are not paged: removing the footer keeps scrolling from requesting pages
		// of the full list.
		lista.removeFooterView(footer);
		handled =  true;
		
		BeriaUtils.closeKeyboard(MainActivity.this);
		
		}
	return handled;
}});

// The address prompt or sync below runs only for a logged-in user, i.e. a non-empty stored id.
String userid =BeriaUtils.getUserId(getTabContext());
if(!userid.equals("")){
	SharedPreferences prefs = getSharedPreferences(
			getString(R.string.pref_name), Context.MODE_PRIVATE);
	int count = prefs.getInt(getString(R.string.pref_count_entrance), 0);
	// After more than three entrances, a blank address field at index 1 opens DivisionDialog
	// instead of sending the address.
	if(count>3){
		UserData userdata = new UserData(getApplicationContext());
		String domi = userdata.getDomicilio()[1];
		if(domi.trim().equals("")){
			DivisionDialog dialog = new DivisionDialog(getTabContext());
			dialog.show();			
		}else{
			checkUserUpdate(prefs);			
		}
		
	}else{
		checkUserUpdate(prefs);					
	}
}

	}
	
	/**
	 * Sends the stored address to the server, but only when the data flag preference is set; the
	 * array's fields are passed as the task's varargs.
	 */
	private void checkUserUpdate(SharedPreferences prefs ){
		
		boolean flag = prefs.getBoolean(getString(R.string.pref_flag_datos), false);
		if(!flag)
			return;
		UserData userData = new UserData(getApplicationContext());
		String[] dom = userData.getDomicilio();
		WSUpdateUserData ws = new WSUpdateUserData(
				getTabContext(), WSUpdateUserData.TYPE_DOMICILIO, false);
		ws.execute(dom);
	}
	
@Override
	public void onStart() {
		super.onStart();
		
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.pref_name), MODE_PRIVATE);
		
		// Account verification is requested on every start until the verified flag is stored, and
		// only when a user id is saved.
		boolean verif = settings.getBoolean(getString(R.string.pref_seg_verif), false);
		if(!settings.getString(getString(R.string.pref_user_id),"").equals("")
				&& !verif){
			WSVerifyUser ws = new WSVerifyUser(getApplicationContext());
			ws.execute();
		}
		
		// The location control is shared through a static field and created lazily; onDestroy
		// clears it so the next start builds a new one.
		if(BeriaUtils.locationControl == null)
			BeriaUtils.locationControl = new MyLocationControl(getApplicationContext());
		
		// The listener is replaced on each start so callbacks reach this instance.
		BeriaUtils.locationControl.setMainLocationListener(
				new MainLocationListener() {
					
		@Override
		public void gpsEnabled() {
		}
		
		@Override
		public void gpsStarted() {
			
			showToastMessage("Ubicaci\u00f3n obtenida");
			
			// Any location callback lifts the block; only this one also reloads the grid, and only
			// while tab 0 is selected.
			bloqueado=false;
			gpsSuccess=true;
			
			if(MainActivity.this.gallery.getSelectedItemPosition()==0){//recomendadas
			
				lista.setVisibility(View.INVISIBLE);
				grid.setVisibility(View.VISIBLE);
				gpsView.setVisibility(View.INVISIBLE);
				
				refresh();
			}
			
		}
		
		@Override
		public void gpsDisabled() {
			
			showToastMessage("Debe activar su GPS o "
	        		+ "conectarse a una red WiFi");
			
			// gpsSuccess is set even here, so later selections of tab 0 show the grid without
			// waiting; no load is started from this callback.
			bloqueado=false;
			gpsSuccess=true;
			
			if(MainActivity.this.gallery.getSelectedItemPosition()==0){//recomendadas
			
				lista.setVisibility(View.INVISIBLE);
				grid.setVisibility(View.VISIBLE);
				gpsView.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void hayWifi() {
			
			showToastMessage("Ubicaci\u00f3n obtenida");
			
			bloqueado=false;
			gpsSuccess=true;
			
			if(MainActivity.this.gallery.getSelectedItemPosition()==0){//recomendadas
			
				lista.setVisibility(View.INVISIBLE);
				grid.setVisibility(View.VISIBLE);
				gpsView.setVisibility(View.INVISIBLE);
			}
		}});
		
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Running loaders are cancelled so their callbacks do not touch views while the activity
		// is paused.
		if(ws!=null && ws.getStatus() == AsyncTask.Status.RUNNING)
			ws.cancel(true);
		if(wsAll!=null && wsAll.getStatus() == AsyncTask.Status.RUNNING)
			wsAll.cancel(true);
		System.gc();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops location updates and clears the shared instance together, since onStart recreates
		// it only when it is null.
		BeriaUtils.locationControl.stopService();
		BeriaUtils.locationControl = null;
	}
	
	
	/**
	 * Binds the progress bar and grid; a grid tap opens PlacesActivity through the tab-group
	 * parent with the card's image id and cache key.
	 */
	public void normalContent(){
		findViewById(R.id.root).setVisibility(View.VISIBLE);
		
		first=true;
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		grid = (GridView) findViewById(R.id.grid_places);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, 
            		int position,long id) {
            	
            	Intent intent = new Intent(MainActivity.this.getParent(), 
            			PlacesActivity.class);
                
            	CustomCard card = 
        			  ((GridCustomCardAdapter) parent.getAdapter()).getItem(position);
            	
            	intent.putExtra("estable", card.getIdimagen());
            	intent.putExtra("cache", card.getCacheKey());            	
            	
                ((MainGroupActivity) getParent()).startChildActivity(
                		"PlacesActivity", intent); 
            }
        });
        
	}
	
	
	
	/**
	 * Lets the user skip waiting for a location: the grid is unblocked and loaded with whatever
	 * the location control reports.
	 */
	public void cancelarGps(View v){
		
		bloqueado=false;
		gpsSuccess=true;
		
		grid.setVisibility(View.VISIBLE);
		gpsView.setVisibility(View.INVISIBLE);
		
		refresh();
		
	}
	
	public void showPreferencias(View v){
		Intent intent = new Intent(this, 
				DatosMenuActivity.class);
      ((MainGroupActivity) getParent()).startChildActivity(
    		  "DatosMenuActivity", intent);
	}
	
	public void showAcercaDe(View v){
		Intent intent = new Intent(this, 
				AcercaDeActivity.class);
      ((MainGroupActivity) getParent()).startChildActivity(
    		  "AcercaDeActivity", intent);
	}
	
	
	
	
	/**
	 * Climbs two levels of parent activities to reach the tab host, whose context is passed to the
	 * web tasks.
	 */
	public Context getTabContext(){
		MyTabsActivity mytabs = 
				(MyTabsActivity) getParent().getParent();
		return mytabs.getTabHost().getContext();
	}
	
	public void refresh(View v) {
		refresh();
	}
	
	/**
	 * Shows the loading message before the task is built; if the location control is null, the
	 * call that reads it throws and the catch leaves the message with no task started.
	 */
	public void refresh() {
    	
		if(!bloqueado){
	    	setMessage(getString(R.string.title_main_listmsg_cargando));
	    	try{
	    		
	    		ws = new WSMembresiasHome(this);
	    		ws.setRecientes(getRecientes);
	    		ws.setSlat(BeriaUtils.locationControl.getLatitud());
	    		ws.setSlon(BeriaUtils.locationControl.getLongitud());
	    		ws.setMembresiaListener(this);
	    		
	    		// Both loaders share the progress bar and result views, so a running list task is
	    		// stopped first.
	    		if(wsAll!=null && wsAll.getStatus() == AsyncTask.Status.RUNNING)
	    			wsAll.cancel(true);
	    		
	    		ws.execute();
	    		progress.setVisibility(View.VISIBLE);
	    		
	    	}catch (NullPointerException e) {
				// Sin control de ubicacion no se carga nada
			}

		}
		
		
	}
	
	
	
/**
 * Starts one page request of the full list using lastId as the cursor, along with the ids of the
 * locally stored cards from TarjetaData.
 */
public void callWSTodas(){
		
		closeMessage();
		
		// Runs only while the footer is attached and no page task is running, so repeated scroll
		// events start at most one request.
		if(lista.getFooterViewsCount()>0 &&
				(wsAll == null || wsAll.getStatus() != AsyncTask.Status.RUNNING))
    	{
    		TarjetaData data = new TarjetaData(
    				getApplicationContext());
    		
    		String ids = data.querTarjetasIds();
    		
    		wsAll = new WSMembresiasAll(getTabContext(),false);
    		
    		wsAll.setLastId(lastId);
    		wsAll.setMembresias(ids);
    		wsAll.setMembresiaListener(MainActivity.this);
    		
    		if(ws!=null && ws.getStatus() == AsyncTask.Status.RUNNING)
    			ws.cancel(true);
    		
    		// Once list paging starts, an empty grid result no longer skips tabs.
    		firsttime = false;
    		wsAll.execute();
    		
    	}
		
	}
	
	/**
	 * Takes an index into the wrapped adapter, not a list position, since addHeaderView wraps the
	 * adapter in a HeaderViewListAdapter.
	 */
	protected void selectListChild(int position) {
        
        Intent intent = new Intent(MainActivity.this, 
        		PlacesActivity.class);

        MembresiaHomeAdapter adapter =  
        		(MembresiaHomeAdapter) 
        		((HeaderViewListAdapter)lista.getAdapter()).
        		getWrappedAdapter();
                
        TarjetaNueva tar = adapter.getItem(position);
        
        intent.putExtra("tarjeta", tar);
        intent.putExtra("estable", tar.getId());
        intent.putExtra("cache", tar.getCacheFileName());
        
        

        ((MainGroupActivity) getParent()).startChildActivity(
        		"PlacesActivity", intent);

    }
	
	
	public void arrowClickLeft(View v){
		
		gallery.setSelection(gallery.getSelectedItemPosition() -1, true);
		
	}
	
	
	public void arrowClickRight(View v){
		
		gallery.setSelection(gallery.getSelectedItemPosition() +1, true);
		
	}
	
	public void masLugaresClicked(View view){
		
		// Requests up to 50 branches around the current location, then opens a map screen with
		// them.
		WSSucursalesAll ws = new WSSucursalesAll(getTabContext());
		ws.setLatitud(BeriaUtils.locationControl.getLatitud())
		  .setLongitud(BeriaUtils.locationControl.getLongitud())
		  .setCantidad(50);
		ws.setSucursalesListener(new WSSucursalesListener() {
			
			@Override
			public void success(ArrayList<Sucursal> sucursales) {
				
				
				Intent intent;
				
				// The interactive map is used only with OpenGL ES 2.0 support; otherwise a static
				// map screen is opened.
				if(BeriaUtils.checkGL20Support(MainActivity.this)){
					intent = new Intent(MainActivity.this.getParent(), 
							MapSucursalActivity.class);
					
				}else{
					intent = new Intent(MainActivity.this.getParent(), 
							StaticMapActivity.class);
				}                
				
				intent.putExtra("latitud", BeriaUtils.locationControl.getLatitud());
				intent.putExtra("longitud", BeriaUtils.locationControl.getLongitud());
				
				// Branches travel as numbered extras, e.g. 3 results give length 3 and place0,
				// place1, place2.
				intent.putExtra("length", sucursales.size());
				
				for(int i=0;i<sucursales.size();i++){                	
	            	intent.putExtra("place"+i, sucursales.get(i));
	            }
	            
	            ((MainGroupActivity) getParent()).startChildActivity(
	            		"MapActivity", intent); 
				
			}
			
			@Override
			public void error(String errocode, String text) {
				Toast.makeText(MainActivity.this, text, 
						Toast.LENGTH_SHORT).show();
				
			}});
		
		ws.execute();
		
	}


	@Override
	public void success(ArrayList<CustomCard> memList) {
		
		// Grid results from WSMembresiasHome for either recommended or recent cards.
		places = memList;
		
		GridCustomCardAdapter adapter = new GridCustomCardAdapter(
				MainActivity.this,places);

		
		WindowManager manager = (WindowManager) 
				getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display disp = manager.getDefaultDisplay();
        adapter.setColW(disp.getWidth()/3);
		
		grid.setAdapter(adapter);
		progress.setVisibility(View.GONE);
		
		if(places.size()!=0){
			closeMessage();
			firsttime = false;
		}	
		else{
			// Sin resultados la primera vez se pasa a la siguiente pestana
			if(firsttime)
			gallery.
			 setSelection(gallery.getSelectedItemPosition()+1, true);
		}
	
	}
	
	
	/**
	 * Appends one page to the list adapter; the id of its last item becomes the cursor for the
	 * next request.
	 */
	@Override
	public void successAll(ArrayList<TarjetaNueva> membresias) {
		
		if(membresias.size()>0){
			MembresiaHomeAdapter adapter = 
			((MembresiaHomeAdapter) 
			((HeaderViewListAdapter)lista.getAdapter()).
			getWrappedAdapter());
			adapter.addItems(membresias);
			lastId = membresias.get(membresias.size()-1).getId();
		}else{
			// An empty page ends paging: without the footer, callWSTodas starts no further
			// requests.
			lista.removeFooterView(footer);
		}
		
		progress.setVisibility(View.GONE);
		lista.setVisibility(View.VISIBLE);
	
	}
	
	public void setMessage(String msg) {
		TextView text = (TextView) findViewById(R.id.title_main_listmsg);
		text.setText(msg);
		text.setVisibility(View.VISIBLE);
	}

	public void closeMessage() {
		TextView text = (TextView) findViewById(R.id.title_main_listmsg);
		text.setText("");
		text.setVisibility(View.GONE);
		
	}
	
	
	
	public void showToastMessage(String msg){
		
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();		
	}

	/**
	 * Shared error callback for the web tasks; it hides the spinner and shows the grid again after
	 * the toast.
	 */
	@Override
	public void error(String errorcode, String text) {
		
		
		Toast.makeText(this, text, 
				Toast.LENGTH_SHORT).show();
		
		progress.setVisibility(View.GONE);
		grid.setVisibility(View.VISIBLE);

	}
	
}
