/*
 * Adapts a list of shop app entries to a RecyclerView whose rows swipe open to reveal a delete
 * menu and can be reordered by dragging a handle. inflateRow creates each row's holder and records
 * the parent's context. bindRow then sizes and styles every child view, wires the click and touch
 * listeners, and registers the row with the swipe library's item manager. The items list is the
 * caller's own reference and is edited in place. Drag moves swap entries and report the new order
 * to orderSaver, while a confirmed delete clears the user's data, removes the entry and hands the
 * shortened list to the edit fragment.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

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

/**
 * アプリ編集画面リスト用アダプタ(RecyclerView用)
 * 機能：リストのスワイプ制御(メニュー表示)と並び替え(ドラッグ＆ドロップ)
 */
public class ShopEditAdapter2 extends RecyclerSwipeAdapter<ShopEditAdapter2.ShopEditViewHolder> implements ItemMoveListener {
    RootActivityImpl activity;
    /**
     * Assigned in inflateRow rather than in the constructor, so the delete dialog and preference
     * lookups in bindRow rely on a row having been inflated first.
     */
    private Context context;
    /**
     * Held by reference, not copied, so onItemMove and removeItem change the caller's list
     * directly.
     */
    private List<ShopAppInfoList> items;
    private HolderListener dragStarter;
    private ListChangeListener orderSaver;
    DisplayMetrics metrics;
    /**
     * Ratio recomputed in bindRow and used as the multiplier for every dp-based size in a row.
     */
    int dpScale;

    public ShopEditAdapter2(List<ShopAppInfoList> items, Context context, HolderListener dragStarter, ListChangeListener orderSaver) {
        super();
        this.items = items;
        this.dragStarter = dragStarter;
        this.orderSaver = orderSaver;
        // The cast throws if the context is not a RootActivityImpl; inflateRow later reassigns
        // this field from the parent view's context.
        this.activity = (RootActivityImpl) context;
        this.metrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public ShopEditViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateRow(viewGroup, i);
    }


    @Override
    public void onBindViewHolder(ShopEditViewHolder holder, final int p) {
        bindRow(holder, p);
    }


    /************************************************
     * ビューホルダー
     ***********************************************/
    public static class ShopEditViewHolder extends RecyclerView.ViewHolder implements SwipeStateListener {
        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final FrameLayout deleteFrame;
        public final TextView deleteText;
        public final ImageView minusIcon;
        public final FrameLayout textFrame;
        public final TextView shopNameText;
        public final ImageView handleIcon;
        public final FrameLayout divider;

        /**
         * Looks up each child of the row layout once, so bindRow can size and style them on every
         * bind without searching again.
         */
        public ShopEditViewHolder(View v) {
            super(v);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe_layout);
            rowFrame = (FrameLayout) v.findViewById(R.id.frame_row_edit_shop);
            deleteFrame = (FrameLayout) v.findViewById(R.id.frame_delete);
            deleteText = (TextView) v.findViewById(R.id.text_delete);
            minusIcon = (ImageView) v.findViewById(R.id.img_icon_minus);
            textFrame = (FrameLayout) v.findViewById(R.id.frame_text);
            shopNameText = (TextView) v.findViewById(R.id.text_shop_name);
            handleIcon = (ImageView) v.findViewById(R.id.handle);
            divider = (FrameLayout) v.findViewById(R.id.line);
        }

