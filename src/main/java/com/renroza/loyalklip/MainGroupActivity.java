/*
 * Runs a stack of child activities inside one window through the LocalActivityManager, and shows
 * only the top one. mIdList holds the child ids in start order. onCreate pushes the root screen
 * chosen by the "activity" extra, startChildActivity pushes a screen and finishFromChild pops one
 * and shows the screen below it again. The navigation helpers unwind to the root and then push a
 * detail screen. The other helpers look up a live child by its id and forward a call to it. The
 * restartRoot flag links recreateInicio to finishFromChild.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.renroza.objects.RewardCard;
import com.renroza.objects.TarjetaNueva;

import java.util.ArrayList;

public class MainGroupActivity extends ActivityGroup {

	/**
	 * Holds the ids of the children started through startChildActivity, oldest first. Index 0 is
	 * the root screen and the last entry is the one on display. Most methods below assume the list
	 * holds at least the root.
	 */
	private ArrayList<String> mIdList;
	/**
	 * Holds the value of the "activity" extra that chose the root screen in onCreate.
	 */
	int tabId;
	/**
	 * Set by recreateInicio so that the next finishFromChild, when only the root is listed,
	 * restarts the root with its own intent instead of finishing the group.
	 */
	boolean restartRoot=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is only null on first creation, so the root is chosen and started once per
		// group instance.
		if (mIdList == null) {
			mIdList = new ArrayList<String>();
			Intent i=new Intent();
			Intent thisIntent = this.getIntent();
			String actId = "";
			// The extra selects the root screen and defaults to 0. For example, 10 starts
			// TarjeteroActivity with favorito true under the id FavoritosActivity, while 1 starts
			// the same class with favorito false under the id TarjeteroActivity.
			tabId=thisIntent.getIntExtra("activity", 0);
			switch (tabId) {
			case 0:
				actId = "MainActivity";
				i.setClass(this, MainActivity.class);
				break;
			case 1:
				actId = "TarjeteroActivity";
				i.setClass(this, TarjeteroActivity.class);
				i.putExtra("favorito", false);
				break;
			case 2:
				actId = "AbonarActivity";
				i.setClass(this, AbonarActivity.class);
				break;
			case 3:
				actId = "NoActivity";
				i.setClass(this, Activity.class);
				break;
			case 4:
				actId = "AcercaDeActivity";
				i.setClass(this, AcercaDeActivity.class);
				break;
			case 5:
				actId = "AddTarjetaActivity";
				i.setClass(this, AddTarjetaActivity.class);
				break;
			case 6:
				actId = "OpcionesActivity";
				i.setClass(this, OpcionesActivity.class);
				break;
			case 7:
				actId = "SeguridadActivity";
				i.setClass(this, SeguridadActivity.class);
				break;
			case 8:
				actId = "PromosActivity";
				i.setClass(this, PromosActivity.class);
				break;
			case 9:
				actId = "HistorialActivity";
				i.setClass(this, HistorialActivity.class);
				break;			
			case 10:
				actId = "FavoritosActivity";
				i.setClass(this, TarjeteroActivity.class);
				i.putExtra("favorito", true);
				break;			
			default:
				break;

			}
			// Pushes the root as entry 0 of mIdList.
			startChildActivity(actId, i);
		}
	}

	/**
	 * Runs when a child calls finish(). The child argument is read only in the root-restart
	 * branch, so the unwinding loops below can pass null while more than one entry remains.
	 * Example: with [TarjeteroActivity, TarjetaDetalleActivity, RewardsActivity], RewardsActivity
	 * is destroyed and removed, and TarjetaDetalleActivity is started again with its stored intent
	 * and shown.
	 */
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size() - 1;

		// Zero or one entry means the root itself is closing.
		if (index < 1) {
			if (restartRoot){
				String rootId=mIdList.get(0);
				Intent rootIntent=child.getIntent();
				manager.destroyActivity(rootId, true);
				mIdList.remove(0);
				// The destroyed record is gone, so the same id makes a new one, and later lookups by
				// the plain name, such as "TarjeteroActivity", still find the root.
				startChildActivity(rootId, rootIntent);
				restartRoot=false;
			}else
				finish();
			
			return;
		}
		manager.destroyActivity(mIdList.get(index), true);
		mIdList.remove(index);
		index--;
		String lastId = mIdList.get(index);
		// Starting the existing id again with its own intent brings back the kept record rather
		// than building a new screen. Its window must then be set as content, because the
		// destroyed child's view was the one showing.
		Intent lastIntent = manager.getActivity(lastId).getIntent();
		Window newWindow = manager.startActivity(lastId, lastIntent);
		setContentView(newWindow.getDecorView());
	}

	// Starts an activity inside this group and shows its window
	public void startChildActivity(String id, Intent intent) {

		// With SINGLE_TOP, a repeat start of an id whose record is still alive goes to that record
		// instead of a fresh instance.
		Window window = getLocalActivityManager().startActivity(id,
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
		// Only a child that started is recorded. Starting an id already on the list adds it a
		// second time.
		if (window != null) {
			mIdList.add(id);
			setContentView(window.getDecorView());

		}
	}

	/**
	 * Destroys every entry above index 0, working from the top down so removals don't shift the
	 * indexes still to visit. It then restarts the root and shows it. It needs at least the root
	 * on the list.
	 */
	public void popToRoot() {
		LocalActivityManager manager = getLocalActivityManager();
		int lastIndex = mIdList.size() - 1;

		for (int i = lastIndex; i > 0; i--) {
			manager.destroyActivity(mIdList.get(i), true);
			mIdList.remove(i);
		}
		String lastId = mIdList.get(0);
		Intent lastIntent = manager.getActivity(lastId).getIntent();

		manager.getActivity(lastId);

		Window newWindow = manager.startActivity(lastId, lastIntent);

		setContentView(newWindow.getDecorView());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up and consumed, so the default key handling never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		LocalActivityManager manager = getLocalActivityManager();
		int length = mIdList.size();
		// With children above the root, finishing the top one goes through finishFromChild, which
		// pops it.
		if (length > 1) {
			Activity current = manager.getActivity(mIdList.get(length - 1));
			current.finish();
		}else if(getParent() instanceof MyTabsActivity){
			MyTabsActivity tabsAct=(MyTabsActivity)getParent();
			if (tabsAct.getTabHost().getCurrentTab()!=0)
				tabsAct.getTabHost().setCurrentTab(0);
			else
				super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Unwinds to the root, then pushes RewardsActivity with animar true. The application context
	 * comes from the child registered as TarjeteroActivity, so that root must be live. The reward
	 * and custom-card helpers below follow the same unwind-then-push order.
	 */
	public void abonaReward(TarjetaNueva tarjeta,RewardCard reward) {

		while(mIdList.size()>1){
			finishFromChild(null);
		}
		TarjeteroActivity tarAct=(TarjeteroActivity)getLocalActivityManager().getActivity("TarjeteroActivity");		
		Intent intent = new Intent( tarAct.getApplicationContext(),RewardsActivity.class);
		intent.putExtra("tarjeta", tarjeta);
		intent.putExtra("reward", reward);
		intent.putExtra("animar", true);
		startChildActivity("RewardsActivity", intent);

	}
	/**
	 * Works like abonaReward, but opens RewardPuntosActivity and also passes cantidad.
	 */
	public void abonaRewardPuntos(TarjetaNueva tarjeta,RewardCard reward,int cantidad) {

		while(mIdList.size()>1){
			finishFromChild(null);
		}
		TarjeteroActivity tarAct=(TarjeteroActivity)getLocalActivityManager().getActivity("TarjeteroActivity");		
		Intent intent = new Intent( tarAct.getApplicationContext(),RewardPuntosActivity.class);
		intent.putExtra("tarjeta", tarjeta);
		intent.putExtra("reward", reward);
		intent.putExtra("animar", true);
		intent.putExtra("cantidad", cantidad);
		startChildActivity("RewardPuntosActivity", intent);

	}	

	
	/**
	 * Works like abonaReward, but with animar false, so the reward screen opens without animation.
	 */
	public void gotToRewards(TarjetaNueva tarjeta,RewardCard reward) {

		while(mIdList.size()>1){
			finishFromChild(null);
		}
		TarjeteroActivity tarAct=(TarjeteroActivity)getLocalActivityManager().getActivity("TarjeteroActivity");		
		Intent intent = new Intent( tarAct.getApplicationContext(),RewardsActivity.class);
		intent.putExtra("tarjeta", tarjeta);
		intent.putExtra("reward", reward);
		intent.putExtra("animar", false);
		startChildActivity("RewardsActivity", intent);

	}
	public void gotToRewardsPuntos(TarjetaNueva tarjeta,RewardCard reward) {

		while(mIdList.size()>1){
			finishFromChild(null);
		}
		TarjeteroActivity tarAct=(TarjeteroActivity)getLocalActivityManager().getActivity("TarjeteroActivity");		
		Intent intent = new Intent( tarAct.getApplicationContext(),RewardPuntosActivity.class);
		intent.putExtra("tarjeta", tarjeta);
		intent.putExtra("reward", reward);
		intent.putExtra("animar", false);
		startChildActivity("RewardPuntosActivity", intent);

	}


	public void moveToCustom(TarjetaNueva newTar){
		while(mIdList.size()>1){
			finishFromChild(null);
		}
		TarjeteroActivity tarAct=(TarjeteroActivity)getLocalActivityManager().getActivity("TarjeteroActivity");		
		Intent intent = new Intent( tarAct.getApplicationContext(),TarjetaCustomDetalleActivity.class);
		intent.putExtra("tarjeta", newTar);
		intent.putExtra("bitmap", newTar.getImagen());
		startChildActivity("TarjetaCustomDetalleActivity", intent);
	}

	/**
	 * Unwinds to the root and pushes TarjetaDetalleActivity for the given id. It uses this group
	 * as the context, so the root screen need not be TarjeteroActivity.
	 */
	public void verMembresia(String tarId) {
		while(mIdList.size()>1){
			finishFromChild(null);
		}
		Intent intent = new Intent( this,TarjetaDetalleActivity.class);
		intent.putExtra("tarjetaid", tarId);
		startChildActivity("TarjetaDetalleActivity", intent);
	}
	
	/**
	 * Works like the single-argument version, and also passes recextra.
	 */
	public void verMembresia(String tarId,RewardCard recExtra) {
		while(mIdList.size()>1){
			finishFromChild(null);
		}
		Intent intent = new Intent( this,TarjetaDetalleActivity.class);
		intent.putExtra("tarjetaid", tarId);
		intent.putExtra("recextra", recExtra);
		startChildActivity("TarjetaDetalleActivity", intent);
	}
	
	/**
	 * After unwinding, the root registered as TarjeteroActivity shows the membership itself, and
	 * nothing is pushed.
	 */
	public void showMembresia(String idMmb) {
		while(mIdList.size()>1){
			finishFromChild(null);
		}
		TarjeteroActivity act=
				(TarjeteroActivity) getLocalActivityManager().getActivity("TarjeteroActivity");		
		act.showMembresia(idMmb);
	}

	public void abonarScan() {
		AbonarActivity act=
				(AbonarActivity) getLocalActivityManager().getActivity("AbonarActivity");		
		act.startScan(null);
		
	}
	


	/**
	 * The dialog and publish helpers below look up a child by id and forward the call. Those
	 * returning boolean report false when no child has that id, while the void ones need the child
	 * to exist.
	 */
	public boolean closeTarjetaDialog() {
		TarjetaDetalleActivity tarAct=(TarjetaDetalleActivity)getLocalActivityManager().getActivity("TarjetaDetalleActivity");
		if (tarAct==null)
			return false;
		tarAct.dialogFinished();
		return true;		
	}
	public void closeCheckinDialog() {
		// The child started under the id MapActivity must be a MapSucursalActivity for this cast.
		MapSucursalActivity mapAct=(MapSucursalActivity)getLocalActivityManager().getActivity("MapActivity");
		mapAct.dialogFinished();
	}	
	/**
	 * Tries RewardsActivity first, then RewardPuntosActivity, and returns false only when neither
	 * is live.
	 */
	public boolean closeRewardDialog() {
		RewardsActivity rewAct=(RewardsActivity)getLocalActivityManager().getActivity("RewardsActivity");
		if (rewAct==null){
			RewardPuntosActivity rewPuntos= 
					(RewardPuntosActivity) getLocalActivityManager().getActivity("RewardPuntosActivity");
			if (rewPuntos==null)
				return false;
			rewPuntos.dialogFinished();			
			return true;
		}
		
		rewAct.dialogFinished();
		
		return true;
	}	
	public boolean recreateRewards(RewardCard reward){
		
		RewardsActivity rewAct=(RewardsActivity)getLocalActivityManager().getActivity("RewardsActivity");
		if (rewAct!=null){
			// A null reward keeps the reward already set and only reloads the content.
			if (reward!=null)
				rewAct.setReward(reward);
			rewAct.loadContent();
			return true;
		}		
		return false;
	}	
	public boolean recreateRewardsPuntos(){
		
		RewardPuntosActivity rewAct=(RewardPuntosActivity)getLocalActivityManager().getActivity("RewardPuntosActivity");
		if (rewAct!=null){
			rewAct.reloadContent();
			return true;
		}		
		return false;
	}
	public void recreateInicio() {
		// Setting restartRoot before finishing the root makes finishFromChild rebuild the root in
		// place when it is the only entry.
		Activity current = getLocalActivityManager().getActivity(mIdList.get(0));
		restartRoot=true;
		current.finish();		
	}
	public void setPreviewBitmap(Bitmap bitmap,String imgId){
		AddTarCustomActivity act=(AddTarCustomActivity)getLocalActivityManager().getActivity("AddTarCustomActivity");
		act.setImageBitmap(bitmap,imgId);
	}
	
	public void changeTarjeta(TarjetaNueva newTar){

		TarjetaCustomDetalleActivity tarAct=(TarjetaCustomDetalleActivity)
			getLocalActivityManager().getActivity("TarjetaCustomDetalleActivity");
		tarAct.changeTarjeta(newTar);		
	
	}

	public void showMmbDetail(String id, String filename) {
		
	
		// Clears this group down to its root, then switches the parent tab host to tab 0 and lets
		// the parent show the detail. The parent must be a MyTabsActivity.
		popToRoot();
		MyTabsActivity mytabs=(MyTabsActivity)getParent();
		mytabs.tabHost.setCurrentTab(0);
		mytabs.showMmbDetail(id, filename);
		
	}


	public boolean publishFace(String idTab) {
		TarjetaDetalleActivity tarAct=(TarjetaDetalleActivity)getLocalActivityManager().getActivity("TarjetaDetalleActivity");
		if (tarAct==null)
			return false;
		tarAct.publishFace();
		return true;		
	}
	public boolean canceledFb() {
		TarjetaDetalleActivity tarAct=(TarjetaDetalleActivity)getLocalActivityManager().getActivity("TarjetaDetalleActivity");
		if (tarAct==null)
			return false;
		tarAct.canceledFb();
		return true;		
	}

	public void publishFaceCheckin() {		
		MapSucursalActivity mapAct=(MapSucursalActivity)getLocalActivityManager().getActivity("MapActivity");
		mapAct.publishFaceCheckin();
		
	}
	public boolean publishFaceSellos(String idtarjetero) {
		RewardsActivity act=(RewardsActivity)getLocalActivityManager().getActivity("RewardsActivity");
		if (act==null)
			return false;
		act.publishFace();
		return true;
	}
	public boolean publishFacePuntos(String idtarjetero) {
		RewardPuntosActivity act=(RewardPuntosActivity)getLocalActivityManager().getActivity("RewardPuntosActivity");
		if (act==null)
			return false;
		act.publishFace();
		return true;
	}	
	public void publishFaceApp() {		
		AcercaDeActivity act=(AcercaDeActivity)getLocalActivityManager().getActivity("AcercaDeActivity");
		act.publicarFacebook();
		
	}
	public void publishFacePromo() {
		PromosActivity act=(PromosActivity)getLocalActivityManager().getActivity("PromosActivity");
		act.publicarFacebook();
		
	}
	public boolean publishFaceSellosRec(String idtarjetero) {
		RewardsActivity act=(RewardsActivity)getLocalActivityManager().getActivity("RewardsActivity");
		if (act==null)
			return false;
		act.publicarFacebookRec();
		return true;
	}


}
