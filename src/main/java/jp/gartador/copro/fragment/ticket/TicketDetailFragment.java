/*
 * Shows one ticket's detail as a scrolling list: a header row with a top image, title, validity
 * period, remaining count and a barcode, then one numbered row per ticket unit, with used units
 * stamped with their use date. onCreate reads the ticket id and turns on the loading indicator.
 * onCreateView inflates the layout once and starts a thread that waits 400 ms and then, on the
 * main thread, builds the rows, attaches the adapter and marks the ticket read. Pull-to-refresh
 * only sends an "update_ticket" message through the callback, and refreshTickets rebuilds the rows
 * and stops the spinner. The adapter loads the header image through PalletImageManager, scales it
 * on a worker thread and posts it back to the header ImageView.
 */
package jp.gartador.copro.fragment.ticket;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.TicketList;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Acts as its own Runnable so the delayed view binding in run() can be started from onCreateView,
 * and as the swipe listener so a pull calls onRefresh.
 */
public class TicketDetailFragment extends AbstractCommonFragment implements
        OnRefreshListener, Runnable {

    DisplayMetrics metrics;
    FrameLayout rootLayout;
    RootActivityImpl activity;
    Resources resources;
    ScrollView scrollView;
    /**
     * Chosen by loadTickets from the account helper's ticket list, and null until then; markRead
     * and every adapter build method dereference it.
     */
    TicketList.Ticket ticket;

    ListView list;

    /**
     * Compared with getTicketsId(), not getId(), when the ticket is looked up; it stays 0 if the
     * arguments lack TICKET_ID.
     */
    int ticketId;

    SwipeRefreshLayout refreshLayout;

    /**
     * Set by onPause and cleared by onStart and onResume; the adapter drops image results while it
     * is true.
     */
    boolean paused = false;
    /**
     * Index 0 is the header placeholder and indexes 1 to the total quantity are one row per ticket
     * unit.
     */
    ArrayList<DetailRow> entries = new ArrayList<DetailRow>();
    /**
     * Holds the last barcode dialog opened from a tap on the header barcode.
     */
    TicketBarcodeDialog tagFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "TicketDetailFragment";
        activity = (RootActivityImpl) getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();
        resources = getActivity().getResources();
        // Turned off again only by the runnable that run() posts to the main thread.
        activity.showLoading(true);

        AppPreferences pref = AppPreferences.getInstance(getContext());
        // Clears the stored ticket id for this app id.
        pref.setTicketId(activity.appId, null);

        Bundle bundle = this.getArguments();
        // Without this key ticketId keeps its default of 0.
        if(bundle.containsKey("TICKET_ID")){
            ticketId = bundle.getInt("TICKET_ID");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is cached across view re-creation; a View can have only one parent, so it is
        // detached from the old container before being returned, or adding it again would throw
        // IllegalStateException.
        if (rootLayout != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootLayout.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootLayout);
            }

            return rootLayout;
        }

        // Building happens only on a fresh creation; when restoring with no cached layout nothing
        // is inflated and null is returned.
        if (savedInstanceState == null) {
            rootLayout = (FrameLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_ticket_detail, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));

            AppPreferences preferences = AppPreferences
                    .getInstance(activity.getApplicationContext());
            // Resets the stored page id for this app id to 0.
            preferences.setPageId(activity.appId, 0);

            refreshLayout = (SwipeRefreshLayout) rootLayout.findViewById(R.id.ticket_detail_swipe);
            refreshLayout.setOnRefreshListener(this);

            // Views are not bound here; run() does it after its delay.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onRefresh() {
        // ここで読み込む
        requestUpdate();
    }

    /**
     * Does not reload anything itself; the receiver of the message is left to react, and
     * refreshTickets is the public entry that rebuilds rows and stops the spinner.
     */
    private void requestUpdate() {
        callback.onMessage(tag, "update_ticket", null);
    }

    private void markRead() {
        // Only unread tickets trigger the mark-as-read, recount and "update_read_ticket" message,
        // so repeated binds of a read ticket send nothing.
        if (ticket.isNew()) {
            // 未読情報を更新する
            RootActivityImpl.accountHelper.markAsRead(ticket.getId());
            RootActivityImpl.accountHelper.countNewTickets();

            Bundle bundle = new Bundle();
            String id = String.valueOf(ticket.getId());
            // The id is sent as a string even though getId() is numeric.
            bundle.putString("TICKET_ID", id);
            callback.onMessage(tag, "update_read_ticket", bundle);
        }
    }

    /**
     * Runs on the main thread from run(); it must come before refreshTickets, which reads the
     * adapter off the list found here.
     */
    private void bindViews() {


        scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        list = (ListView) rootLayout.findViewById(R.id.ticket_detail_list);

        loadTickets();
        // The adapter is built over the list object entries refers to at this moment; later
        // loadTickets calls replace that list, which is why refreshTickets copies rows into the
        // adapter.
        TicketAdapter adapter = new TicketAdapter(getActivity(), 0, entries);
        list.setAdapter(adapter);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Zero side margin, so the list fills the frame.
        int sideMargin = 0;
        lp.setMargins(sideMargin, 0, sideMargin, 0);
        list.setLayoutParams(lp);

    }

    /**
     * Picks the ticket whose getTicketsId() matches ticketId; if none matches, ticket keeps its
     * previous value. Then it rebuilds entries as a header placeholder plus one row per unit and
     * dates the used rows from the end. Example: inventory 3 and used 2 give 6 entries; a history
     * with changeTo -2 dates entries 5 and 4, and rows 1 to 3 stay undated.
     */
    private void loadTickets() {

        // 選択したチケットをセット
        for (TicketList.Ticket target : RootActivityImpl.accountHelper.getTickets()) {
            if (target.getTicketsId() == ticketId) {
                ticket = target;
                break;
            }
        }

        // entries is initialised at declaration, so this branch replaces it with a fresh list on
        // every call instead of reusing the old one.
        if (entries != null) {
            entries.clear();
            entries = null;

            entries = new ArrayList<DetailRow>();
        }

        // 先頭行はヘッダー
        DetailRow mainRow = new DetailRow();
        entries.add(mainRow);

        // 全部のチケット数
        int totalQuantity = ticket.getInventoryQuantity() + ticket.getUsedQuantity();

        // Units in inventory and used units each get a row; with a total of 0 only the header
        // remains.
        for (int i = 0; i < totalQuantity; i++) {
            DetailRow entry = new DetailRow();
            entries.add(entry);
        }

        // 使用済み履歴
        int n = entries.size() - 1;
        for (TicketList.TicketHistory history : ticket.getHistories()) {
            // Positive changes are skipped; a change of 0 passes the test but stamps nothing
            // because its absolute value is 0.
            if(history.getChangeTo() > 0) continue;

            int lCount = Math.abs(history.getChangeTo());
            for (int j = 0; j < lCount; j++) {
                // A new Date is built from the millisecond value, so each row holds its own Date
                // object.
                entries.get(n).date = new Date(history.getCreated().getTime());
                n--;
            }
        }
    }

    /**
     * Because loadTickets swapped entries for a new list, the adapter still wraps the old one;
     * clearing it and adding all new rows makes both lists hold the same rows before the redraw.
     */
    public void refreshTickets() {
        loadTickets();
        TicketAdapter adapter = (TicketAdapter)list.getAdapter();
        adapter.clear();
        adapter.addAll(entries);
        adapter.notifyDataSetChanged();

        // Ends the pull-to-refresh animation once the data is shown.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets the adapter accept image results again.
        paused = false;

        if (activity != null) {
            // Configures the shared navigation bar icons and click handlers for this screen and
            // hides the footer, all through the hosting activity.
            activity.clearPending();
            if (activity.navigationFragment != null) {
                activity.navigationFragment.setLeftIcon(1);
                activity.navigationFragment.setLeftClickListener(1);
                activity.navigationFragment.setRightIcon(2);
                activity.navigationFragment.setRightClickListener(2);
            }

            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops the view tree so the posted runnable in run() skips binding if it fires after
        // destruction.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    /**
     * Executed on the background thread started in onCreateView; it waits 400 ms, then posts the
     * binding to the main thread because views may only be touched there.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If onDestroy already cleared the layout, binding and marking read are
                    // skipped, but the loading indicator is still turned off.
                    if (rootLayout != null) {
                        bindViews();
                        markRead();
                    }

                    activity.showLoading(false);
                }
            });
        } catch (Exception e) {
        }
    }

	/*------------------------------------------------------*
     * BARCODE(QRCODE)
	 *------------------------------------------------------*/

    private Bitmap createQrBitmap(String text, BarcodeFormat format, int width, int height)
            throws WriterException {

        // A null payload gives a null bitmap, which leaves the ImageView empty.
        if(null == text){ return null; }

        // Hints are passed only when a character needs more than one byte; otherwise hints stays
        // null and the writer uses its default character set.
        String encoding = guessAppropriateEncoding(text);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // An IllegalArgumentException for an unsupported format becomes a null bitmap, while
            // WriterException propagates to the caller.
            result = writer.encode(text, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // The matrix size is read back instead of reusing the requested width and height, because
        // the writer may return a different size.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        // Pixels are stored row by row; with w = 1450, point (3, 2) lands at index 2 * 1450 + 3 =
        // 2903.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(w, h, bitmapConfig);
        // The stride equals the width because each row of the array is exactly one bitmap row.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as one character is above 0xFF and null otherwise; for "1234:56"
     * every character is below 0xFF, so it returns null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }


	/*------------------------------------------------------*
	 * TicketAdapterクラス
	 *------------------------------------------------------*/

    public class TicketAdapter extends ArrayAdapter<DetailRow> implements Runnable, PalletImageManager.ResultListener {
        /**
         * Inflates the per-position container layout that getView fills.
         */
        private LayoutInflater inflater;
        /**
         * Holds the image delivered by loader for the header, not the generated barcode; run()
         * replaces it with a scaled copy.
         */
        Bitmap barcodeBitmap;
        PalletImageManager loader;
        /**
         * Refers to the most recently built header image view; each buildHeader call replaces it,
         * and run() posts the loaded image into it.
         */
        ImageView imageView;

        public TicketAdapter(Context context, int resource, List<DetailRow> objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // maintenanceMode is enabled and this adapter is the listener, so onResult may receive
            // the "maintenance" key as well as images.
            loader = new PalletImageManager(getActivity());
            loader.maintenanceMode = true;
            loader.setListener(this);
        }

        /**
         * Called from getView for position 0 on every redraw, so the header and its barcode are
         * rebuilt and the top image is requested again each time.
         */
        private LinearLayout buildHeader() {
            LinearLayout root = new LinearLayout(getActivity());
            root.setOrientation(LinearLayout.VERTICAL);

            imageView = new ImageView(getActivity());

            // A positive top image id is loaded asynchronously and arrives through onResult;
            // otherwise a local file under the common URL path is decoded synchronously, with id
            // -2 selecting the sample image.
            if (ticket.getTopImageId() > 0) {
                String  id = String.valueOf(ticket.getTopImageId());
                loader.loadImage(getActivity(),"id="+id, id);

            } else {
                String url = "ticket/ticket_mv_default.png";
                if (ticket.getId() == -2) {
                    url = "ticket/sample_mv.png";
                }
                AppPreferences preferences = AppPreferences.getInstance(activity.getApplicationContext());
                File file = new File(preferences.getUrlCommon() + url);
                String path = file.getAbsolutePath();
                // decodeFile returns null when the file is missing or unreadable, leaving the
                // image view empty.
                Bitmap topBitmap = BitmapFactory.decodeFile(path);
                imageView.setImageBitmap(topBitmap);

            }

            LinearLayout.LayoutParams imageparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(imageparam);
            root.addView(imageView);

            // Title
            FrameLayout overFrame = new FrameLayout(getActivity());

            LinearLayout header = new LinearLayout(getActivity());
            header.setOrientation(LinearLayout.VERTICAL);
            header.setBackgroundColor(0xffffffff);

            // Example: a name of Coffee with 3 in inventory and 2 used fills TICKETTITLE with
            // Coffee and NUM with 5.
            int totalCount = ticket.getInventoryQuantity() + ticket.getUsedQuantity();
            String value = getResources().getString(R.string.ticket_title_format);
            value = value.replace("TICKETTITLE", ticket.getName());
            value = value.replace("NUM", String.valueOf(totalCount));

            int margin;
            TextView title = new TextView(getActivity());
            title.setTextColor(Color.rgb(233, 33, 20));
            // Text sizes use points, not scaled pixels.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setText(value);
            margin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
            LinearLayout.LayoutParams titlep = new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            titlep.gravity = Gravity.CENTER_HORIZONTAL;
            titlep.topMargin = margin;
            title.setLayoutParams(titlep);
            header.addView(title);

            // Fills the validity-period line from the start and end dates.
            value = expiryText(ticket.getAvailableAt(), ticket.getExpiredAt()).toString();

            TextView expired = new TextView(getActivity());
            expired.setTextColor(Color.rgb(156, 156, 156));
            expired.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
            expired.setText(value);
            margin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
            LinearLayout.LayoutParams expirep = new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            expirep.gravity = Gravity.CENTER_HORIZONTAL;
            expirep.topMargin = margin;
            expired.setLayoutParams(expirep);
            header.addView(expired);

            // Unlike the title, this count shows only the units still in inventory.
            value = getResources().getString(R.string.ticketnum_format_pattern2);
            value = value.replace("NUM", String.valueOf(ticket.getInventoryQuantity()));

            TextView numbers = new TextView(getActivity());
            numbers.setBackgroundResource(R.drawable.ticket_num_bg);
            numbers.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
            numbers.setGravity(Gravity.CENTER);
            numbers.setText(value);
            // Reuses margin, which still holds the 2 dp value computed for the expiry line.
            numbers.setPadding(0, margin, 0, margin);
            int margiin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
            int margiinbotom = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
            // Widths here and below are fractions of activity.getDensity(); this badge takes a
            // quarter of it.
            LinearLayout.LayoutParams numl = new LinearLayout.LayoutParams(
                    (int) (0.25 * activity.getDensity()),
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            numl.gravity = Gravity.CENTER_HORIZONTAL;
            numl.topMargin = margiin;
            numl.bottomMargin = margiinbotom;
            numbers.setLayoutParams(numl);
            header.addView(numbers);

            int headermargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            int headermargiin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            FrameLayout.LayoutParams headerp = new FrameLayout.LayoutParams(
                    (int) (0.95 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
            headerp.gravity = Gravity.CENTER_HORIZONTAL;
            headerp.topMargin = headermargin;
            headerp.bottomMargin = headermargiin;
            header.setLayoutParams(headerp);
            header.setClickable(false);
            overFrame.addView(header);

            // The sample ticket gets an extra label centred over the header card.
            if (ticket.getId() == -2) {
                TextView tag = new TextView(getActivity());
                tag.setTextSize(TypedValue.COMPLEX_UNIT_PT, 13);
                tag.setTextColor(Color.BLACK);
                tag.setText(getResources().getString(R.string.ticket_sample_tag));

                FrameLayout.LayoutParams tagp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                tagp.gravity = Gravity.CENTER;
                tag.setLayoutParams(tagp);
                overFrame.addView(tag);

            }

            root.addView(overFrame);

            // Barcode
            FrameLayout barframe = new FrameLayout(getActivity());
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                    (int) activity.getDensity(), (int) (0.25 * activity.getDensity()));
            barframe.setLayoutParams(fp);
            barframe.setBackgroundColor(Color.WHITE);

            // The barcode payload is the user id, a colon, and the ticket id, for example user
            // 1234 and ticket 56 give "1234:56".
            String barcode = RootActivityImpl.userInfo.getUserId()
                    + ":" + String.valueOf(ticket.getId());

            // Barcode の Image Viewのセット
            ImageView imageView = new ImageView(getActivity());
            try {
                Bitmap bmp = null;
                // The sample ticket shows a stored image; other tickets get a CODE_128 barcode
                // generated at 1450 x 250 by createQrBitmap.
                if (ticket.getId() == -2) {
                    AppPreferences preferences = AppPreferences.getInstance(activity.getApplicationContext());
                    File file = new File(preferences.getUrlCommon() + "ticket/sample_barcode.png");
                    String path = file.getAbsolutePath();
                    bmp = BitmapFactory.decodeFile(path);

                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    // fp is replaced here, so the frame keeps the params it was given above while
                    // the image view gets these new ones.
                    fp = new FrameLayout.LayoutParams(
                            (int) (0.8 * activity.getDensity()), (int) (0.2 * activity.getDensity()));

                } else {
                    bmp = createQrBitmap(barcode, BarcodeFormat.CODE_128, 1450, 250);

                    fp = new FrameLayout.LayoutParams(
                            (int) activity.getDensity(), (int) (0.15 * activity.getDensity()));

                }
                imageView.setImageBitmap(bmp);

            } catch (WriterException e) {
            }

            // Gravity is set on whichever params object fp holds at this point.
            fp.gravity = Gravity.CENTER;
            imageView.setLayoutParams(fp);
            barframe.addView(imageView);
            // A tap on the barcode opens TicketBarcodeDialog with the ticket id as a string; the
            // sample ticket passes a fixed string instead.
            barframe.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    String id = String.valueOf(ticket.getId());
                    if (ticket.getId() == -2) {
                        id = "xxxxxx";
                    }
                    bundle.putString("TICKET_ID", id);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    tagFragment = TicketBarcodeDialog.newInstance();

                    tagFragment.setArguments(bundle);
                    tagFragment.show(ft, "Tag");
                }
            });

            // ダミー空間
            ImageView padding = new ImageView(getActivity());
            // The barcode frame goes below the title card, followed by an empty ImageView used as
            // spacing.
            root.addView(barframe);
            root.addView(padding);
            root.setBackgroundColor(Color.TRANSPARENT);

            return root;
        }

        /**
         * index is the list position, so rows are numbered from 1 to the total quantity; a
         * non-null date marks a used unit and adds the stamp.
         */
        private LinearLayout buildRow(int index, Date date) {
            LinearLayout root = new LinearLayout(getActivity());
            root.setOrientation(LinearLayout.HORIZONTAL);

            // Sequencial
            TextView stub = new TextView(getActivity());
            stub.setTextColor(Color.WHITE);
            stub.setGravity(Gravity.CENTER);
            stub.setText(String.valueOf(index));
            AssetManager as = getActivity().getAssets();
            // The typeface is created from assets on every row build.
            Typeface tf = Typeface.createFromAsset(as, "fonts/OSP-DIN.ttf");
            stub.setTypeface(tf);
            stub.setTextSize(TypedValue.COMPLEX_UNIT_PT, 28);

            int topMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            int bottomMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            LinearLayout.LayoutParams stubLayout = new LinearLayout.LayoutParams(
                    (int) (0.15 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
            stubLayout.topMargin = topMargin;
            stubLayout.bottomMargin = bottomMargin;
            stub.setLayoutParams(stubLayout);
            root.addView(stub);

            // Body
            FrameLayout body = new FrameLayout(getActivity());

            LinearLayout frame = new LinearLayout(getActivity());
            frame.setOrientation(LinearLayout.VERTICAL);

            int frameHeaderMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
            int frameHeaderMargin1 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            int frameHeaderMargin2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

            // The title text below depends only on the ticket name.
            String remaining = String.valueOf(ticket.getInventoryQuantity() + ticket.getUsedQuantity());
            String value = getResources().getString(R.string.ticket_per_title_format);
            value = value.replace("TICKETTITLE", ticket.getName());

            TextView frameTitle = new TextView(getActivity());
            frameTitle.setGravity(Gravity.CENTER_VERTICAL);
            frameTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
            frameTitle.setBackgroundResource(R.drawable.ticket_detail_title_bg);
            frameTitle.setTextColor(Color.rgb(44, 44, 44));
            frameTitle.setPadding(frameHeaderMargin1, frameHeaderMargin,
                    0, frameHeaderMargin2);
            frameTitle.setText(value);
            LinearLayout.LayoutParams frametitlep = new LinearLayout.LayoutParams(
                    (int) (0.82 * activity.getDensity()), LayoutParams.WRAP_CONTENT);
            frametitlep.topMargin = frameHeaderMargin;
            frameTitle.setLayoutParams(frametitlep);
            frame.addView(frameTitle);

            int expiredHeaderMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
            int expiredHeaderMargin0 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            int expiredHeaderMargin00 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
            // Every row repeats the ticket's validity period.
            value = expiryText(ticket.getAvailableAt(), ticket.getExpiredAt()).toString();

            TextView frameExpired = new TextView(getActivity());
            frameExpired.setGravity(Gravity.CENTER_VERTICAL);
            frameExpired.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
            frameExpired.setBackgroundResource(R.drawable.ticket_detail_expired_bg);
            frameExpired.setTextColor(Color.WHITE);
            frameExpired.setPadding(expiredHeaderMargin0, expiredHeaderMargin,
                    0, expiredHeaderMargin00);
            frameExpired.setText(value);
            LinearLayout.LayoutParams frameExpiredp = new LinearLayout.LayoutParams(
                    (int) (0.82 * activity.getDensity()), LayoutParams.WRAP_CONTENT);
            frameExpiredp.bottomMargin = expiredHeaderMargin00;
            frameExpired.setLayoutParams(frameExpiredp);
            frame.addView(frameExpired);

            int frameMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
            int frameMargin2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
            FrameLayout.LayoutParams frplayoutParams = new FrameLayout.LayoutParams(
                    (int) (0.85 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
            frplayoutParams.gravity = Gravity.CENTER_VERTICAL;
            frplayoutParams.topMargin = frameMargin;
            frplayoutParams.bottomMargin = frameMargin2;
            frame.setLayoutParams(frplayoutParams);
            body.addView(frame);

            // Only rows dated by loadTickets, that is the used units, receive a stamp.
            if (date != null) {
                LinearLayout hanko = buildStamp(date);
                int marginRight = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
                FrameLayout.LayoutParams stampParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                stampParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                stampParams.rightMargin = marginRight;
                hanko.setLayoutParams(stampParams);
                body.addView(hanko);
            }

            root.addView(body);

            // Divider
            if (index != 1) {
                // Every row except the first gets the dotted background that serves as a divider
                // from the row above.
                root.setBackgroundResource(R.drawable.ticket_dotted_line);
            }

            return root;

        }

        /**
         * Builds the used-date stamp with the date text above the stamp image.
         */
        private LinearLayout buildStamp(Date date) {
            LinearLayout stamp = new LinearLayout(getActivity());
            stamp.setOrientation(LinearLayout.VERTICAL);
            ImageView hanko = new ImageView(getActivity());
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            TextView textView = new TextView(getActivity());
            textView.setTextColor(Color.rgb(216, 41, 6));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
            // YEAR % 100 keeps the last two digits and %02d pads each part, so month index 2
            // becomes "03" after the +1 for the zero-based Calendar.MONTH.
            textView.setText(String.format("%02d", (cal.get(Calendar.YEAR) % 100)) + ". "
                            + String.format("%02d", cal.get(Calendar.MONTH) + 1) + ". "
                            + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))
            );
            stamp.addView(textView);

            AppPreferences preferences = AppPreferences.getInstance(activity.getApplicationContext());
            // The stamp image is decoded from the common URL path for each stamped row.
            File file = new File(preferences.getUrlCommon() + "ticket/ticket_hanko_finished_small.png");
            String path = file.getAbsolutePath();
            Bitmap topBitmap = BitmapFactory.decodeFile(path);
            hanko.setImageBitmap(topBitmap);
            stamp.addView(hanko);

            return stamp;
        }

        /**
         * Without a start date, pattern2 is filled with the expiry date through YYYY, MM and DD;
         * with one, pattern1 takes the start date in the upper-case tokens and the expiry date in
         * the lower-case ones. expiredAt must be non-null because Calendar.setTime throws on null.
         */
        private String expiryText(Date availableAt, Date expiredAt) {

            String format = getResources().getString(R.string.expired_format_pattern1);

            String calendar;
            if (availableAt == null) {
                // 開始日指定なし
                format = getResources().getString(R.string.expired_format_pattern2);
                calendar = format;
            }else{
                // 開始日指定あり
                calendar = format;
            }

            Calendar cal;
            if(availableAt == null){
                // 開始日指定なし
                cal = new GregorianCalendar();
                cal.setTime(expiredAt);

            }else{
                // 開始日指定あり
                cal = new GregorianCalendar();
                cal.setTime(availableAt);

            }

            // String.replace is case-sensitive, so the lower-case tokens survive this pass for the
            // end date; months and days are not zero-padded.
            calendar = calendar.replace("YYYY", String.valueOf(cal.get(Calendar.YEAR)));
            calendar = calendar.replace("MM", String.valueOf(cal.get(Calendar.MONTH) + 1));
            calendar = calendar.replace("DD", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));

            if (availableAt != null)  {

                Calendar calend = new GregorianCalendar();
                calend.setTime(expiredAt);

                calendar = calendar.replace("yyyy", String.valueOf(calend.get(Calendar.YEAR)));
                calendar = calendar.replace("mm", String.valueOf(calend.get(Calendar.MONTH) + 1));
                calendar = calendar.replace("dd", String.valueOf(calend.get(Calendar.DAY_OF_MONTH)));


            }

            return calendar;
        }

        /**
         * Together with isEnabled, this makes no row selectable or clickable as a list item; the
         * barcode frame still reacts through its own listener.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Runs only when the adapter is garbage-collected; it detaches the loader listener and
         * releases the header image and the loaded bitmap.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                loader.setListener(null);
                if (imageView != null) {
                    imageView.setBackground(null);
                    imageView.setImageBitmap(null);
                    imageView = null;
                }

                if (barcodeBitmap != null) {
                    barcodeBitmap.recycle();
                    barcodeBitmap = null;
                }
            }
        }

        /**
         * Counts the fragment's current entries rather than the adapter's internal list; after
         * refreshTickets both hold the same rows.
         */
        @Override
        public int getCount() {
            return entries.size();
        }

        /**
         * Reused container views are emptied and refilled on every call, so no child view carries
         * over between positions. Position 0 keeps a transparent background (color 0), and row
         * positions use the ticket's background color, a hex string such as FFCC00 becoming
         * "#FFCC00"; Color.parseColor throws on an invalid string.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DetailRow entry = getItem(position);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.ticket_data_layout, null);

            LinearLayout ticketLayout = (LinearLayout) convertView.findViewById(R.id.ticketLayout);
            ticketLayout.removeAllViews();

            int color = 0;
            if (position == 0) {
                View v = buildHeader();
                ticketLayout.addView(v);
            } else {
                View v = buildRow(position, entry.date);
                ticketLayout.addView(v);
                color = Color.parseColor("#" + ticket.getBgColor());
            }

            convertView.setBackgroundColor(color);

            return convertView;
        }

        @Override
        public void onResult(Bitmap bitmap, String key) {
            // The maintenance key is forwarded to the callback before the null check, since it
            // comes without an image.
            if(key.equals("maintenance")){
                callback.onMessage(tag, "maintenance", null);
                return;
            }

            if (bitmap == null) {
                return;
            }

            // Results that arrive while the fragment is paused are dropped and not retried.
            if (paused) {
                return;
            }

            this.barcodeBitmap = bitmap;
            // Scaling runs off the main thread; run() posts the result back.
            new Thread(this).start();
        }

        /**
         * Scales the loaded image to a width of activity.getDensity() and keeps its aspect ratio;
         * for example, 1200 x 600 with a value of 600 gives a ratio of 2 and a height of 300. Any
         * exception is swallowed and the image view keeps its old content.
         */
        @Override
        public void run() {
            try {
                // 読み込んだ画像のサイズを変更する
                float ratio = barcodeBitmap.getWidth() / activity.getDensity();
                barcodeBitmap = AppUtils.scaleBitmap(barcodeBitmap, activity.getDensity(),
                        (int)(barcodeBitmap.getHeight() / ratio));

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The image view may already be gone if finalize ran first; it is cleared
                        // before the scaled bitmap is set.
                        if (imageView != null) {
                            imageView.setImageBitmap(null);
                            imageView.setImageBitmap(barcodeBitmap);
                        }
                    }
                });

            } catch (Exception e) {
            }
        }
    }


    /**
     * Row model for the list; date stays null for units not yet used and is set only by
     * loadTickets for used units.
     */
    public class DetailRow {
        private Date date;

        public DetailRow() {
            super();
        }
    }
}