        /**
         * While the swipe menu is open the row background turns light gray, replacing the white
         * set in inflateRow; closing makes it transparent rather than white.
         */
        @Override
        public void onSwipeOpened() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onSwipeClosed() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }


    /************************************************
     * インフレータ
     ***********************************************/
    public ShopEditViewHolder inflateRow(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_edit, parent, false);
        rootView.setBackgroundColor(Color.WHITE);

        // Stores the parent's context for the delete dialog and the preference lookups made in
        // bindRow.
        context = parent.getContext();
        activity = (RootActivityImpl) context;
        ShopEditViewHolder holder = new ShopEditViewHolder(rootView);

        return holder;
    }


    /************************************************
     * バインダ
     ***********************************************/
    public void bindRow(final ShopEditViewHolder holder, final int position) {
        final ShopAppInfoList info = this.items.get(position);

        // applyDimension of 1 dip yields metrics.density, which is divided by activity.density2
        // and truncated to int; for example 3.0 over 1.5 gives 2, 3.0 over 2.0 gives 1, and any
        // ratio below 1 gives 0.
        dpScale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.density2);

        FrameLayout.LayoutParams params;
        int margin;

        /** 行自体(中央メニュー部) */
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 66 * dpScale);
        // The row is 66 times dpScale high, e.g. 132 px when dpScale is 2; tapping it closes any
        // open swipe menu.
        holder.rowFrame.setLayoutParams(params);
        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.close();
            }
        });

        /** マイナスボタン(左部削除ボタン) */
        Bitmap bitmap = BitmapFactory.decodeFile(
            new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                + "wagamachi/edit_icon_minus.png").getAbsolutePath());
        // The minus icon is scaled by getEndX only when that differs from 1; the scaled bitmap
        // stays in use below because its width sets the name label's left margin.
        if(activity.getEndX()!=1) {
            bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth()*activity.getEndX(), bitmap.getHeight()*activity.getEndX());
        }
        holder.minusIcon.setImageBitmap(bitmap);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.leftMargin = 10 * dpScale;
        holder.minusIcon.setLayoutParams(params);
        // Tapping the minus icon opens the swipe layout to show the delete menu, the counterpart
        // of the row tap that closes it.
        holder.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.open();
            }
        });

        /** コンテンツ部(ショップ名ラベル) */
        params = new FrameLayout.LayoutParams((int) (0.75 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        // Places the label past the icon: 10 dpScale of icon margin, a 16 dpScale gap and the icon
        // width, so dpScale 2 and a 40 px icon give 92 px.
        margin = 26 * dpScale + bitmap.getWidth();
        params.leftMargin = margin;
        holder.textFrame.setLayoutParams(params);
        holder.shopNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(info.getAppName());
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));
        // The name fills its frame so the single line ellipsizes at the frame's width.
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.shopNameText.setLayoutParams(params);

        //ドラッグハンドル
        bitmap = BitmapFactory.decodeFile(
            new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                + "wagamachi/edit_icon_change.png").getAbsolutePath());
        Bitmap changeIcon = bitmap;
        // The drag handle gets the same getEndX scaling as the minus icon.
        if(activity.getEndX()!=1) {
            changeIcon = AppUtils.scaleBitmap(bitmap, changeIcon.getWidth()*activity.getEndX(), changeIcon.getHeight()*activity.getEndX());
        }
        holder.handleIcon.setImageBitmap(changeIcon);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        params.rightMargin = 10 * dpScale;
        params.leftMargin = 10 * dpScale;
        holder.handleIcon.setLayoutParams(params);
        holder.handleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN hands the holder to dragStarter; returning false leaves the
                // event unconsumed so the view and its parents still receive it.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragStarter.onHolderEvent(holder);
                }
                return false;
            }
        });

        /** 削除メニュー(右部削除メニュー) */
        params = new FrameLayout.LayoutParams(70 * dpScale, FrameLayout.LayoutParams.MATCH_PARENT);
        // The delete menu is 70 dpScale wide and fills the row height.
        holder.deleteFrame.setLayoutParams(params);
        holder.deleteFrame.setBackgroundColor(Color.rgb(243, 118, 0));
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mobile member number shown in the confirmation is read from preferences,
                // keyed by the entry's id as a string.
                String userNo = AppPreferences.getInstance(context).getUserId(String.valueOf(info.getId()));
                String title = context.getResources().getString(R.string.dialog_confirm_title);
                String message = context.getResources().getString(R.string.app_delete_attention)+"\nAPP :"+info.getAppName()+"\nモバイル会員番号 :"+userNo;
                String yesButton  = context.getResources().getString(R.string.dialog_button_yes);
                String cancelButton  = context.getResources().getString(R.string.dialog_button_cancel);

                AlertDialog diag = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Order matters: the user's data is cleared first, then the row is
                            // removed at its current adapter position rather than the bind-time
                            // one, since drags may have moved it, and only then is the shortened
                            // list passed to the fragment.
                            activity.clearUserData(info.getShopCode(), String.valueOf(info.getId()));
                            removeItem(holder.getAdapterPosition());
                            activity.editShopWagamachiFragment.updateShops(items);
                        }
                    })
                    .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
                //ボタン外タッチでのダイアログクローズ不可
                diag.setCancelable(false);
                //メッセージを中央寄せにするように調整
                TextView alertMessage = (TextView) diag.findViewById(android.R.id.message);
                alertMessage.setGravity(Gravity.CENTER);
            }
        });

        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(params);

        /** 中央メニュー行 下部の線 */
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
        // The divider is one raw pixel high, not scaled by dpScale, and sits at the bottom of the
        // row.
        params.gravity = Gravity.BOTTOM;
        holder.divider.setLayoutParams(params);
        holder.divider.setBackgroundColor(Color.rgb(184, 184, 184));

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(params);

        // Registers the row with the swipe library's item manager, which finds the SwipeLayout
        // through getSwipeLayoutResourceId and keeps each position's open or closed state when
        // rows are recycled.
        this.mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    /**
     * Swapping equals a move only when the two positions are adjacent; the listener and the view
     * are notified after the list changes, so both see the new order.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        Collections.swap(items, fromPosition, toPosition);//リスト内アイテムの入れ替え処理
        orderSaver.onItemsChanged(items);//並び替えられたリストをリスナーへ通知
        notifyItemMoved(fromPosition, toPosition);//RecyclerViewのアイテム並び替え処理
    }

    @Override
    public void onItemDismiss(int position) {
        //スワイプでの削除には対応しない
    }

    /**
     * Removes the entry from the shared list, then rebinds rows from position onward with the new
     * size as the count, so later rows refresh the info and listeners captured at bind time.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);//RecyclerViewのアイテム削除処理
        notifyItemRangeChanged(position, items.size());//RecyclerViewのアイテム範囲更新処理
    }
}
