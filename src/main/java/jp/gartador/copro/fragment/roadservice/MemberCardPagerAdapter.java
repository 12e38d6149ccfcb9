/*
 * Builds one page per member for the card pager of ListMemberCardFragment, placing texts and
 * buttons on a scaled card background at fractions of the activity's getDensity(). The update
 * button opens the member's renewal page. The delete button, after confirmation, removes the
 * member from the stored comma-separated user list, clears its token and hands the remaining
 * members to the fragment's refreshList. Building the first page runs checkExpiry, which asks the
 * fragment for a 7, 30 or 60 day reminder and uses AppPreferences flags so each one is sent once
 * until clearReminders resets them.
 */
package jp.gartador.copro.fragment.roadservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.MemberInfoList;
import jp.gartador.copro.common.method.PagerAdapter2;
import jp.gartador.copro.prefs.AppPreferences;

public class MemberCardPagerAdapter extends PagerAdapter2 {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<MemberInfoList.MemberInfo> members;
    /**
     * Overwritten by every instantiateItem call, so outside that method it holds the member of the
     * most recently built page.
     */
    MemberInfoList.MemberInfo selectedMember;
    RootActivityImpl activity;
    /**
     * Holds the date text for the page currently being built.
     */
    String dateText;
    /**
     * Collects the members that remain after a deletion. It is created once per adapter.
     */
    ArrayList<MemberInfoList.MemberInfo> keptMembers = new ArrayList<>();

    /**
     * The context must be a RootActivityImpl, since it is cast to one. The list is copied, so
     * later changes to imageList do not change getCount().
     */
    public MemberCardPagerAdapter(Context context, ArrayList<MemberInfoList.MemberInfo> imageList) {
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = new ArrayList<>(imageList);
        activity = (RootActivityImpl) context;
    }

    @Override
    public float getPageWidth(int position) {
        return 0.9f;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // always recreate the pages
        return -2;
    }

