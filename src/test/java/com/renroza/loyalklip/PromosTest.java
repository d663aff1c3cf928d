/*
 * Checks the promotions tab against the stub server. promos() opens tab 4 and waits for the first
 * row and its like button. like() finds a row's like button by its position. likedBy() reads from
 * the server state who likes the first promotion. The tests compare counts on screen with the
 * server's record, check the sharing intents, and check how a recycled row restores its buttons.
 */
package com.renroza.loyalklip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import com.renroza.host.Phone;
import com.renroza.objects.Promo;

import stubserver.ServerStub;

/** Promotions (the "promociones" tab): the list, like and unlike, share. */
@RunWith(RobolectricTestRunner.class)
public class PromosTest {

	@Before
	public void setUp() throws Exception {
		Tabs.signedIn();
	}

	/** Taps the promotions tab and waits for the first promotion's picture. */
	static PromosActivity promos(MyTabsActivity tabs) {
		tabs.getTabWidget().getChildTabViewAt(4).performClick();
		PromosActivity promos = App.screen(tabs, MyTabsActivity.idPromos, PromosActivity.class);
		// The last test shows a row keeps its like button invisible while its picture is missing,
		// so this wait covers both the list and the first picture.
		Phone.until(() -> promos.getListView().getChildCount() > 0 && like(promos, 0).getVisibility() == View.VISIBLE);
		return promos;
	}

	/** Who the server records as liking the first promotion. */
	static String likedBy() throws Exception {
		// Reads only promotion 0, the one the toggle test likes and unlikes.
		return new JSONObject(ServerStub.state()).getJSONArray("promociones").getJSONObject(0).getJSONArray("les_gusta").toString();
	}

	static Button like(PromosActivity promos, int row) {
		// getChildAt indexes the rows on screen, not adapter items, so row and item match only
		// while the list is scrolled to its top, as it is in these tests.
		return promos.getListView().getChildAt(row).findViewById(R.id.promo_btn_like);
	}

	@Test
	public void listsEveryActivePromotionWithItsLikes() {
		ListAdapter list = promos(Tabs.open()).getListView().getAdapter();
		List<Integer> likes = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			likes.add(((Promo) list.getItem(i)).getLikes());
		// The likes come from the adapter's Promo items in list order rather than from visible
		// rows, so every promotion counts.
		assertEquals(List.of(12, 4, 7, 0), likes);
	}

	@Test
	public void aLikeTogglesAndTheServerKeepsIt() throws Exception {
		PromosActivity promos = promos(Tabs.open());
		like(promos, 0).performClick();
		// The count goes from 12 to 13, and the server lists user "2" as liking it.
		Phone.until(() -> like(promos, 0).getText().toString().equals("13"));
		assertEquals("[\"2\"]", likedBy());

		// Reopening the tab loads the promotions again, so showing 13 proves the server kept the
		// like. The second click takes it back to 12 and an empty list.
		PromosActivity again = promos(Tabs.open());
		assertEquals("13", like(again, 0).getText().toString());
		like(again, 0).performClick();
		Phone.until(() -> like(again, 0).getText().toString().equals("12"));
		assertEquals("[]", likedBy());
	}

	@Test
	public void sharesAPromotionOnFacebookTwitterAndByMail() {
		PromosActivity promos = promos(Tabs.open());
		View share = promos.getListView().getChildAt(0).findViewById(R.id.promo_btn_share);
		share.performClick();
		Phone.choose(Phone.dialog(), "Facebook");
		Phone.toastShown("Publicación Compartida");

		share.performClick();
		Phone.choose(Phone.dialog(), "Twitter");
		// Twitter gets the promotion's picture as a file stream, and that file must exist on disk.
		Intent tweet = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		Uri picture = tweet.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(picture.getPath()).isFile());

		share.performClick();
		Phone.choose(Phone.dialog(), "Correo electrónico");
		// Mail goes through a chooser. Its EXTRA_INTENT holds the mail intent, with the subject
		// and the same picture URI that Twitter got.
		Intent mail = shadowOf(Phone.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Promoción de LoyalKlip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(picture, mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aRecycledRowShowsTheButtonsOfAPromotionAlreadyLoaded() {
		PromosActivity promos = promos(Tabs.open());
		ListAdapter list = promos.getListView().getAdapter();
		// Waits until the second promotion's picture is in, so its row has buttons to show.
		Phone.until(() -> ((Promo) list.getItem(1)).getBitmap() != null);
		// the row first shows a promotion whose picture is loading, then one whose picture is at hand
		((Promo) list.getItem(0)).setBitmap(null);
		// A fresh row (convertView null) for promotion 0, whose picture was cleared, keeps its
		// like button invisible.
		View row = list.getView(0, null, promos.getListView());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.promo_btn_like).getVisibility());
		// Passing that row back as convertView for promotion 1 reuses it. Its buttons must turn
		// visible again and not stay hidden from the earlier promotion.
		row = list.getView(1, row, promos.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.promo_btn_like).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.promo_btn_share).getVisibility());
	}
}
