/*
 * Loads the comments for one membership through WSRecComentarios and shows them in this
 * ListActivity's list, with their average star rating in a RatingBar. The request goes out in
 * onStart, and the result arrives through the listener methods success or error.
 */
package com.renroza.loyalklip;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Toast;

import com.renroza.customs.CommentAdapter;
import com.renroza.interfaces.WSRecCommListener;
import com.renroza.objects.Comentario;
import com.renroza.web.WSRecComentarios;

import java.util.ArrayList;

public class ValoracionesActivity extends ListActivity implements WSRecCommListener
{

	String idMembresia;
	ListView list;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_valoraciones);
		idMembresia = getIntent().getStringExtra("idmembresia");
		list = getListView();
	}

	@Override
	protected void onStart()
	{
		// Runs on each start, so the comments are fetched again whenever the screen becomes
		// visible.
		super.onStart();
		ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar1);
		WSRecComentarios ws = new WSRecComentarios(getApplicationContext(), progress);
		// Only the membership id comes from the intent. The company, reward, branch and user ids
		// are all sent as "0".
		ws.setIdEmpresa("0");
		ws.setIdMembresia(idMembresia);
		ws.setIdRecompensa("0");
		ws.setIdSucursal("0");
		ws.setIdUsuario("0");
		ws.setCommentListener(this);
		ws.execute();
	}

	@Override
	public void success(ArrayList<Comentario> comentarios)
	{
		// The average is the sum of stars divided by the count. Example: 4, 5 and 3 give 12 / 3 =
		// 4.0. An empty list gives 0f / 0, which is NaN in float arithmetic.
		float rateSum = 0;
		for (int i = 0; i < comentarios.size(); i++)
		{
			Comentario comment = comentarios.get(i);
			rateSum += comment.getNumStars();
		}
		RatingBar rateBar = (RatingBar) findViewById(R.id.ratingBar1);
		rateBar.setRating(rateSum / comentarios.size());
		CommentAdapter adapter = new CommentAdapter(getApplicationContext(), comentarios);
		list.setAdapter(adapter);
	}

	@Override
	public void error(String errorcode, String text)
	{
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	public void back(View v)
	{
		finish();
	}
}