    /**
     * Inflates a page for position, fills it from members.get(position), adds it to container and
     * returns the view itself. Every image is decoded again from files under getUrlCommon() and
     * scaled by getEndX() when that value is not 1.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.page_list_member_car, container, false);

        final FrameLayout carFrame = (FrameLayout) itemView.findViewById(R.id.frame_car);
        final FrameLayout shadowLayout = (FrameLayout) itemView.findViewById(R.id.shadow);

        final ImageView background = (ImageView) itemView.findViewById(R.id.backgound);
        ImageView carExpert = (ImageView) itemView.findViewById(R.id.car_expert);

        final TextView txtMobileMember = (TextView) itemView.findViewById(R.id.txtMobileMember);
        final TextView txtNameCar = (TextView) itemView.findViewById(R.id.txtNameCar);
        final TextView txtNameMember = (TextView) itemView.findViewById(R.id.txtNameMember);
        TextView txtDateCar = (TextView) itemView.findViewById(R.id.txtDateCar);
        TextView txtTypeCar = (TextView) itemView.findViewById(R.id.txtTypeCar);
        TextView txtNumberCar = (TextView) itemView.findViewById(R.id.txtNumberCar);

        ImageView imgBtnUpdate = (ImageView) itemView.findViewById(R.id.member_car_update);
        ImageView imgBtnDelete = (ImageView)itemView.findViewById(R.id.member_car_other);

        selectedMember = members.get(position);

        File file = new File(AppPreferences.getInstance(context).getUrlCommon() + "zuttoride/member_card_bg.png");
        Bitmap bgCar = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(activity.getEndX() != 1) {
            bgCar = AppUtils.scaleBitmap(bgCar, bgCar.getWidth() * activity.getEndX(), bgCar.getHeight() * activity.getEndX());
        }

        FrameLayout.LayoutParams layoutFrameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutFrameLayout.gravity = Gravity.CENTER;
        carFrame.setLayoutParams(layoutFrameLayout);

        background.setImageBitmap(bgCar);

        FrameLayout.LayoutParams layoutBackground = new FrameLayout.LayoutParams(bgCar.getWidth(), bgCar.getHeight());
        layoutBackground.gravity = Gravity.CENTER;
        background.setLayoutParams(layoutBackground);

        // The shadow frame is the size of the card background and offset 0.042 getDensity() down
        // and 0.035 across. For example, that is 42 and 35 px when getDensity() is 1000.
        FrameLayout.LayoutParams layoutShadowLayout = new FrameLayout.LayoutParams(bgCar.getWidth(), bgCar.getHeight());

        layoutShadowLayout.topMargin = (int)(0.042 * activity.getDensity());
        layoutShadowLayout.leftMargin = (int)(0.035 * activity.getDensity());
        shadowLayout.setLayoutParams(layoutShadowLayout);

        txtMobileMember.setText(selectedMember.getMember());
        txtMobileMember.setTextColor(Color.rgb(52, 52, 52));
        txtMobileMember.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        // The six text rows share a width of 0.59 and a left margin of 0.25 of getDensity(). They
        // step down about 0.12 at a time, from 0.34 to 0.93. With getDensity() of 1000, the first
        // row is 590 px wide, placed at 250, 340.
        FrameLayout.LayoutParams layoutTxtMobile = new FrameLayout.LayoutParams((int)(0.59 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutTxtMobile.topMargin = (int)(0.34 * activity.getDensity());
        layoutTxtMobile.leftMargin = (int)(0.25 * activity.getDensity());
        txtMobileMember.setLayoutParams(layoutTxtMobile);

        txtNameCar.setText(selectedMember.getPlan());
        txtNameCar.setTextColor(Color.rgb(52, 52, 52));
        txtNameCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        FrameLayout.LayoutParams layoutTxtNameCar = new FrameLayout.LayoutParams((int)(0.59 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutTxtNameCar.topMargin = (int)(0.46 * activity.getDensity());
        layoutTxtNameCar.leftMargin = (int)(0.25 * activity.getDensity());
        txtNameCar.setLayoutParams(layoutTxtNameCar);

        txtNameMember.setText(selectedMember.getName());
        txtNameMember.setTextColor(Color.rgb(52, 52, 52));
        txtNameMember.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        FrameLayout.LayoutParams layoutTxtNameMember = new FrameLayout.LayoutParams((int)(0.59 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutTxtNameMember.topMargin = (int)(0.575 * activity.getDensity());
        layoutTxtNameMember.leftMargin = (int)(0.25 * activity.getDensity());
        txtNameMember.setLayoutParams(layoutTxtNameMember);

        // Without an expiration date the field shows the placeholder 0000/00/00. Otherwise the
        // year, month and day values are joined with slashes as they are returned.
        if(selectedMember.getExpirationDate() != null){
            dateText = selectedMember.getYear()+"/"+ selectedMember.getMonth()+"/"+selectedMember.getDay();
        }else{
            dateText = "0000/00/00";
        }
        txtDateCar.setText(dateText);
        txtDateCar.setTextColor(Color.rgb(52, 52, 52));
        txtDateCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        FrameLayout.LayoutParams layoutTxtDateCar = new FrameLayout.LayoutParams((int)(0.59 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutTxtDateCar.topMargin = (int)(0.695 * activity.getDensity());
        layoutTxtDateCar.leftMargin = (int)(0.25 * activity.getDensity());
        txtDateCar.setLayoutParams(layoutTxtDateCar);

        txtTypeCar.setText(selectedMember.getType());
        txtTypeCar.setTextColor(Color.rgb(52, 52, 52));
        txtTypeCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        FrameLayout.LayoutParams layoutTxtTypeCar = new FrameLayout.LayoutParams((int)(0.59 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutTxtTypeCar.topMargin = (int)(0.815 * activity.getDensity());
        layoutTxtTypeCar.leftMargin = (int)(0.25 * activity.getDensity());
        txtTypeCar.setLayoutParams(layoutTxtTypeCar);

        txtNumberCar.setText(selectedMember.getNumber());
        txtNumberCar.setTextColor(Color.rgb(52, 52, 52));
        txtNumberCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        FrameLayout.LayoutParams layoutTxtNumberCar = new FrameLayout.LayoutParams((int)(0.59 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutTxtNumberCar.topMargin = (int)(0.93 * activity.getDensity());
        layoutTxtNumberCar.leftMargin = (int)(0.25 * activity.getDensity());
        txtNumberCar.setLayoutParams(layoutTxtNumberCar);

        File fileBtnUpdate = new File(AppPreferences.getInstance(context)
                .getUrlCommon() + "zuttoride/member_card_btn-update.png");
        Bitmap btnUpdate = BitmapFactory.decodeFile(fileBtnUpdate.getAbsolutePath());
        if(activity.getEndX() != 1) {
            btnUpdate = AppUtils.scaleBitmap(btnUpdate,
                    btnUpdate.getWidth() * activity.getEndX(),
                    btnUpdate.getHeight() * activity.getEndX());
        }
        imgBtnUpdate.setImageBitmap(btnUpdate);
        imgBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle;
                // The handler reads the current page from the activity's fragment rather than this
                // page's position, and looks the URL up in this adapter's list.
                int memberIndex = activity.memberCarListFragment.memberPager.getCurrentItem();

                String moveURL = members.get(memberIndex).getRenewalUrl();

                //跳转WEB页面
                if(!moveURL.equals("")) {
                    bundle = new Bundle();
                    bundle.putString("MOVE_URL", moveURL);
                    activity.onLog("MemberCardMenuFragment", "move_web_zuttoride", bundle);
                }
            }
        });

        // A member without a renewal URL gets an update button at 25% opacity.
        if(members.get(position).getRenewalUrl().equals(""))
        {
            imgBtnUpdate.setAlpha(0.25f);
        }

        FrameLayout.LayoutParams layoutBtnUpdate = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutBtnUpdate.gravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutBtnUpdate.leftMargin = (int)(0.048 * activity.getDensity());
        layoutBtnUpdate.bottomMargin = (int)(0.06 * activity.getDensity());
        imgBtnUpdate.setLayoutParams(layoutBtnUpdate);

        File fileBtnDelete = new File(AppPreferences.getInstance(context)
                .getUrlCommon() + "zuttoride/member_card_btn-delete.png");
        Bitmap btnDelete = BitmapFactory.decodeFile(fileBtnDelete.getAbsolutePath());
        if(activity.getEndX() != 1) {
            btnDelete = AppUtils.scaleBitmap(btnDelete,
                    btnDelete.getWidth() * activity.getEndX(),
                    btnDelete.getHeight() * activity.getEndX());
        }

        imgBtnDelete.setImageBitmap(btnDelete);

        FrameLayout.LayoutParams layoutBtnDelete = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutBtnDelete.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutBtnDelete.rightMargin = (int)(0.048 * activity.getDensity());
        layoutBtnDelete.bottomMargin = (int)(0.06 * activity.getDensity());
        imgBtnDelete.setLayoutParams(layoutBtnDelete);

        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is offered only when the activity is not in select mode.
                if(!activity.isSelectMode) {
                    int memberPosition = activity.memberCarListFragment.memberPager.getCurrentItem();
                    String title, message, yes, no, member;
                    title = activity.getResources().getString(R.string.dialog_confirm_title);
                    message = activity.getResources().getString(R.string.dialog_confirm_delete_message);
                    yes = activity.getResources().getString(R.string.dialog_button_yes);
                    no = activity.getResources().getString(R.string.dialog_button_no);
                    // The member id is read when the button is tapped. The dialog therefore
                    // deletes the member that was current at that moment, even if the pager moves
                    // later.
                    member = members.get(memberPosition).getMember();

                    // The positive button carries the "no" label and only closes the dialog. The
                    // negative button carries "yes" and performs the deletion.
                    new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(no, null)
                    .setNegativeButton(yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    //查询剩余的用户
                                    StringBuilder newMemberList = new StringBuilder();
                                    // Example: a stored "a,b,c" with member "b" builds "a,c,", and
                                    // the trailing comma is cut to give "a,c". A stored "b" builds
                                    // nothing, so the list is saved empty. An empty stored list
                                    // splits into one empty entry, which builds "," and is also
                                    // saved empty.
                                    String memberList = AppPreferences.getInstance(context)
                                            .getArrayUser();
                                    String[] fComponents = memberList.split(",");

                                    for (int i = 0; i < fComponents.length; i++) {
                                        if (!fComponents[i].equals(member)) {
                                            newMemberList.append(fComponents[i]).append(",");
                                        }
                                    }

                                    // The removed member's token is set to an empty string.
                                    AppPreferences.getInstance(context).setZuttorideToken(member, "");//Reset current user token

                                    //设置为剩余的用户
                                    if (newMemberList.toString().equals("")||
                                            newMemberList.toString().equals(",")) {
                                        //没有存在会员
                                        AppPreferences.getInstance(context).setArrayUser("");
                                    } else {
                                        String updatedMemberList = newMemberList.substring(0,newMemberList.length()-1);
                                        AppPreferences.getInstance(context).setArrayUser(updatedMemberList);
                                    }

                                    // Members are matched by getMember(), so every card with that
                                    // id is left out of the kept list.
                                    for(MemberInfoList.MemberInfo m : members){
                                        if(!m.getMember().equals(member)){
                                            keptMembers.add(m);
                                        }
                                    }
                                    // The fragment and the activity's cardList receive the same
                                    // kept list before refreshList runs. refreshList then builds a
                                    // new adapter from it, or moves to the login step if the list
                                    // is empty.
                                    activity.memberCarListFragment.members = keptMembers;
                                    activity.cardList.members = keptMembers;
                                    activity.memberCarListFragment.refreshList();

                                }
                            }).create().show();

                }
            }
        });

        File fileCarExpert = new File(AppPreferences.getInstance(context)
                .getUrlCommon() + "zuttoride/member_card_expert.png");
        Bitmap bmpCarExpert = BitmapFactory.decodeFile(fileCarExpert.getAbsolutePath());
        if(activity.getEndX() != 1) {
            bmpCarExpert = AppUtils.scaleBitmap(bmpCarExpert,
                    bmpCarExpert.getWidth() * activity.getEndX(),
                    bmpCarExpert.getHeight() * activity.getEndX());
        }
        carExpert.setImageBitmap(bmpCarExpert);

        FrameLayout.LayoutParams layoutCarExpert = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutCarExpert.gravity = Gravity.CENTER;
        carExpert.setLayoutParams(layoutCarExpert);

        // The expert image stays visible unless the current time is before the expiration time. A
        // missing date counts as time 0, so the image is shown.
        Date currentDate = new Date();
        long currentTime = currentDate.getTime();
        long expirationTime;
        if(selectedMember.getExpirationDate() != null){
            expirationTime = selectedMember.getExpirationDate().getTime();
        }else{
            expirationTime = 0;
        }

        if(currentTime < expirationTime) {
            carExpert.setVisibility(View.INVISIBLE);
        }

        // 车名超过两行时上移并省略
        final TextView finalCarExpert = txtNameCar;
        // The line count is known only after the text is laid out, so the check is posted to run
        // afterwards. A name of two or more lines moves up from 0.46 to 0.44 of getDensity() and
        // is cut to two lines ending in an ellipsis.
        txtNameCar.post(new Runnable() {
            public void run() {
                if(finalCarExpert.getLineCount()>=2)
                {
                    FrameLayout.LayoutParams layoutTxtNameCar = new FrameLayout.LayoutParams((int)(0.59 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutTxtNameCar.topMargin = (int)(0.44 * activity.getDensity());
                    layoutTxtNameCar.leftMargin = (int)(0.25 * activity.getDensity());
                    finalCarExpert.setLayoutParams(layoutTxtNameCar);
                    finalCarExpert.setMaxLines(2);
                    finalCarExpert.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });
        // Only the first member's expiry is checked. The check runs each time its page is built,
        // including after refreshList sets a new adapter.
        if(position == 0) {
            checkExpiry(selectedMember);
        }
        // The view itself is both added to the container and returned, so isViewFromObject can
        // compare by identity.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned for this page.
        container.removeView((View) object);
    }

    /**
     * Days left are the time difference divided by 86,400,000 ms and cast to int, which drops the
     * fraction. For example, 5.5 days gives 5 and asks for the 7 day reminder unless its flag is
     * already set. 31 or 32 days gives the 30 day reminder, and 61 or 62 the 60 day one. Values
     * from 8 to 30, from 33 to 60, and zero or less do nothing; more than 62 clears all three
     * flags.
     */
    public void checkExpiry(MemberInfoList.MemberInfo info){
        Date currentDate = new Date();
        long currentTime = currentDate.getTime();
        //截止时间如果为0，会导致间隔日数过大，就需要做判断。
        long expirationDate;
        if(info.getExpirationDate() != null) {
            expirationDate = info.getExpirationDate().getTime();
        }else{
            expirationDate = 0;
        }
        int time_diff = (int) ((expirationDate - currentTime) / (24f*60f*60f*1000));

        if(time_diff > 0 && time_diff <= 7){
            if(!AppPreferences.getInstance(context).isOnPush(7)) {
                activity.memberCarListFragment.showNotification(7);
            }
        }else if(time_diff > 30 && time_diff <= 32){
            if(!AppPreferences.getInstance(context).isOnPush(30)) {
                activity.memberCarListFragment.showNotification(30);
            }
        }else if(time_diff > 60 && time_diff <= 62){
            if(!AppPreferences.getInstance(context).isOnPush(60)) {
                activity.memberCarListFragment.showNotification(60);
            }
        }else if(time_diff > 62){
            clearReminders();
        }
    }

    /**
     * Matches a page view against the object returned by instantiateItem, which is that same view.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Resets the sent flags for all three reminders so checkExpiry can raise them again.
     */
    public void clearReminders(){
        AppPreferences.getInstance(context).setOnPush(7, false);
        AppPreferences.getInstance(context).setOnPush(30, false);
        AppPreferences.getInstance(context).setOnPush(60, false);
    }
}
