/*
 * Drives a RecyclerView of swipeable shop rows for editing, where the user can reorder shops by
 * dragging and delete them after confirming. Each row's layout sizes are set in code from a pixel
 * unit derived from display density, and its icons are decoded from image files under a path the
 * preferences return. Touching a row's handle passes the holder to the HolderListener, and each
 * move swaps two entries in the shared list and reports the list to the ListChangeListener.
 * Confirming a delete clears the shop's user data, removes the row and passes the remaining list
 * back to the activity's edit fragment.
 */
package jp.gartador.copro.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.touch.HolderListener;
import jp.gartador.copro.touch.ListChangeListener;

public class ShopEditAdapter extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter implements ItemMoveListener {

    /**
     * Holds the caller's list by reference. Moves and deletes change this same list, which is then
     * handed to the store and the edit fragment.
     */
    private List<ShopAppInfoList> items;
    /**
     * Assigned only in createShopViewHolder, so it is null until the first holder is created; the
     * delete dialog reads it.
     */
    private Context context;
    private HolderListener listener;
    private ListChangeListener store;
    /**
     * Pixel size of one layout unit, recomputed on each bind.
     */
    int unitPx;
    DisplayMetrics displayMetrics;
    RootActivityImpl activity ;

    public ShopEditAdapter(List<ShopAppInfoList> items, Context context, HolderListener listener, ListChangeListener store) {
        this.items = items;
        this.listener = listener;
        this.store = store;
        // The context must be a RootActivityImpl, or this cast throws.
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the row's views once, and tints the row light gray while its swipe layout is open and
     * clears the tint when it closes.
     */
    public static class ShopEditViewHolder extends RecyclerView.ViewHolder implements SwipeStateListener
    {

        public final SwipeLayout swipeLayout;
        /**
         *     横いっぱい            アイコン            内容
         * */
        public final FrameLayout rowFrame;
        public final FrameLayout textFrame;
        public final FrameLayout deleteFrame;
        public final TextView shopNameText;
        public final TextView deleteText;
        public final ImageView handleIcon;
        public final ImageView minusIcon;
        public final FrameLayout dividerFrame;


        public ShopEditViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            rowFrame = (FrameLayout) itemView.findViewById(R.id.frame_row_edit_shop);
            deleteFrame = (FrameLayout) itemView.findViewById(R.id.frame_delete);
            deleteText = (TextView) itemView.findViewById(R.id.text_delete);
            minusIcon = (ImageView) itemView.findViewById(R.id.img_icon_minus);
            textFrame = (FrameLayout) itemView.findViewById(R.id.frame_text);
            shopNameText = (TextView) itemView.findViewById(R.id.text_shop_name);
            handleIcon = (ImageView) itemView.findViewById(R.id.handle);
            dividerFrame = (FrameLayout) itemView.findViewById(R.id.line);
        }

        @Override
        public void onSwipeOpened() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onSwipeClosed() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void bindRow(final ShopEditViewHolder holder, final int position) {
        final ShopAppInfoList appInfo = items.get(position);
        // Converts 1 dp to pixels, divides by the activity's density2 and truncates. For example,
        // 3.0 px / 1.5 gives 2, and a quotient below 1 gives 0, which sets every sized margin to
        // 0.
        unitPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.density2);

        //行Frame部
        FrameLayout.LayoutParams rowFrameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 66 * unitPx);
        // The row is 66 units tall, so with unitPx 2 it is 132 px.
        holder.rowFrame.setLayoutParams(rowFrameParams);

