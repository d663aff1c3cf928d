/*
 * Logs a user in through Facebook, turns the Graph profile into a server login request, and
 * finishes the activity once the server data is synced. Every fragment lifecycle call is forwarded
 * to a UiLifecycleHelper so that the Facebook session reports its state changes to
 * onSessionStateChange. An opened session triggers a /me request, and its callback fills a
 * WSFaceLogin with name, birthday, gender, email and country. If no country can be matched from
 * the profile location, a dialog asks for one before the login request runs. loginSuccess stores
 * the user id and starts WSSyncDatos with the same progress dialog, and success then writes
 * default settings.
 */
package com.renroza.loyalklip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.renroza.customs.SpinnerPaisAdapter;
import com.renroza.interfaces.WSGenericListener;
import com.renroza.interfaces.WSLoginListener;
import com.renroza.objects.PaisInfo;
import com.renroza.web.WSFaceLogin;
import com.renroza.web.WSPush;
import com.renroza.web.WSSyncDatos;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

/**
 * Registered as the login listener of WSFaceLogin and as the generic listener of WSSyncDatos, so
 * the server outcomes arrive in loginSuccess, error and success below.
 */
public class RegistroFragment extends Fragment implements WSLoginListener,WSGenericListener{

	private UiLifecycleHelper uiHelper;
	private static final String TAG = "RegistroFragment";
	/**
	 * Kept as a field so the OK button's listener can read its spinner and dismiss it.
	 */
	Dialog dialogo;
	private ProgressDialog progress;
	/**
	 * Created and filled inside the /me callback, and the country dialog's button calls it later,
	 * so that dialog is only opened after this has been assigned.
	 */
	private WSFaceLogin wsLogin;
	/**
	 * Read by success to decide whether to open MyTabsActivity after finishing; it is false unless
	 * setReturnLogin is called.
	 */
	boolean returnLogin;
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The login screen and the registration screen share this fragment and differ only in
		// layout, chosen by the type of the host activity.
		int layoutId = R.layout.fragment_facebook_registro;
		if(getActivity() instanceof LoginActivity)
			layoutId=R.layout.fragment_facebook_login;
		View view = inflater.inflate(layoutId, container, false);
		LoginButton authButton = (LoginButton) view.findViewById(R.id.login_button);
        authButton.setFragment(this);
        // These permissions supply the birthday, email and location read in the /me callback;
        // without them those values come back null and the empty or dialog fallbacks apply.
        authButton.setReadPermissions("user_location","user_birthday","email");
        return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The helper must exist before the session can open, and each lifecycle method below
	    // forwards to it.
	    uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarding the result lets the Facebook login screen's answer reach the session, which
	    // then fires the status callback.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Only the opened and closed states are handled; any other state is ignored.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (state.isOpened()) {
	        Log.i(TAG, "Logged in...");
	        Toast.makeText(getActivity(), "Logged in...", Toast.LENGTH_SHORT).show();
	        // make request to the /me API
	        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
	          // callback after Graph API response with user object
	          @Override
	          public void onCompleted(GraphUser user, Response response) {
	        	  // A null user means the Graph request failed, and the response's error message
	        	  // is shown instead.
	        	  if (user == null) {
	        		  Toast.makeText(getActivity(), response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
	        		  return;
	        	  }
	            	  wsLogin = new WSFaceLogin(getActivity(),false);
	            	  wsLogin.setLoginListener(RegistroFragment.this);
	            	  StringBuilder userData = new StringBuilder();
	            	  userData.append("Id: " + user.getId() + "\n");
		              String faceId = user.getId();
		              userData.append("Name: " + user.getName() + "\n");
		              // The first and middle names are joined into one name field, while the last
		              // name goes separately as apaterno.
		              String nombre = user.getFirstName();
		              if(user.getMiddleName()!=null)
		            	  nombre+=" "+user.getMiddleName();
		              userData.append("First Name: " + user.getFirstName() + "\n");
		              userData.append("Middle Name: " + user.getMiddleName() + "\n");
		              userData.append("Last Name: " + user.getLastName() + "\n");
		              String apaterno = user.getLastName();
		              userData.append("Email: " + user.getProperty("email") + "\n");
		              String email = "";
		              if(user.getProperty("email")!=null)
		            	  email = user.getProperty("email").toString();
		              userData.append("Username : " + user.getUsername() + "\n");
		              userData.append("Birthday: " + user.getBirthday() + "\n");
		              // Facebook sends the birthday as MM/DD/YYYY and it is reordered to DDMMYYYY:
		              // "07/23/1990" splits to ["07","23","1990"] and becomes "23071990". A birthday
		              // that is missing or lacks the year is sent empty.
		              String birth = "";
		              if(user.getBirthday()!=null){
		            	  String[] birthSplit = user.getBirthday().split("[/]");
		            	  if(birthSplit.length==3)birth = birthSplit[1]+birthSplit[0]+birthSplit[2];
		              }
		              // The gender defaults to "male", so a missing gender sends "1"; a value
		              // other than male or female sends an empty id.
		              String sexo = "male";
		              String sexoId = "";
		              if(user.getProperty("gender")!=null)
		            	  sexo = user.getProperty("gender").toString();
		              if(sexo.equals("male"))sexoId = "1";
		              else if(sexo.equals("female"))sexoId = "2";
		              userData.append("Gender: " + user.getProperty("gender") + "\n");
		              // The setters chain, so each one returns the WSFaceLogin it was called on.
		              wsLogin
		              .setApaterno(apaterno)
		              .setBirth(birth)
		              .setEmail(email).setIdFace(faceId).setNombre(nombre.trim()).setSexo(sexoId);
		              userData.append("Location: " + user.getLocation() + "\n");
		              if(user.getLocation()!=null){
			              userData.append("Location Id: " + user.getLocation().getProperty("id")+ "\n");
			              userData.append("Location Name: " + user.getLocation().getProperty("name") + "\n");
			              // Only the part after the last comma is used, so "Lima, Peru" yields "
			              // Peru"; contains() matches it despite the leading space.
			              String [] location = user.getLocation().getProperty("name").toString().split("[,]");
			              String nom = location[location.length-1];
			              String[] nombres_en = getActivity().getResources().getStringArray(R.array.paises_nombres_en);
			              String[] nombres = getActivity().getResources().getStringArray(R.array.paises_nombres);
			              int [] paisesids = getActivity().getResources().getIntArray(R.array.paises_ids);
			              boolean paisEncontrado = false;
			              // The English-name, local-name and id arrays are read by the same index,
			              // so they must stay the same length and order; the first substring match
			              // wins.
			              for(int i=0;i<nombres_en.length;i++){
			            	  if(nom.contains(nombres_en[i]) || nom.contains(nombres[i])){
			            		paisEncontrado=true;
			            		wsLogin.setPais(Integer.toString( paisesids[i]));
			            		break;
			            	  }
			              }
			              if(paisEncontrado)
			            	  wsLogin.execute();
			              else{
					        	showPaisDialog();
			              }
		              }else{
		            	  	showPaisDialog();
		              }
	          }
	        });
	        // The request runs asynchronously, so the progress dialog is shown while the callback
	        // is still pending.
	        request.executeAsync();
	        showProgress();
	    } else if (state.isClosed()) {
	        Log.i(TAG, "Logged out...");
	        Toast.makeText(getActivity(), "Logged out...", Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * The progress dialog is closed first so that it does not cover the picker, and cancelling is
	 * turned off so the user must choose a country to continue.
	 */
	private void showPaisDialog(){
		closeProgress();
		dialogo = new Dialog(getActivity());
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialog_login_pais);
		dialogo.setCancelable(false);
		dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Button boton = (Button)dialogo.findViewById(R.id.btn_dialog_ok);
		boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Spinner spin = (Spinner)dialogo.findViewById(R.id.spinPaises);
				// Position 0 of the spinner counts as "no choice", so it only shows a toast and
				// keeps the dialog open.
				if(spin.getSelectedItemPosition() == 0 ){
					Toast.makeText(v.getContext(), "Debe seleccionar un pa\u00eds", Toast.LENGTH_SHORT).show();
				}else{
					PaisInfo info = ((SpinnerPaisAdapter)spin.getAdapter()).getItem(spin.getSelectedItemPosition());
					wsLogin.setPais(Integer.toString(info.getId()));
					dialogo.dismiss();
					// The login request runs only after the country has been set, and a new
					// progress dialog covers the wait.
					wsLogin.execute();
					showProgress();
				}
			}
		});
		dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		Spinner spin = (Spinner) this.dialogo.findViewById(R.id.spinPaises);
		// The adapter is set before the dialog is shown, and its items are read back as PaisInfo
		// when OK is pressed.
		spin.setAdapter(new SpinnerPaisAdapter(getActivity()));
		this.dialogo.show();
	}
	
	public void showProgress(){
		// Each call replaces the field with a new dialog, so closeProgress only reaches the most
		// recent one.
		this.progress = new ProgressDialog(this.getActivity());
		this.progress.setTitle("Espere por favor..");
		this.progress.setMessage("Cargando datos...");
		this.progress.setIndeterminate(true);
		this.progress.setIcon(R.drawable.ic_launcher);
		this.progress.show();
	}
	
	public void closeProgress(){
		if(this.progress!=null && this.progress.isShowing())
			this.progress.dismiss();
	}

	@Override
	public void loginSuccess(String idusuario) {
		// The user id is written with commit(), a synchronous write, before the push registration
		// and the sync begin.
		SharedPreferences settings = getActivity().getSharedPreferences(
				getActivity().getString(R.string.pref_name),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getActivity().getString(R.string.pref_user_id), idusuario);
		editor.commit();
		sendRegistrationToServer(idusuario);
		// The sync receives the open progress dialog, so it stays on screen until that step ends.
		WSSyncDatos wsSync = new WSSyncDatos(getActivity(), progress);
		 wsSync.setIdUsuario(idusuario);
		 wsSync.setGenericListener(this);
		 wsSync.execute();
	}

	private void sendRegistrationToServer(String idusuario) {
		// The push token is read from the same preferences file, and an empty value means there is
		// nothing to register.
		String registrationId = getActivity().getSharedPreferences(getString(R.string.pref_name),Context.MODE_PRIVATE).getString("registration_id", "");
			if(!registrationId.equals("")){
				WSPush ws = new WSPush(getActivity().getApplicationContext());
				ws.setToken(registrationId);
				ws.execute();
			}
	}

	@Override
	public void error(String errorcode, String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
		closeProgress();
		SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.pref_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getActivity().getString(R.string.pref_user_id), "");
		editor.commit();
	}

	@Override
	public void success() {
		SharedPreferences settings = getActivity().getSharedPreferences(
				getActivity().getString(R.string.pref_name),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getActivity().getString(R.string.pref_seg_check_entrar),false);
		editor.putBoolean(getActivity().getString(R.string.pref_seg_check_redimir),false);
		editor.putBoolean(getActivity().getString(R.string.pref_seg_check_misdatos),false);
		editor.putBoolean(getActivity().getString(R.string.pref_seg_check_facebook),true);
		editor.putBoolean(getActivity().getString(R.string.pref_seg_check_twitter),true);
		editor.putBoolean(getActivity().getString(R.string.pref_seg_check_foursquare),true);
		editor.putBoolean(getActivity().getString(R.string.pref_seg_check_eliminar),false);
		editor.putInt(getActivity().getString(R.string.pref_seg_seek_distancia), 5);
		editor.commit();
		Toast.makeText(getActivity(), "Bienvenido", Toast.LENGTH_SHORT).show();
		// The activity is finished before the next one starts, and getActivity() can still be used
		// for the intent because this call is still running.
		getActivity().finish();
		if(returnLogin){
        	  Intent intent = new Intent(getActivity(), MyTabsActivity.class);
        	  intent.putExtra("showversion", true);
        	  startActivity(intent);
        }
	}

	public boolean isReturnLogin() {
		return returnLogin;
	}

	public void setReturnLogin(boolean returnLogin) {
		this.returnLogin = returnLogin;
	}
	
}
