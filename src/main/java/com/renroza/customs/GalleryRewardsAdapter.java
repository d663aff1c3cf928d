/*
 * Backs a Gallery of reward cards. Each item shows an expiry count, a description, a share button
 * and a grid of stamp slots sized by how many stamps the card requires. Images come from
 * per-position cached bitmaps, from URLs downloaded by IMGLoader, or from base64 strings decoded
 * by HexDecoder. Both tasks run for each newly built item, and when they finish they fill the
 * caches and stamp slots. Filling the slots records the last earned stamp's view in views, which
 * animate() plays for the position set by animateSello or the constructor, reporting the end
 * through RewardsListener.
 */
package com.renroza.customs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.database.TarjetaData;
import com.renroza.interfaces.RewardItemClickListener;
import com.renroza.interfaces.RewardsListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.RewardCard;
import com.renroza.utils.BeriaUtils;

import java.util.ArrayList;
import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GalleryRewardsAdapter extends BaseAdapter {

    ArrayList<RewardCard> rewList;
    /**
     * Per position, the top image of the last earned stamp slot; this is the view animate() plays
     * the stamp animation on.
     */
    View[] views;
    /**
     * Per-position caches of the background, stamp-background and stamp bitmaps, filled by the
     * tasks and read back by getView before any loading.
     */
    Bitmap[] bmpsImage;
    Bitmap[] bmpsOff;
    Bitmap[] bmpsOn;
    Context con;
    boolean animate;
    /**
     * Position whose stamp animates at the next animate() call; -1 means nothing is pending.
     */
    private int anim_pos;
    RewardsListener rewardsListener;
    RewardItemClickListener shareClickListener;
    RewardItemClickListener likeClickListener;
    /**
     * A single instance serves every share button, so each button carries its position in its tag.
     */
    MyShareListener myShareListener;

    public GalleryRewardsAdapter() {

    }

    /**
     * The four arrays are sized once from the list here, so every position used later must be
     * below the list's size at this point.
     */
    public GalleryRewardsAdapter(ArrayList<RewardCard> lista, Context con, int anim_pos) {

        rewList = lista;
        this.con = con;

        views = new View[lista.size()];
        bmpsImage = new Bitmap[lista.size()];
        bmpsOff = new Bitmap[lista.size()];
        bmpsOn = new Bitmap[lista.size()];

        animate = false;
        this.anim_pos = anim_pos;

        myShareListener = new MyShareListener();
    }

    @Override
    public int getCount() {
        // A null list reports zero items, and getItem then returns null.
        return rewList != null? rewList.size() : 0;
    }

    @Override
    public RewardCard getItem(int position) {
        return rewList != null? rewList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView,final ViewGroup parent) {

        final RewardCard tarjeta = rewList.get(position);
        ViewGroup layout;
        // An item is built only when no recycled view is given; a recycled view is returned
        // unchanged, still showing the card it was built for.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)con
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (ViewGroup)inflater.inflate(R.layout.gallery_rewards_item, null);

            // The about button gets the card's info text, or a fixed message when the info is
            // empty.
            layout.findViewById(R.id.gallery_btn_about).setOnClickListener(new MyInfoClickListener(tarjeta.getInfo().equals("")? "No hay informaci\u00f3n adicional" : tarjeta.getInfo()));

            //Obtenemos los dias en que vence
            TextView txtVence = (TextView)layout.findViewById(R.id.rewards_text_vence);
            // The expiry string is read as yyyyMMdd: characters 0-3 are the year, 4-5 the month
            // and 6-7 the day. Calendar months start at 0, so month digits 03 become index 2.
            String caduca = tarjeta.getFecha_caduca();
            int year = Integer.parseInt(caduca.substring(0, 4));
            int month = Integer.parseInt(caduca.substring(4, 6)) - 1;
            int day = Integer.parseInt(caduca.substring(6, 8));
            Calendar calCaduca = Calendar.getInstance();
            // Setting the time to 23:59:59 keeps the card valid through its whole last day.
            calCaduca.set(year, month, day, 23, 59, 59);
            Calendar calNow = Calendar.getInstance();
            // Integer division truncates toward zero. An expiry at 23:59:59 tomorrow, seen at noon
            // today, is about 36 hours away and gives 1. An expiry that passed within the last day
            // gives 0, and older ones give negative counts.
            int days = (int)((calCaduca.getTimeInMillis() - calNow.getTimeInMillis()) / 1000 / 60 / 60 / 24);
            String msgVence = "Vence en: "+days+" d\u00eda";
            // The plural suffix is added whenever the count is not 1, so 0 and negative counts are
            // plural too.
            if(days != 1)
                msgVence += "s";
            txtVence.setText(msgVence);
            // Seven days or fewer, including zero and negative counts, turns the text red.
            if(days <= 7)
                txtVence.setTextColor(Color.RED);

            ImageButton btnShare = (ImageButton)layout.findViewById(R.id.rew_btn_share);
            // The tag is how the shared MyShareListener learns which card was tapped.
            btnShare.setTag(position);
            btnShare.setOnClickListener(myShareListener);

            TextView text = (TextView)layout.findViewById(R.id.rewards_lbl_desc);
            text.setText(tarjeta.getDescripcion());

            int rew_res;
            // A required count from 1 to 15 picks the layout with that many slots; 0, a negative
            // count or more than 15 falls through to the empty layout.
            switch(tarjeta.getCantNecesaria())
            {
                case 1:
                    rew_res = R.layout.ly_sellos1;
                    break;
                case 2:
                    rew_res = R.layout.ly_sellos2;
                    break;
                case 3:
                    rew_res = R.layout.ly_sellos3;
                    break;
                case 4:
                    rew_res = R.layout.ly_sellos4;
                    break;
                case 5:
                    rew_res = R.layout.ly_sellos5;
                    break;
                case 6:
                    rew_res = R.layout.ly_sellos6;
                    break;
                case 7:
                    rew_res = R.layout.ly_sellos7;
                    break;
                case 8:
                    rew_res = R.layout.ly_sellos8;
                    break;
                case 9:
                    rew_res = R.layout.ly_sellos9;
                    break;
                case 10:
                    rew_res = R.layout.ly_sellos10;
                    break;
                case 11:
                    rew_res = R.layout.ly_sellos11;
                    break;
                case 12:
                    rew_res = R.layout.ly_sellos12;
                    break;
                case 13:
                    rew_res = R.layout.ly_sellos13;
                    break;
                case 14:
                    rew_res = R.layout.ly_sellos14;
                    break;
                case 15:
                    rew_res = R.layout.ly_sellos15;
                    break;
                default:
                    rew_res = R.layout.ly_sellos_empty;
                    break;
            }

            //Metemos el layout de sellos
            ViewGroup ly_tarjetas = (ViewGroup) inflater.inflate(rew_res, null);
            int galWidth = con.getResources().getDimensionPixelSize(R.dimen.gallery_width);
            // The stamp layout is made a square, with both sides set to the gallery_width
            // dimension.
            ly_tarjetas.setLayoutParams(new Gallery.LayoutParams(galWidth, galWidth));
            ViewGroup content = (ViewGroup) layout.findViewById(R.id.rewards_content);
            // Attaching here gives the stamp layout the parent chain the tasks walk with
            // getParent().getParent() to find the loader and badge, so it must happen before the
            // tasks start.
            content.addView(ly_tarjetas);

            ImageView bgImage = (ImageView) content.findViewById(R.id.gallery_img);
            bgImage.setTag(position);

            String urlImagen = null;
            String urlFondo = null;
            String urlSello = null;
            String b64Imagen = null;
            String b64Fondo = null;
            String b64Sello = null;
            Bitmap bmpFondo = null;
            Bitmap bmpSello = null;

            String temp; //Para leer los strings
            // The same rule applies to the background, the stamp background and the stamp. A
            // cached bitmap is used as is. Otherwise, a string starting with http goes to
            // IMGLoader as a URL, any other non-empty string goes to HexDecoder as base64, and an
            // empty string goes to neither.
            if(bmpsImage[position] == null) //el background
            {
                temp = tarjeta.getImagen();
                if(temp.startsWith("http"))
                {
                    urlImagen = temp;
                }
                else
                {
                    if(!temp.equals(""))
                        b64Imagen = temp;
                }
            }
            else
            {
                bgImage.setImageBitmap(bmpsImage[position]);

                // When the background comes from the cache, the new-card badge is shown right
                // away.
                if(tarjeta.getNueva() == 1)
                {
                    ImageView imgNueva = (ImageView)layout.findViewById(R.id.gallery_nueva);
                    imgNueva.setVisibility(View.VISIBLE);
                }
            }

            // The stamp-background and stamp images are only looked up when the card requires
            // stamps.
            if(tarjeta.getCantNecesaria() > 0)
            {
                if(bmpsOff[position] == null) //fondo off
                {
                    temp = tarjeta.getFondo();
                    if(temp.startsWith("http"))
                    {
                        urlFondo = temp;
                    }
                    else
                    {
                        if(!temp.equals(""))
                            b64Fondo = temp;
                    }
                }
                else
                {
                    bmpFondo = bmpsOff[position];
                }

                if(bmpsOn[position] == null) //sello on
                {
                    temp = tarjeta.getSello();
                    if(temp.startsWith("http"))
                    {
                        urlSello = temp;
                    }
                    else
                    {
                        if(!temp.equals(""))
                            b64Sello = temp;
                    }
                }
                else
                {
                    bmpSello = bmpsOn[position];
                }
            }

            // Both tasks start even when all three of their arguments are null, because their
            // completion steps also hide the loader, fill the stamp slots and call animate(). The
            // thread pool lets them run alongside other items' tasks instead of queuing.
            IMGLoader task = new IMGLoader(position, bgImage, ly_tarjetas, tarjeta.getCantActual());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlImagen, urlFondo, urlSello);
            else
                task.execute(urlImagen, urlFondo, urlSello);

            HexDecoder hexTask = new HexDecoder(position, bgImage, ly_tarjetas, tarjeta.getCantActual());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                hexTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, b64Imagen, b64Fondo, b64Sello);
            else
                hexTask.execute(b64Imagen, b64Fondo, b64Sello);

            if(tarjeta.getCantNecesaria() > 0){
                // Cached stamp bitmaps are applied at once, so the slots and the animation target
                // are set without waiting. The tasks later pass only what they produced, and a
                // null bitmap leaves a slot untouched.
                if(bmpFondo != null || bmpSello != null)
                {
                    setSellosBitmaps(ly_tarjetas, tarjeta.getCantActual(), position, bmpFondo, bmpSello);
                    animate();
                }
            }
        }
        else
        {
            layout = (ViewGroup)convertView;
        }

        return layout;
    }

    /**
     * Walks every stamp slot in layout order. A non-null background goes on every slot, the stamp
     * goes on the first cantActual slots, and each top image is tagged S0, S1 and so on. The top
     * image of slot cantActual-1 becomes views[position]; for example, with cantActual 3 and 5
     * slots, slots 0-2 get the stamp and slot 2 is recorded. With cantActual 0 nothing is
     * recorded.
     */
    public void setSellosBitmaps(ViewGroup root, int cantActual, int position, Bitmap fondo, Bitmap sello)
    {
        ArrayList<View> sellos_views = getViewsById(root, R.id.sello_root);
        int i = 0;
        for(View view : sellos_views)
        {
            if(fondo != null)
            {
                ImageView image = (ImageView) view.findViewById(R.id.sello_img_bg);
                image.setImageBitmap(fondo);
            }
            ImageView image = (ImageView) view.findViewById(R.id.sello_img_top);
            image.setTag("S" + i);

            if(i < cantActual && sello != null)
            {
                image.setImageBitmap(sello);
            }

            if(i == cantActual -1)
                views[position] = image;

            i++;
        }
    }

    /**
     * Same walk as setSellosBitmaps, but with drawable resource ids. The background is set on
     * every slot without condition, the stamp on the first cantActual slots, and the top image of
     * slot cantActual-1 goes into views[position]; top images are not tagged here.
     */
    public void setSellosResources(ViewGroup root, int cantActual, int position, int res_fondo, int res_sello)
    {
        ArrayList<View> sellos_views = getViewsById(root, R.id.sello_root);
        int i = 0;
        for(View view : sellos_views)
        {
            ImageView image = (ImageView) view.findViewById(R.id.sello_img_bg);
            image.setImageResource(res_fondo);

            if(i < cantActual)
            {
                image = (ImageView) view.findViewById(R.id.sello_img_top);
                image.setImageResource(res_sello);
            }

            if(i == cantActual - 1)
                views[position] = view.findViewById(R.id.sello_img_top);

            i++;
        }
    }

    /**
     * Obtenemos los layout que se usaran en la animacion
     */
    private ArrayList<View> getViewsById(ViewGroup root, int view_id)
    {
        ArrayList<View> views = new ArrayList<View>();

        View child;
        final int childCount = root.getChildCount();
        // The search is depth-first in child order, so matches come back in layout order. A
        // matching ViewGroup is added and its children are still searched, while root itself is
        // never tested.
        for(int i = 0; i < childCount; i++)
        {
            child = root.getChildAt(i);
            int childId = child.getId();
            // A child whose id is 0 is never added, even when view_id is 0.
            if(childId != 0)
            {
                if(childId == view_id)
                {
                    views.add(child);
                }
            }

            if (child instanceof ViewGroup)
            {
                //If it is a viewgroup, recursively call this method on its children
                views.addAll(getViewsById((ViewGroup) child, view_id));
            }
        }

        return views;
    }

    /**
     * This only records the position. The animation plays at the next animate() call, which
     * happens when an item's slots are filled from the cache or by a finishing task.
     */
    public void animateSello(int position)
    {
        animate = true;
        anim_pos = position;
    }
    private void animate()
    {
        // anim_pos must fall inside the views array, which was sized at construction.
        if(anim_pos > -1)
        {
                // The stored view stays null until that position's slots have been filled, and it
                // stays null when the card's current count is 0.
                if(views[anim_pos] != null)
                {
                    View sello_view = views[anim_pos];
                    Animation anime = AnimationUtils.loadAnimation(con, R.anim.addsello);
                    anime.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation a) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation a) {}
                        @Override
                        public void onAnimationEnd(Animation a) {
                            if(rewardsListener != null)
                            {
                                rewardsListener.animationEnded();
                            }
                        }
                    });
                    sello_view.setAnimation(anime);
                    anime.startNow();
                    sello_view.invalidate();
                }
                else
                {
                    // Without a recorded view, animationEnded is reported at once, so the listener
                    // hears back whether or not anything played.
                    if(rewardsListener != null)
                    {
                        rewardsListener.animationEnded();
                    }
                }
                // Clearing the position makes each request play at most once, even though
                // animate() runs after every task of every item. A request made before its
                // position's slots are filled is used up without animating.
                anim_pos = -1;
        }
    }

    public void setRewardsListener(RewardsListener listener)
    {
        rewardsListener = listener;
    }

    public void setShareClickListener(RewardItemClickListener listener)
    {
        shareClickListener = listener;
    }

    public void setLikeClickListener(RewardItemClickListener listener)
    {
        likeClickListener = listener;
    }

    /**
     * Decodes up to three base64 strings off the UI thread, then caches and applies the bitmaps on
     * the UI thread, just as IMGLoader does in its progress step.
     */
    private class HexDecoder extends AsyncTask<String, Void, Bitmap[]> {

        int position;
        ImageView imgView;
        ViewGroup root;
        int cantActual;
        public HexDecoder(int position, ImageView imgView, ViewGroup root, int cantActual)
        {
            this.position = position;
            this.imgView = imgView;
            this.root = root;
            this.cantActual = cantActual;
        }

        protected void onPreExecute() {
            // root's parent is the rewards_content group, and findViewById on that group's parent
            // finds the loader; this only works once root is attached.
            super.onPreExecute();
            ((ViewGroup)root.getParent().getParent()).findViewById(R.id.rewards_item_loader).setVisibility(View.VISIBLE);
        }
        @Override
        protected Bitmap[] doInBackground(String... params) {
            // Indexes 0, 1 and 2 hold the background, the stamp background and the stamp; a null
            // argument leaves its index null.
            Bitmap[] bitmaps = new Bitmap[3];

            if(params[0] != null)
            {
                bitmaps[0] = BeriaUtils.Base64decode(params[0]);
            }
            if(params[1] != null)
            {
                bitmaps[1] = BeriaUtils.Base64decode(params[1]);
            }
            if(params[2] != null)
            {
                bitmaps[2] = BeriaUtils.Base64decode(params[2]);
            }

            return bitmaps;
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            super.onPostExecute(result);

            ((ViewGroup)root.getParent().getParent()).findViewById(R.id.rewards_item_loader).setVisibility(View.GONE);

            // The badge is shown whenever the card is flagged new, whatever was decoded.
            RewardCard tarjeta = rewList.get(position);
            if(tarjeta.getNueva() == 1)//Ponemos el layout de nueva
            {
                ImageView imgNueva = (ImageView)((ViewGroup)root.getParent().getParent()).findViewById(R.id.gallery_nueva);
                imgNueva.setVisibility(View.VISIBLE);
            }

            // Keeping the results in the per-position arrays lets a later getView for this
            // position use them instead of decoding again.
            if(result[0] != null) //Imagen background
            {
                imgView.setImageBitmap(result[0]);
                bmpsImage[position] = result[0];
            }
            if(result[1] != null) //Fondo normal
            {
                bmpsOff[position] = result[1];
            }
            if(result[2] != null) //Sello normal
            {
                bmpsOn[position] = result[2];
            }
            // This is called even when both stamp bitmaps are null, so the slots are still tagged
            // and the animation target recorded.
            setSellosBitmaps(root, cantActual, position, result[1], result[2]);
            animate();
        }
    }

    /**
     * Downloads the URL arguments and hands the bitmaps to the UI thread through publishProgress.
     * It then stores each bitmap's base64 form through TarjetaData and returns the sum of the
     * update counts.
     */
    private class IMGLoader extends AsyncTask<String, Bitmap, Integer> {

        int position;
        ImageView imgView;
        ViewGroup root;
        int cantActual;
        public IMGLoader(int position, ImageView imgView, ViewGroup root, int cantActual)
        {
            this.position = position;
            this.imgView = imgView;
            this.root = root;
            this.cantActual = cantActual;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            ((ViewGroup)root.getParent().getParent()).findViewById(R.id.rewards_item_loader).setVisibility(View.VISIBLE);
        }
        @SuppressWarnings("deprecation")
        @Override
        protected Integer doInBackground(String... params) {
            Bitmap[] bitmap = new Bitmap[3];
            // The display width is used for both target dimensions of every download.
            WindowManager mWinMgr = (WindowManager)con.getSystemService(Context.WINDOW_SERVICE);
            Display disp = mWinMgr.getDefaultDisplay();
            Bitmap temp;
            // A null URL or a failed download leaves its index null. The indexes match
            // HexDecoder's: 0 is the background, 1 the stamp background and 2 the stamp.
            for(int i = 0; i < params.length; i++)
            {
                if(params[i] != null)
                {
                    temp = BeriaUtils.downloadBmpFromUrl(params[i], disp.getWidth(), disp.getWidth());
                }
                else
                {
                    temp = null;
                }
                if(temp != null)
                {
                    bitmap[i] = temp;
                }
            }

            // Publishing before the database writes lets the images appear without waiting for the
            // encoding and storage.
            publishProgress(bitmap);

            //Guardamos las imagenes descargadas en la base de datos
            TarjetaData data;
            int update = 0;
            for(int i = 0; i < bitmap.length; i++)
            {
                if(bitmap[i] != null)
                {
                    // Each downloaded bitmap is encoded to base64 and written to the field for its
                    // index, keyed by the card's id.
                    String b64 = BeriaUtils.Base64encode(bitmap[i]);
                    data = new TarjetaData(con);
                    switch(i)
                    {
                        case 0: //Imagen background
                            update += data.updateRewardImage(getItem(position).getId(), b64);
                            break;
                        case 1: //Fondo normal
                            update += data.updateRewardFondo(getItem(position).getId(), b64);
                            break;
                        case 2: //Sello normal
                            update += data.updateRewardSello(getItem(position).getId(), b64);
                            break;
                    }
                }
            }

            return update;
        }

        @Override
        protected void onProgressUpdate(Bitmap[] values) {
            // Caches and fills the slots the same way HexDecoder.onPostExecute does, here on the
            // UI thread.
            super.onProgressUpdate(values);
            if(values[0] != null) //Imagen background
            {
                imgView.setImageBitmap(values[0]);
                bmpsImage[position] = values[0];
            }
            if(values[1] != null) //Fondo normal
            {
                bmpsOff[position] = values[1];
            }
            if(values[2] != null) //Sello normal
            {
                bmpsOn[position] = values[2];
            }
            setSellosBitmaps(root, cantActual, position, values[1], values[2]);
            animate();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs after the database writes. The images were already applied in onProgressUpdate,
            // so this only hides the loader and shows the new-card badge.
            super.onPostExecute(result);

            ((ViewGroup)root.getParent().getParent()).findViewById(R.id.rewards_item_loader).setVisibility(View.GONE);

            RewardCard tarjeta = rewList.get(position);
            if(tarjeta.getNueva() == 1)//Ponemos el layout de nueva
            {
                ImageView imgNueva = (ImageView)((ViewGroup)root.getParent().getParent()).findViewById(R.id.gallery_nueva);
                imgNueva.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Calls updateRewardNueva for the first card passed, off the UI thread; any further cards are
     * ignored.
     */
    private class NuevoRewTask extends AsyncTask<RewardCard, Void, Void>
    {
        @Override
        protected Void doInBackground(RewardCard... tarjetas) {

            TarjetaData data = new TarjetaData(con);
            data.updateRewardNueva(tarjetas[0].getId());

            return null;
        }
    }

    /**
     * The card comes from the position stored in the button's tag, and a tap is dropped when no
     * share listener is set.
     */
    private class MyShareListener implements View.OnClickListener
    {

        public MyShareListener()
        {

        }
        @Override
        public void onClick(View view) {

            RewardCard card = getItem((Integer)view.getTag());
            if(shareClickListener != null)
            {
                shareClickListener.onItemClick(card, view);
            }
        }
    }
}
