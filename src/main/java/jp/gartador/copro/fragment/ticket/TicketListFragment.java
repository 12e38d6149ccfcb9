/*
 * Shows the account's tickets as a paged table of eight rows per page inside a swipe-to-refresh
 * layout, with a bottom bar holding back and next buttons and a range label. onCreateView inflates
 * the layout once, resets the stored page to 0 and starts this fragment's run on a worker thread,
 * which waits 400 ms and then, on the main thread, builds the table and bar and asks the host for
 * a ticket update. Paging changes pageIndex, stores it in AppPreferences under the activity's
 * appId, then calls refreshRows and updatePageInfo, which both derive the visible range from
 * pageIndex and the list in RootActivityImpl.accountHelper. Each row is a TicketRow that loads its
 * thumbnail asynchronously and scales it on another thread before posting it to the UI. The paused
 * flag makes rows drop thumbnail results that arrive while the fragment is paused.
 */
package jp.gartador.copro.fragment.ticket;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.TicketList;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class TicketListFragment extends AbstractCommonFragment implements  SwipeRefreshLayout.OnRefreshListener, Runnable {
    DisplayMetrics metrics;
    TableLayout ticketTable;
    private final int unsetRow = -1;
    private final int unsetColumn = -1;

    FrameLayout ticketListFrame;

    ScrollView scrollView;
    RelativeLayout rootLayout;
    RootActivityImpl activity;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Builds the layout params for each row that refreshRows adds: MATCH_PARENT in both
     * directions. The row and col arguments are not read, so the -1 values refreshRows passes have
     * no effect on the result.
     */
    private TableLayout.LayoutParams createCellParams(int row, int col) {
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        return params;
    }

    /**
     * Set true in onPause and false in onStart and onResume; TicketRow.onResult reads it and
     * ignores any bitmap that arrives while it is true.
     */
    boolean paused = false;

    /**
     * Only sends "update_ticket" to the host through callback under this fragment's tag; it
     * redraws nothing and leaves the swipe spinner alone, which refresh() handles.
     */
    private void updateTicketList() {
        callback.onMessage(tag, "update_ticket", null);
    }

    /**
     * Runs once on the main thread, posted from run(), and needs rootLayout (from onCreateView)
     * and activity (from onCreate). It adds the empty table to the scroll frame, then the footer
     * image, back button, page label and next button, all aligned to the bottom of rootLayout, and
     * ends with updatePageInfo, which needs those three controls to exist. Rows are added later by
     * refreshRows.
     */
    private void buildLayout() {
        scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        ticketListFrame = (FrameLayout)scrollView.findViewById(R.id.ticket_list_frame);

        // Combined scale used for vertical sizes; with endX 1.5 and endY 1.2 it is 1.8, so the
        // label's bottom margin below becomes (int)(37 * 1.8) = 66 px.
        float factor = activity.getEndY() * activity.getEndX();
        ticketTable = new TableLayout(getActivity());

        int pageIndex = this.pageIndex;
        // 1-based numbers of the first and last ticket on the current page; pageIndex 2 gives 17
        // to 24.
        int startId = (pageIndex * 8) + 1;
        int endId = (pageIndex * 8) + 8;
        if(endId > RootActivityImpl.accountHelper.getTickets().size()) {
        }

        String footerFileName = "news/news_footer_bg.png";
        // The image is read from a local file under the getUrlCommonCommon() prefix. It must exist
        // and decode, because its width and height are read right after.
        Bitmap footerBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + footerFileName).getAbsolutePath());
        // When endX is not 1, both sides are multiplied by endX; a 640x100 image at endX 1.5
        // becomes 960x150.
        if(activity.getEndX() != 1.f) {
            Float scaleRate = (Float)activity.getEndX();
            footerBitmap = AppUtils.scaleBitmap(footerBitmap, scaleRate * footerBitmap.getWidth(), scaleRate * footerBitmap.getHeight());
        }
        RelativeLayout.LayoutParams params ;
        // getDensity() is used here and in TicketRow as a length in pixels: it is the table width,
        // and fractions of it size the row parts. The bottom margin reserves the footer's height
        // below the table, so the last row can scroll clear of the footer image laid over the
        // bottom of rootLayout.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams((int)activity.getDensity(), FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayoutParams.topMargin = (int)(0.f);
        frameLayoutParams.bottomMargin = (int)(footerBitmap.getHeight());
        ticketTable.setLayoutParams(frameLayoutParams);
        ticketListFrame.addView(ticketTable);

        ImageView footerView = new ImageView(getActivity());
        footerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footerView.setImageBitmap(footerBitmap);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom of rootLayout and added after the scroll content, so it draws above
        // the table.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerView.setLayoutParams(params);
        rootLayout.addView(footerView);

        String controllBackFileName = "menu/menu_controll_back.png";
        Bitmap controllBackBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + controllBackFileName).getAbsolutePath());
        // Kept as a local so the next arrow below uses the same scale.
        Float scaleRate = activity.getEndX();
        if(scaleRate != 1.f) {
            controllBackBitmap = AppUtils.scaleBitmap(controllBackBitmap, scaleRate * controllBackBitmap.getWidth(), scaleRate * controllBackBitmap.getHeight());
        }

        // Clicking calls goPreviousPage. The image set here is replaced by updatePageInfo with the
        // enabled or disabled version.
        backButton = new ImageButton(getActivity());
        backButton.setBackground(null);
        backButton.setImageBitmap(controllBackBitmap);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPreviousPage();
            }
        });
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton.setLayoutParams(params);
        rootLayout.addView(backButton);

        pageInfo = new TextView(getActivity());
        pageInfo.setBackground(null);
        pageInfo.setTextColor(Color.BLACK);
        // The int overload is in sp and the product is truncated: endX 1.5 gives 22.
        pageInfo.setTextSize((int)(15 * activity.getEndX()));
        pageInfo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Lifts the label so it sits within the footer bar; with factor 1 the margin is 37 px.
        params.setMargins(0, 0, 0, (int)(37 * factor));
        pageInfo.setLayoutParams(params);
        rootLayout.addView(pageInfo);

        // The disabled image is only a first image; updatePageInfo sets the one matching the
        // current page.
        String controllNextFileName = "menu/menu_controll_next_disabled.png";
        Bitmap controllNextBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + controllNextFileName).getAbsolutePath());
        if(scaleRate != 1.f) {
            controllNextBitmap = AppUtils.scaleBitmap(controllNextBitmap, scaleRate * controllNextBitmap.getWidth(), scaleRate * controllNextBitmap.getHeight());
        }

        nextButton = new ImageButton(getActivity());
        nextButton.setBackground(null);
        nextButton.setImageBitmap(controllNextBitmap);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextPage();
            }
        });
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(params);
        rootLayout.addView(nextButton);

        // Must run last, since it writes to pageInfo and both buttons created above.
        updatePageInfo();
    }

    /**
     * Steps back one page and stores it, but only from page 1 or later. On page 0 nothing changes,
     * yet rows and label are still rebuilt. updatePageInfo also disables the back button on page
     * 0.
     */
    private void goPreviousPage() {
        if (pageIndex > 0) {                // 0-based pageIndex.
            pageIndex -= 1;
            AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);
        }
        refreshRows();
        updatePageInfo();
    }

    /**
     * minIndex is the first ticket number on the current page and maxIndex is 8 past it. With 20
     * tickets: page 0 gives 1 and 9, and 9 <= 20 moves to page 1; page 1 gives 9 and 17, and moves
     * to page 2; page 2 gives 17 and 25 > 20, and returns with no redraw. With exactly 9 tickets
     * page 0 advances to a page holding ticket 9; with 8 it stays.
     */
    private void goNextPage() {
        int minIndex = (pageIndex * 8) + 1;
        int count = RootActivityImpl.accountHelper.getTickets().size();
        int maxIndex = minIndex + 8;
        if (maxIndex > count) {
            return;
        }
        if (minIndex < count) {
            pageIndex += 1;
            AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);
        }
        refreshRows();
        updatePageInfo();
    }

    /**
     * Rebuilds the table for pageIndex by dropping every row and creating one new TicketRow per
     * ticket in range. With 20 tickets on page 2, minIndex 17 and maxIndex clamps to 20, n becomes
     * 3, then 4, then 16 + 4 = 20, so i runs 16 to 19: four rows for tickets 17 to 20.
     */
    private void refreshRows() {
        ticketTable.removeAllViews();
        // Asks the VM to collect the rows just removed; TicketRow.finalize detaches the loader and
        // recycles the thumbnail bitmap.
        System.gc();

        int minIndex = (pageIndex * 8) + 1;
        int maxIndex = (pageIndex * 8) + 8;
        int count = RootActivityImpl.accountHelper.getTickets().size();
        if (maxIndex > count) {
            maxIndex = count;
        }
        if (minIndex > maxIndex) {
            minIndex = maxIndex;
        }
        // number of rows on this page, shifted to an absolute end index
        int n = maxIndex - minIndex;
        // On a full first page minIndex is 1 and maxIndex 8, so n is 7 and becomes 8. With no
        // tickets both indexes are 0 and n stays 0.
        n = (maxIndex == minIndex && minIndex != 0) ? 1 : (minIndex != 0) ? (n + 1) : (n);

        n = (pageIndex * 8) + n;
        // i is a 0-based index into getTickets, so ticket number minIndex is i = minIndex - 1; i <
        // count keeps every read inside the list.
        for (int i = minIndex - 1; i < n && i < count; i++) {
            // With no tickets minIndex collapses to 0, so the loop starts at -1; that index is
            // skipped here and the loop then ends at i = 0.
            if (i < 0) continue;
            TicketRow row = new TicketRow(getActivity());
            TableRow tableRow = row.bindRow(i);
            // Each ticket gets a fresh TicketRow; bindRow fills it and returns the same object.
            ticketTable.addView(tableRow, createCellParams(unsetRow, unsetColumn));
        }
        ticketTable.invalidate();
    }

    /**
     * Created in buildLayout; updatePageInfo dereferences all three, so it cannot run before
     * buildLayout.
     */
    TextView pageInfo;
    ImageButton backButton;
    ImageButton nextButton;
    /**
     * 0-based current page with eight tickets per page. It is saved per appId on each page change,
     * onCreateView resets the saved value to 0 on first creation, and onResume reloads it.
     */
    int pageIndex = 0;
    /**
     * Writes the "first～last" label with the total count, and sets each button's enabled state and
     * image from the same clamped range. With 20 tickets on page 2 the range is 17～20; with none
     * it is 0～0.
     */
    private void updatePageInfo() {
        int minIndex = (pageIndex * 8) + 1;
        int maxIndex = (pageIndex * 8) + 8;
        int count = RootActivityImpl.accountHelper.getTickets().size();
        if (maxIndex > count) {
            maxIndex = count;
        }
        if (minIndex > maxIndex) {
            minIndex = maxIndex;
        }

        // Resource strings placed before and after the total count in the label.
        String beforeStr = resources.getString(R.string.table_unit_before);
        String afterStr = resources.getString(R.string.table_unit_after);

        String sourceTxt = minIndex
                + "～"
                + maxIndex
                + "（"
                + beforeStr
                + " "
                + count
                + " "
                + afterStr
                + "）";
        // When the default locale string contains "ja" or "th", or equals "zh_TW" or "yo", the
        // label is rebuilt without spaces around the count; every other locale keeps the spaced
        // form.
        boolean isEnglish = Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().equals("yo");
        if (isEnglish) {
            sourceTxt = minIndex
                    + "～"
                    + maxIndex
                    + "（"
                    + beforeStr
                    + count
                    + afterStr
                    + "）";
        }
        pageInfo.setText(sourceTxt);

        // The back button is disabled, with the disabled image, only on page 0.
        String backFileName = pageIndex == 0 ? "menu/menu_controll_back_disabled.png" : "menu/menu_controll_back.png";
        if (pageIndex == 0) {
            backButton.setEnabled(false);
        }else{
            backButton.setEnabled(true);
        }
        final String backFileNameNonLocal = backFileName;
        String backControllBackName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + backFileNameNonLocal;
        // Same path scheme as in buildLayout; the file must decode, because its size is read when
        // scaleRate is not 1.
        Bitmap backControllBackBitmap = BitmapFactory.decodeFile(new File(backControllBackName).getAbsolutePath());
        Float scaleRate = activity.getEndX();
        if(scaleRate != 1.f) {
            backControllBackBitmap = AppUtils.scaleBitmap(backControllBackBitmap, scaleRate * backControllBackBitmap.getWidth(), scaleRate * backControllBackBitmap.getHeight());
        }
        backButton.setImageBitmap(backControllBackBitmap);

        // Next is disabled when the clamped maxIndex reaches count, meaning this page holds the
        // last ticket: 16 tickets on page 1 give maxIndex 16. With no tickets 0 equals 0, so it is
        // disabled too.
        String nextFileName = maxIndex == count ? "menu/menu_controll_next_disabled.png" : "menu/menu_controll_next.png";
        if (maxIndex == count) {
            nextButton.setEnabled(false);
        }else{
            nextButton.setEnabled(true);
        }
        final String nextFileNameNonLocal = nextFileName;
        String nextControllBackName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + nextFileNameNonLocal;
        // Decodes the path string directly instead of going through File; it is the same path
        // built the line above.
        Bitmap nextControllBackBitmap = BitmapFactory.decodeFile(nextControllBackName);
        if(scaleRate != 1.f) {
            nextControllBackBitmap = AppUtils.scaleBitmap(nextControllBackBitmap, scaleRate * nextControllBackBitmap.getWidth(), scaleRate * nextControllBackBitmap.getHeight());
        }
        nextButton.setImageBitmap(nextControllBackBitmap);
    }

    /**
     * A table row for one ticket that builds itself in bindRow: thumbnail, info column, arrow, and
     * a stamp or sample label over the info column. It is its own image loader listener and its
     * own Runnable, so a downloaded thumbnail goes from onResult to a new thread running run(),
     * which scales it and posts it to the main thread.
     */
    private class TicketRow extends TableRow implements  Runnable, PalletImageManager.ResultListener {
        ImageView thumbnail; //  main icon
        /**
         * Last bitmap from the loader: written in onResult, replaced by its scaled copy in run,
         * shown by the posted runnable, and recycled in finalize.
         */
        Bitmap thumbnailBitmap;
        PalletImageManager loader;

        public TicketRow(Context context) {
            super(context);
            this.loader = new PalletImageManager(getActivity());
            // onResult treats a result named "maintenance" specially and forwards it to the host
            // instead of showing an image.
            this.loader.maintenanceMode = true;
            this.loader.setListener(this);
        }

        /**
         * stamp_type 0 gives the finished stamp with the date drawn over it; any other value gives
         * the expired stamp and date is not read. The date is year modulo 100, month and day as
         * two digits each, joined by ". ", so month 3 becomes 03.
         */
        private FrameLayout createStampView(int stamp_type, Date date) {
            FrameLayout frame = new FrameLayout(getActivity());
            String filename = "";
            if (stamp_type == 0) {
                filename = "ticket/ticket_hanko_finished.png"; // 使用済み
            }else{
                filename = "ticket/ticket_hanko_expired.png";  // 期限切れ
            }
            // Uses the getUrlCommon() prefix, not getUrlCommonCommon(). For stamp_type 0 the
            // bitmap must decode, because its width sets the date's margin.
            Bitmap bitmap =  BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename).getAbsolutePath());
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            // The same endX-scaled margin on all sides of the stamp, 30 px at endX 1.5.
            int margin = (int)(20 * activity.getEndX());
            FrameLayout.LayoutParams stampParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            stampParams.setMargins(margin, margin, margin, margin);
            stampParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(stampParams);
            frame.addView(imageView);

            if (stamp_type == 0) {
                Calendar cal = new GregorianCalendar();
                cal.setTime(date);
                String dateStr = String.format("%02d", cal.get(Calendar.YEAR) % 100) + ". "
                                + String.format("%02d", cal.get(Calendar.MONTH) + 1) + ". "
                                + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));

                TextView dateView = new TextView(getActivity());
                dateView.setTextColor(Color.rgb(216, 41, 6));
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7.f);
                dateView.setText(dateStr);
                // The left margin is a quarter of the stamp width, which shifts the centred date
                // to the right on the stamp.
                int dateMargin = (int)((float)bitmap.getWidth() * 0.25);
                FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                dateParams.setMargins(dateMargin, margin, margin, margin);
                dateParams.gravity = Gravity.CENTER;
                dateView.setLayoutParams(dateParams);
                frame.addView(dateView);
            }
            return frame;
        }

        /**
         * Fills this row from ticket i in getTickets; a null entry returns the row empty. Children
         * are added in column order: thumbnail, info frame, arrow.
         */
        private TableRow bindRow(int i) {
            TicketList.Ticket ticket = (TicketList.Ticket)RootActivityImpl.accountHelper.getTickets().get(i);
            if (ticket == null) {
                return this;
            }
            final int tickets_id = ticket.getTicketsId();

            // Sizes are fractions of the density length: at 1080, padding is 21 (21.6 truncated)
            // and the square thumbnail cell is 303.
            int padding = (int)((double)activity.getDensity() * 0.02);

            thumbnail = new ImageView(getActivity());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int imageSize = (int)((double)activity.getDensity() * 0.281);

            int thumbId = ticket.getThumbnailImageId();
            // A positive thumbnail id starts an async load keyed "id=<id>", and the thumbnail
            // stays empty until onResult and run deliver it. Any other id shows a local
            // placeholder, and -2 chooses the sample image.
            if (thumbId > 0) {
                String backgroundFileName = String.valueOf(thumbId);
                this.loader.loadImage(getActivity(), "id=" + backgroundFileName, backgroundFileName);
            }
            else {
                String backgroundFileName = "ticket/ticket_list-noimg.png";
                if (thumbId == -2) {
                    backgroundFileName = "ticket/sample_thumbnail.png";
                }
                Bitmap thumbnailBitmap =  BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + backgroundFileName).getAbsolutePath());
                // The local placeholder is scaled to the imageSize square only when endX is not 1.
                if(activity.getEndX() != 1.f) {
                    thumbnailBitmap = AppUtils.scaleBitmap(thumbnailBitmap, (double)imageSize, (double)imageSize);
                }
                thumbnail.setImageBitmap(null);
                thumbnail.setImageBitmap(thumbnailBitmap);
            }

            FrameLayout frameLayout = new FrameLayout(getActivity());
            LinearLayout contents = createInfoLayout(i);

            // Thumbnail cell is imageSize square; the info frame below is 0.54 of the density
            // length wide and fills the row's height.
            LayoutParams contetsLayoutParams = new LayoutParams(imageSize, imageSize);
            contetsLayoutParams.setMargins(padding, padding, padding / 2, padding);
            this.addView(thumbnail, contetsLayoutParams);
            contetsLayoutParams = new LayoutParams((int)((double)activity.getDensity() * 0.54), LayoutParams.MATCH_PARENT);

            contetsLayoutParams.setMargins(padding / 2, padding / 2, padding, padding / 2);
            frameLayout.addView(contents);
            this.addView(frameLayout, contetsLayoutParams);

            String arrowFileName = "/menu/menu_controll_next_disabled.png";
            Bitmap arrowBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + arrowFileName).getAbsolutePath());
            if(activity.getEndX() != 1.f) {
                Float scaleRate = activity.getEndX();
                arrowBitmap = AppUtils.scaleBitmap(arrowBitmap, scaleRate * arrowBitmap.getWidth(), scaleRate * arrowBitmap.getHeight());
            }
            ImageView arrowView = new ImageView(getActivity());
            arrowView.setImageBitmap(arrowBitmap);
            // The arrow cell is exactly the size of the arrow bitmap after scaling.
            LayoutParams arrowParams = new LayoutParams(arrowBitmap.getWidth(), arrowBitmap.getHeight());
            arrowParams.rightMargin = (int)((double)activity.getDensity() * 0.03);
            arrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            this.addView(arrowView, arrowParams);

            // Expired tickets, or those with no stock left, get the used background and a stamp.
            // It is the finished stamp only when stock is exactly 0 and there is history; its date
            // is the created time of the last history entry. Otherwise it is the expired stamp,
            // and the current date passed along is not used.
            if (ticket.isExpired() || ticket.getInventoryQuantity() <= 0) {
                this.setBackgroundResource(R.drawable.ticket_used_bg);

                boolean isFinished = ticket.getInventoryQuantity() == 0 && ticket.getHistories().size() > 0;
                int stampType = isFinished ? 0 : 1;
                Date date = null;
                if (stampType == 0) {
                    TicketList.TicketHistory ticketHistory = (TicketList.TicketHistory)ticket.getHistories().get(ticket.getHistories().size() - 1);
                    date = ticketHistory.getCreated();
                }
                else {
                    date = new Date();
                }
                FrameLayout stampFrame = createStampView(stampType, date);
                frameLayout.addView(stampFrame);
            }
            else {
                this.setBackgroundResource(R.drawable.ticket_list_bg);
                // Active tickets whose id is -2 get a centred red sample label over the info
                // column.
                if (ticket.getId() == -2) {
                    TextView sampleText = new TextView(getActivity());
                    sampleText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 15.f);
                    sampleText.setTextColor(Color.rgb(233, 33, 20));
                    String sampleLabel = getResources().getString(R.string.ticket_sample_tag);
                    sampleText.setText(sampleLabel);
                    FrameLayout.LayoutParams sampleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    sampleParams.gravity = Gravity.CENTER;
                    sampleText.setLayoutParams(sampleParams);
                    frameLayout.addView(sampleText);
                }
            }

            // Clicking sends a "ticket" JSON request with the captured ticket id through the
            // activity and logs "move_ticket_detail" with a TICKET_ID bundle through the callback.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle params = new Bundle();
                    params.putInt("TICKET_ID", tickets_id);

                    activity.sendJsonRequest("ticket", String.valueOf(tickets_id));

                    callback.onLog(tag, "move_ticket_detail", params);
                }
            });
            return this;
        }

        /**
         * Called as (availableAt, expiredAt). With to null it fills pattern2's YYYY, MM and DD
         * from from. Otherwise pattern3 gets YYYY, MM and DD from to, then yyyy, mm and dd from
         * from; the replacements are case-sensitive, so the first pass leaves the lower-case keys.
         * Month and day are not padded: month 3 gives "3". from must be non-null in both cases,
         * since it is passed to Calendar.setTime.
         */
        private String formatExpiry(Date to, Date from) {
            String fromLabel = getResources().getString(R.string.expired_format_pattern2);
            String periodLabel = getResources().getString(R.string.expired_format_pattern3);

            String resLabel;
            if (to == null) {
                resLabel = fromLabel;
            }
            else {
                resLabel = periodLabel;
            }

            Calendar cal = new GregorianCalendar();
            if (to != null) {
                cal.setTime(to);
            }
            else {
                cal.setTime(from);
            }

            resLabel = resLabel.replace("YYYY", String.valueOf(cal.get(Calendar.YEAR)))
                    .replace("MM", String.valueOf(cal.get(Calendar.MONTH) + 1))
                    .replace("DD", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));

            if (to != null) {
                cal = new GregorianCalendar();
                cal.setTime(from);

                resLabel = resLabel.replace("yyyy", String.valueOf(cal.get(Calendar.YEAR)))
                        .replace("mm", String.valueOf(cal.get(Calendar.MONTH) + 1))
                        .replace("dd", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            }
            return resLabel;
        }

        /**
         * Builds the info column top to bottom: title, available count, and a frame holding the
         * validity period.
         */
        private LinearLayout createInfoLayout(int i) {
            TicketList.Ticket ticket = (TicketList.Ticket)RootActivityImpl.accountHelper.getTickets().get(i);
            if (ticket == null) {
                return this;
            }
            float factor = activity.getEndY() * activity.getEndX();

            LinearLayout contents = new LinearLayout(getActivity());
            contents.setOrientation(LinearLayout.VERTICAL);

            // The title number is the total issued, stock plus used: 3 left and 2 used gives NUM
            // 5.
            int ticketNum = ticket.getInventoryQuantity() + ticket.getUsedQuantity();

            String title = getResources().getString(R.string.ticket_title_format)
                    .replace("TICKETTITLE", ticket.getName())
                    .replace("NUM", String.valueOf(ticketNum));

            final TextView titleView = new TextView(getActivity());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7.f);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextColor(Color.rgb(68, 68, 68));
            // Trimming to three lines needs the measured width, so it runs after the first layout
            // pass. The listener removes itself first so later layouts do not trim again.
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    AppUtils.ellipsize(titleView, 3, TextUtils.TruncateAt.END);
                }
            });

            titleView.setText(title);

            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bodyParams.topMargin = (int)(10 * factor);
            titleView.setLayoutParams(bodyParams);
            contents.addView(titleView);
            titleView.invalidate();
            // Available count from stock only, filled into the NUM key.
            String available = getResources().getString(R.string.ticketnum_format_pattern1).replace("NUM", String.valueOf(ticket.getInventoryQuantity())); // 利用可能枚数

            TextView availableView = new TextView(getActivity());
            availableView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5.f);
            availableView.setSingleLine(true);
            availableView.setTextColor(Color.rgb(93, 93, 93));
            availableView.setText(available);
            bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bodyParams.topMargin = (int)(10 * factor);
            availableView.setLayoutParams(bodyParams);
            contents.addView(availableView);
            availableView.invalidate();

            FrameLayout frame = new FrameLayout(getActivity());
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // The period frame is 0.67 of the density length wide.
            frame.setLayoutParams(new LinearLayout.LayoutParams((int)((double)activity.getDensity() * 0.67), LinearLayout.LayoutParams.MATCH_PARENT));

            TextView expiredAtView = new TextView(getActivity());
            expiredAtView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5.f);
            expiredAtView.setTextColor(Color.rgb(156, 156, 156));
            expiredAtView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            String expired = formatExpiry(ticket.getAvailableAt(), ticket.getExpiredAt());
            expiredAtView.setText(expired);
            FrameLayout.LayoutParams expiredParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            expiredParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            expiredParams.bottomMargin = (int)((double)activity.getDensity() * 0.011);
            // 20 * factor plus 1% of the density length: factor 1 and 1080 give 20 + 10.8, stored
            // as 30.
            expiredParams.rightMargin = (int)((float)20 * factor + (double)activity.getDensity() * 0.01);
            expiredAtView.setLayoutParams(expiredParams);
            frame.addView(expiredAtView);

            contents.addView(frame);
            return contents;
        }

        /**
         * Handles each loader result. The name "maintenance" is passed to the host and ends here;
         * a null bitmap, or a paused fragment, drops the result. Otherwise the bitmap is stored
         * and a new thread runs this row's run() to scale it.
         */
        @Override
        public void onResult(Bitmap origin, String backgroundFileName) {
            if (backgroundFileName.equals("maintenance")) {
                callback.onMessage(tag, "maintenance",null);
                return;
            }

            if(origin == null) return;

            if (paused) return;

            this.thumbnailBitmap = origin;

            new Thread(this).start();
        }

        /**
         * Detaches the loader listener, clears the thumbnail view and recycles the bitmap.
         * super.finalize is inside try so this cleanup still runs in finally if it throws.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                this.loader.setListener(null);
                if(thumbnail != null){
                    thumbnail.setBackground(null);
                    thumbnail.setImageBitmap(null);
                    thumbnail = null;
                }
                if(thumbnailBitmap != null){
                    thumbnailBitmap.recycle();
                    thumbnailBitmap = null;
                }
            }
        }

        /**
         * Scales the downloaded bitmap to fit the thumbSize square by the smaller ratio, then
         * multiplies by a factor that falls as density rises: 3 up to 540, 2 up to 800, 1.5 above.
         * At 1080, thumbSize is 303; a 600x400 bitmap gets min(0.505, 0.7575) = 0.505 and then
         * 1.5, giving about 454x303.
         */
        @Override
        public void run() {
            try {
                int thumbSize = (int)((double)activity.getDensity() * 0.281);
                float scaleWidth  = ((float)thumbSize / thumbnailBitmap.getWidth());
                float scaleHeight = ((float)thumbSize / thumbnailBitmap.getHeight());
                float density = activity.getDensity();

                float density_scale_factor = 1.f;
                if (density <= 540) {
                    density_scale_factor = 3.0f;
                }
                else if (density <= 800 && density > 540) {
                    density_scale_factor = 2.0f;
                }
                else {
                    density_scale_factor = 1.5f;
                }

                float scaleFactor = Math.min(scaleWidth, scaleHeight);
                // The factor is 0 only when thumbSize truncates to 0, and then the bitmap is left
                // as is.
                if (scaleFactor != 0.f) {
                    double scaleWidthF = scaleFactor * thumbnailBitmap.getWidth() * density_scale_factor;
                    double scaleHeightF = scaleFactor * thumbnailBitmap.getHeight() * density_scale_factor;

                    thumbnailBitmap = AppUtils.scaleBitmap(thumbnailBitmap, scaleWidthF, scaleHeightF);
                }

                // Views may only be touched on the main thread, so the result is posted there. The
                // null check covers a row whose finalize has already cleared thumbnail.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(thumbnail != null) {
                            thumbnail.setImageBitmap(null);
                            thumbnail.setImageBitmap(TicketRow.this.thumbnailBitmap);
                        }
                    }
                });
            } catch(Exception e) {}
        }
    }

    /**
     * Entry point for the host after ticket data changes: it redraws the current page and label,
     * then stops the swipe spinner if it is showing. It needs buildLayout to have run.
     */
    public void refresh() {
        refreshRows();
        updatePageInfo();

        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    Resources resources;

    /**
     * Sets the tag sent with every callback message, caches the activity and the resources that
     * updatePageInfo reads, and shows the loading state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.tag = "TicketListFragment";
        activity = (RootActivityImpl)getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();
        resources = getActivity().getResources();

        activity.showLoading(true);
    }

    /**
     * rootLayout outlives view recreation: when it exists, it is detached from its old parent and
     * returned again. Only the first creation with no saved state inflates it, hooks up swipe
     * refresh, resets the saved page to 0 and starts the build thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        }
        else
        {
            if (savedInstanceState == null) {
                rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_ticket_list, null);
                rootLayout.setBackgroundColor(Color.WHITE);
                swipeRefresh = (SwipeRefreshLayout)rootLayout.findViewById(R.id.ticket_list_swipe);
                swipeRefresh.setOnRefreshListener(this);
                AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, 0);

                new Thread(this).start();
            }
        }

        return rootLayout;
    }

    /**
     * Empties rootLayout and drops the reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    /**
     * A swipe only asks the host for new data; the spinner keeps running until refresh() stops it.
     */
    @Override
    public void onRefresh() {
        updateTicketList();
    }

    /**
     * Clears paused, sets the navigation icons and listeners, hides the footer and reloads the
     * saved page. A non-negative leftNavigation or rightNavigation selects a nav icon at position
     * 0 or 1; a negative one falls back to left 0 or right 2. Rows are redrawn only if the table
     * already has rows, so a resume before buildLayout never touches a null table.
     */
    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        if (activity != null) {
            activity.clearPending();

            if(activity.navigationFragment != null) {
                if((this.leftNavigation) >= 0) {
                    activity.navigationFragment.setNavIcon((this.leftNavigation), 0);
                    activity.navigationFragment.setNavClickListener((this.leftNavigation), 0);
                } else {
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                }

                if(this.rightNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(this.rightNavigation, 1);
                    activity.navigationFragment.setNavClickListener(this.rightNavigation, 1);
                } else {
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                }
            }
            if(activity.footerFragment != null){
                activity.setFooterVisible(false);
            }

            pageIndex = AppPreferences.getInstance(activity.getApplicationContext()).getPageId(activity.appId);
            if (ticketTable != null && ticketTable.getChildCount() != 0 ) {
                refreshRows();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Body of the worker thread started in onCreateView: after 400 ms it posts layout building,
     * the ticket update request and header display to the main thread. An interrupt or any other
     * exception is caught, and then nothing is posted.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                    updateTicketList();

                    if(activity != null && activity.navigationFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch(Exception e) {}
    }
}
