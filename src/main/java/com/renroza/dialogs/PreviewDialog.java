/*
 * Shows a read-only preview of a card's details in a title-less dialog, with the front image and a
 * horizontally mirrored copy for the back face. The constructor only stores the values. onCreate
 * fills the text views, builds the mirrored bitmap, hides the back face and wires a gesture
 * detector over the root view and both faces. Touch events that reach the dialog go to that
 * detector through onTouchEvent. Accept dismisses and reports true to the listener, while cancel
 * dismisses without any callback.
 */
package com.renroza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.customs.MyGestureListener;
import com.renroza.interfaces.DialogSuccessListener;
import com.renroza.loyalklip.R;

public class PreviewDialog extends Dialog {

	/**
	 * These are held from the constructor until onCreate copies them into their views.
	 */
	private String					nombre, vencimiento, inicio, notas, telefono, compania, webusr, webpwd, puntos, code;
	private Bitmap					imagen;
	Context							context;
	private GestureDetectorCompat	mDetector;
	View							root, card_front, card_back;

	DialogSuccessListener			listener;

	public PreviewDialog(final Context con, final String nombre, final String vencimiento, final String inicio, final String code,
			final String compania, final String webusr, final String webpwd, final String telefono, final String notas, final String puntos,
			final Bitmap imagen, final DialogSuccessListener listener) {
		super(con);
		context = con;
		this.nombre = nombre;
		this.vencimiento = vencimiento;
		this.inicio = inicio;
		this.code = code;
		this.compania = compania;
		this.webusr = webusr;
		this.webpwd = webpwd;
		this.telefono = telefono;
		this.notas = notas;
		this.puntos = puntos;
		this.imagen = imagen;
		this.listener = listener;
		// Requested in the constructor so the feature is set before onCreate calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_preview);

		final TextView txtNombre = (TextView) findViewById(R.id.item_custom_txttitulo);
		txtNombre.setText(nombre);
		final TextView txtComp = (TextView) findViewById(R.id.item_custom_txtcomp);
		txtComp.setText(compania);
		final TextView txtId = (TextView) findViewById(R.id.item_custom_txtid);
		txtId.setText(code);
		final TextView txtVigencia = (TextView) findViewById(R.id.item_custom_txtvigencia);
		txtVigencia.setText(vencimiento);
		final TextView txtInicio = (TextView) findViewById(R.id.item_custom_txtinicio);
		txtInicio.setText(inicio);
		final TextView txtPuntos = (TextView) findViewById(R.id.item_custom_txtpuntos);
		txtPuntos.setText(puntos);
		final TextView txtWebUsr = (TextView) findViewById(R.id.item_custom_txtwebusr);
		txtWebUsr.setText(webusr);
		final TextView txtWebPwd = (TextView) findViewById(R.id.item_custom_txtwebpwd);
		txtWebPwd.setText(webpwd);
		final TextView txtTel = (TextView) findViewById(R.id.item_custom_txttel);
		txtTel.setText(telefono);
		final ImageView img = (ImageView) findViewById(R.id.gallery_img);
		img.setImageBitmap(imagen);
		final ImageView flip = (ImageView) findViewById(R.id.gallery_img_back);
		// imagen must be non-null here, because getWidth on a null reference throws before any
		// mirrored copy is made.
		final Bitmap bmpOriginal = imagen;
		final int w = bmpOriginal.getWidth();
		final int h = bmpOriginal.getHeight();

		// Mirrored copy of the image for the back of the card
		final Matrix matrix = new Matrix();
		// A scale of -1 on x mirrors the image horizontally. For a 200x100 image, the pixel at x=0
		// ends up at x=199 and the height is unchanged.
		matrix.preScale(-1, 1);
		final Bitmap bmpFlip = Bitmap.createBitmap(bmpOriginal, 0, 0, w, h, matrix, false);
		// Marks the copy with the default density of 160 dpi, which sets how it is scaled when
		// drawn.
		bmpFlip.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		flip.setImageBitmap(bmpFlip);

		root = findViewById(R.id.customtardetalle_root);
		card_front = findViewById(R.id.customtardetalle_frontview);
		card_back = findViewById(R.id.customtardetalle_backview);
		// Only the front face is visible at first.
		card_back.setVisibility(View.GONE);

		// The listener receives the root view and both faces. The detector is fed only from
		// onTouchEvent below.
		mDetector = new GestureDetectorCompat(context, new MyGestureListener(root, card_front, card_back));

		findViewById(R.id.dialog_preview_btnacept).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Dismiss comes before the callback, so the listener runs with the preview already
				// closing.
				dismiss();
				if (listener != null) listener.dialogFinished(true);

			}
		});

		findViewById(R.id.dialog_preview_btncancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				dismiss();

			}
		});

	}



	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Returns whatever the detector reports as handled. mDetector is set only in onCreate, so
		// touches must not arrive before it runs.
		return mDetector.onTouchEvent(event);
	}

}
