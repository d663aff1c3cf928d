package com.renroza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renroza.location.MyLocationControl;
import com.renroza.loyalklip.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BeriaUtils {

	/*
	 * Permisos para la aplicación
	 */
	public static final List<String> FB_PUBLISH_PERM = Arrays.asList("publish_actions");
	public static final List<String> FB_READ_PERM = Arrays.asList("basic_info");

	public static String TEMP_MEMBRESIA_ID;

	public static MyLocationControl locationControl;


	/**
	 * True if the default display offers at least one config with ES 2.0 support and at least 4
	 * bits per colour channel.
	 */
	public static boolean checkGL20Support(Context context){
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(display, version);

		// EGL10 defines no ES 2.0 renderable bit, so its value 4 is written out here.
		int EGL_OPENGL_ES2_BIT = 4;
		int[] configAttribs = {
				EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
		};

		EGLConfig[] configs = new EGLConfig[10];
		int[] num_config = new int[1];
		egl.eglChooseConfig(display, configAttribs, configs, 10, num_config);
		// Releases the display initialised above before the result is returned.
		egl.eglTerminate(display);
		return num_config[0] > 0;
	}

	/**
	 * Decodifica un String codificado en base64 y lo convierte a Bitmap
	 * @param img String base64 a decodificar
	 * @return Bitmap
	 */
	public static Bitmap Base64decode(String img)
	{
		//Setea en un array de Byte el String pasado por parametro
		byte[] arrayImg = Base64.decode(img, Base64.DEFAULT);
		//Decodifica el array de Byte a Bitmap
		Bitmap imagen=  BitmapFactory.decodeByteArray(arrayImg, 0, arrayImg.length);
		//Devuelve la imagen
		return imagen;
	}

	/**
	 * Codifica un Bitmap a un String en Base64
	 * @param bmp imagen a codificar
	 * @return String en Base64
	 */
	public static String Base64encode(Bitmap bmp)
	{	
		// A null bitmap yields an empty string, not null.
		String s = "";
		if(bmp != null){
			//Crea un stream de bytes en memoria
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			//Copia en el stream la imagen como un archivo PNG  con el 100% de su calidad original
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream); 
			//Setea en s el String en base64 contenido en el stream y lo devuelve
			s = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
		}
		return s;		
	}

	/**
	 * Descarga el contenido de una URL en forma de imagen Bitmap
	 * @param url direccion url de la imagen con el dominio incluido
	 * @return Bitmap correspondiente a la imagen en la URL
	 */
	public static Bitmap downloadBmpFromUrl(String url){
		Bitmap bmp = null;
		try{
			//Crea opciones para decodificar la imagen
			BitmapFactory.Options op = new BitmapFactory.Options();
			//Setea la imagen en bmp a partir de un InputStream, 
			//con este se lee y decodifica la URL pasada por parametro
			InputStream in = new URL(url).openStream();
			bmp = BitmapFactory.decodeStream(in, null, op);
			in.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Downloads twice: the first pass reads only the dimensions, and the second decodes scaled
	 * down by width. Any failure returns null.
	 */
	public static Bitmap downloadBmpFromUrl(String url, int maxW, int maxH){
		Bitmap bmp = null;
		try{
			//Abre un InputStream para leer las dimensiones de la imagen
			InputStream in = new URL(url).openStream();

			//Crea opciones para leer solo el tamaño de la imagen
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, op);

			// The first stream is consumed by the bounds-only decode, so the URL is opened again
			// for the real decode.
			in.close();

			in = new URL(url).openStream();

			//Crea opciones para decodificar la imagen reducida segun el ancho maximo
			BitmapFactory.Options op2 = new BitmapFactory.Options();
			// Integer ratio of widths, e.g. 1000 px wide with maxW 300 gives 3. A narrower image
			// gives 0, which the decoder treats as 1 (full size). A maxW of 0 throws, and the
			// catch makes it return null.
			op2.inSampleSize = op.outWidth / maxW;
			op2.inPurgeable = true;
			op2.inInputShareable = false;
			op2.inJustDecodeBounds = false;
			op2.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeStream(in, null, op2);
			in.close();

		}catch(IOException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		return bmp;
	}

	/**
	 * The form a password is kept in on the phone: "sha256$", a random salt and the salted SHA-256
	 * taken 1000 times, never the password itself. An empty password stays empty (no password).
	 */
	public static String hashPwd(String pwd){
		if(pwd.equals("")) return "";
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		String s = Base64.encodeToString(salt, Base64.NO_WRAP);
		return "sha256$" + s + "$" + hashPwd(s, pwd);
	}

	/** Whether pwd is the kept password; one kept before hashing is compared as it was kept. */
	public static boolean checkPwd(String pwd, String stored){
		if(!stored.startsWith("sha256$")) return pwd.equals(stored);
		String[] parts = stored.split("[$]");
		return parts.length == 3 && hashPwd(parts[1], pwd).equals(parts[2]);
	}

	private static String hashPwd(String salt, String pwd){
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] h = (salt + pwd).getBytes("UTF-8");
			for(int i = 0; i < 1000; i++) h = md.digest(h);
			return Base64.encodeToString(h, Base64.NO_WRAP);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Verifica si un String tiene una estructura de dirección de correo
	 * @param correo
	 * @return true si corresponde a un correo, false en caso contrario
	 */
	public static boolean esCorreo(String correo){
		// Null input throws. Requires a dot-separated local part and a domain ending in a 2–200
		// character label plus a 2–6 letter suffix.
		return correo.matches(
				"^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@+([_a-zA-Z0-9-]+\\.)*[a-zA-Z0-9-]{2,200}\\.[a-zA-Z]{2,6}$");
	}

	/**
	 * Helper para obtener un tamaño de muestra de manera que se conserve la relación de aspecto en función
	 * del tamaño deseado en altura y anchura
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return muestra
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Ancho y alto originales
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Always a power of 2, and 1 when the image already fits. Example: 4000x3000 with
		// 1000x1000 requested gives halves of 2000x1500, so the loop stops at 2 and the output is
		// 2000x1500, both still above the request.
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Cálculo de relación de alto y ancho
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calcula la muestra reducida más grande que es un potencia de 2 y
			// mantiene alto y ancho mayores a los deseados.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;          
			}
		}
		return inSampleSize;
	}

	/**
	 * Targets only the Twitter app package. The message is passed unchanged as EXTRA_TEXT.
	 */
	public static Intent getTwitterIntent(String message){
		String twitterURL = "twitter://tweet?text=" + message.replace(" ", "%20");
		Intent twitter = new Intent();
		twitter.setPackage("com.twitter.android");
		twitter.setType("text/plain");
		twitter.putExtra(android.content.Intent.EXTRA_TEXT, message);
		return twitter;
	}

	public static Intent getFoursquareIntent(String place_id){
		// place_id is appended as is, so it must already be URL-safe.
		Uri uriUrl = Uri.parse("http://foursquare.com/venue/" + place_id);
		return new Intent(Intent.ACTION_VIEW, uriUrl);
	}

	/**
	 * Returns true only when the server reports a newer Android version than the installed
	 * versionName. Performs blocking network I/O, so it must not run on the main thread. Any
	 * error, an empty reply or a non-production build returns false.
	 */
	public static boolean validateVersion(Context con){

		SharedPreferences prefs = con.getSharedPreferences( 
				con.getString(R.string.pref_name), Context.MODE_PRIVATE);

		String des = con.getString(R.string.desarrollo);
		// Any value other than "0" skips the network and stores the development server URL
		// instead.
		if(des.equals("0")){

			HttpGet httpGet;
			HttpResponse response;
			try {
				httpGet = new HttpGet(con.getString(R.string.url_version));
				HttpParams httpParameters = new BasicHttpParams();
				// 3 s to connect and 10 s of socket inactivity before the request fails.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				response = httpClient.execute(httpGet);
				String resp = EntityUtils.toString(response.getEntity());

				if(!resp.equals("")){
					JSONObject json = new JSONObject(resp);
					String servurl = json.getString("url");
					// The server URL is saved before the version check, so it is kept even if the
					// comparison below throws.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString(con.getString(R.string.pref_server_url), servurl);
					edit.commit();
					String currentVersion = json.getString("android");
					String appVersion = con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
					// Parts compare numerically, left to right: "1.10" is newer than "1.2". Server
					// "1.2.1" against app "1.2" returns true because the app runs out of parts
					// first. Equal versions fall through to false, and a non-numeric part throws
					// and ends in false.
					String[] current = currentVersion.split("[.]");
					String[] app = appVersion.split("[.]");
					for(int i = 0; i < current.length; i++){
						if(i >= app.length){
							return true;
						} else{
							int c = Integer.parseInt(current[i]);
							int a = Integer.parseInt(app[i]);
							if(a < c){
								return true;
							} else if(a > c){
								return false;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else{
			String servurl = con.getString(R.string.des_url);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(con.getString(R.string.pref_server_url), servurl);
			edit.commit();
		}
		return false;
	}

	/**
	 * A missing key and an empty stored ID both count as no user.
	 */
	public static boolean hayUserId(Context con){
		SharedPreferences settings = con.getSharedPreferences(con.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String id = settings.getString(con.getString(R.string.pref_user_id), "");
		return !id.equals("");			
	}

	public static String getUserId(Context con){
		SharedPreferences settings = con.getSharedPreferences(con.getString(R.string.pref_name), Context.MODE_PRIVATE);
		return settings.getString(con.getString(R.string.pref_user_id), "");			
	}

	public static boolean sendPush(Context con){
		SharedPreferences settings = con.getSharedPreferences(con.getString(R.string.pref_name), Context.MODE_PRIVATE);
		// Defaults to true when the flag was never stored.
		return settings.getBoolean(con.getString(R.string.pref_push_flag), true);			
	}

	public static void setSendPush(Context con, boolean value){

		SharedPreferences prefs = con.getSharedPreferences( 
				con.getString(R.string.pref_name), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(con.getString(R.string.pref_push_flag), value);
		// commit writes synchronously, so the value is stored when this returns.
		editor.commit();
	}

	public static void openStore(Context context){
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("market://details?id=com.renroza.loyalklip"));
	    // Throws ActivityNotFoundException if no app handles market: links.
	    context.startActivity(intent);
	}

	/**
	 * Spherical law of cosines. The result is in statute miles unless unit is 'K' (kilometres) or
	 * 'N' (nautical miles); any other char keeps miles.
	 */
	public static double distance(double lat1, double lon1, double lat2,
			double lon2, char unit) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		// One degree of arc is 60 nautical miles, and times 1.1515 gives statute miles: 1° ≈ 69.09
		// mi ≈ 111.19 km.
		dist = dist * 60 * 1.1515;
		if (unit == 'K') {
			dist = dist * 1.609344;
		} else if (unit == 'N') {
			dist = dist * 0.8684;
		}
		return (dist);
	}

	/**
	 * Same as distance with unit 'K'.
	 */
	public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344;
		return (dist);
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	/**
	 * An empty subset always gives true. Each element is checked with contains, so duplicates
	 * don't matter.
	 */
	public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	public static void closeKeyboard(Activity con) {
		InputMethodManager inputMethodManager = (InputMethodManager) con.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focus = con.getCurrentFocus();
		// Without a focused view there is no window token, so nothing is hidden.
		if (focus != null) {
			inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken() , 0);
		}
	}

	public static void closeKeyboard(Activity con, EditText edit) {
		InputMethodManager inputMethodManager = (InputMethodManager) con.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken() , 0);
	}

}