        //行(通常時)タップ時に強制クローズ
        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row closes an open swipe, which hides the delete button again.
                holder.swipeLayout.close();
            }
        });

        //マイナスアイコン部
        Bitmap minusBmp = BitmapFactory.decodeFile(new File(
                AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_minus.png").getAbsolutePath());
        // Scales the icon by getEndX only when it is not 1; for example, a factor of 2 turns a
        // 20-pixel icon into 40. The file must decode, because the bitmap's width is read right
        // after.
        if (activity.getEndX() != 1) {
            minusBmp = AppUtils.scaleBitmap(minusBmp, minusBmp.getWidth() * activity.getEndX(), minusBmp.getHeight() * activity.getEndX());

        }
        holder.minusIcon.setImageBitmap(minusBmp);

        FrameLayout.LayoutParams minusParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        minusParams.gravity = Gravity.CENTER_VERTICAL;
        minusParams.leftMargin = 10 * unitPx;
        holder.minusIcon.setLayoutParams(minusParams);
        holder.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the minus icon opens the swipe to show the delete button, the same as
                // swiping by hand.
                holder.swipeLayout.open();
            }
        });

        //テキスト部
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.75), LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        // Starts the text just past the scaled minus icon. With unitPx 2 and a 40 px icon, the
        // margin is 40 + 52 = 92 px, which leaves a 16-unit gap after the icon's 10-unit left
        // margin.
        textParams.leftMargin = minusBmp.getWidth() + 26 * unitPx;
        holder.textFrame.setLayoutParams(textParams);

        //ショップ名
        holder.shopNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(appInfo.getAppName());
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));

        FrameLayout.LayoutParams shopNameTextParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        holder.shopNameText.setLayoutParams(shopNameTextParams);

        //ハンドル
        Bitmap change = BitmapFactory.decodeFile(new File(
                AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_change.png").getAbsolutePath());
        if (activity.getEndX() != 1) {
            change = AppUtils.scaleBitmap(change, change.getWidth() * activity.getEndX(), change.getHeight() * activity.getEndX());
        }
        holder.handleIcon.setImageBitmap(change);
        FrameLayout.LayoutParams handleIconParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        handleIconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        handleIconParams.rightMargin = 10 * unitPx;
        handleIconParams.leftMargin = 10 * unitPx;
        holder.handleIcon.setLayoutParams(handleIconParams);
        holder.handleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacts only to the first touch-down, passing the holder to the listener;
                // returning false leaves the event unconsumed.
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                    listener.onHolderEvent(holder);
                }
                return false;
            }
        });

        //削除ボタン
        FrameLayout.LayoutParams deleteFrameParams = new FrameLayout.LayoutParams(70 * unitPx, LayoutParams.MATCH_PARENT);
        holder.deleteFrame.setLayoutParams(deleteFrameParams);
        holder.deleteFrame.setBackgroundColor(Color.rgb(233, 101, 87));


        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the member ID stored for this shop's ID, to show in the confirmation
                // message.
                String userId = AppPreferences.getInstance(context).getUserId(String.valueOf(appInfo.getId()));

                String title = context.getResources().getString(R.string.dialog_confirm_title);
                String message = context.getResources().getString(R.string.app_delete_attention)
                        + "\nAPP :" + appInfo.getAppName()
                        + "\nモバイル会員番号 :" + userId;

                String positiveStr = context.getResources().getString(R.string.dialog_button_yes);
                String negativeStr = context.getResources().getString(R.string.dialog_button_cancel);
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveStr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                activity.clearUserData(appInfo.getShopCode(), String.valueOf(appInfo.getId()));
                                // Uses the holder's current adapter position rather than the bound
                                // position, because earlier moves or deletes may have shifted the
                                // row since it was bound.
                                removeItem(holder.getAdapterPosition());
                                // Passes the list after the removal, so the fragment sees the
                                // shortened list.
                                activity.editShopFragment.updateShops(items);
                            }
                        })
                        .setNegativeButton(negativeStr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                //閉じる
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Makes the dialog ignore back presses and outside taps; the message view is
                // centered after show because it exists only once the dialog is shown.
                dialog.setCancelable(false);
                ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
        });

        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams deleteTextParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        deleteTextParams.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(deleteTextParams);

        //横いっぱい 区切り線
        FrameLayout.LayoutParams dividerFrameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        dividerFrameParams.gravity = Gravity.BOTTOM;
        holder.dividerFrame.setLayoutParams(dividerFrameParams);
        holder.dividerFrame.setBackgroundColor(Color.rgb(184, 184, 184));


        FrameLayout.LayoutParams swipeParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(swipeParams);

        // Registers the row with the swipe library's item manager under this position, so its open
        // or closed state follows the position.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShopViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindRow((ShopEditViewHolder) viewHolder, position);
    }


    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same SwipeLayout ID, which the swipe library uses to find the layout
        // in each row.
        return R.id.swipe_layout;
    }


    public ShopEditViewHolder createShopViewHolder(ViewGroup parent, int viewType)
    {
        // Inflates without attaching to the parent, because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.row_shop_edit, parent, false);
        view.setBackgroundColor(Color.WHITE); // SwipeLayoutの背景色を白に変える
        // Sets context and activity from the parent, and these are the values later binds and
        // delete clicks use.
        context = parent.getContext();
        activity = (RootActivityImpl)context;
        return new ShopEditViewHolder(view);
    }


    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Swaps only the two given entries, so a drag across several rows arrives as a series of
        // one-step moves; for example, moving from 2 to 3 swaps entries 2 and 3.
        Collections.swap(items, fromPosition, toPosition);
        // The store is told about the reordered list before the view is notified of the move.
        store.onItemsChanged(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position on, so their click listeners and swipe
        // bindings take the shifted positions. For example, removing index 1 of 5 rebinds from
        // index 1 with a count of 4.
        notifyItemRangeChanged(position, items.size());
    }


}
