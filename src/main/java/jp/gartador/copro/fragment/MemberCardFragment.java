/*
 * Shows a member card screen: after a 400 ms delay it loads card artwork from image files under a
 * common directory, lays numeric input fields over the card image and adds a button below it.
 * onCreate keeps the host activity, resources and member id; onCreateView inflates the root layout
 * and starts run() on a new thread, which posts buildCardView to the main thread. With
 * activity.connected set, four fields edit card numbers 1 to 4, otherwise one field edits the
 * membership number. Enter saves a field's text into the static RootActivityImpl.userInfo and
 * sends an "update_card_number" message; onResume sets navigation icons.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Fragment that is also its own Runnable, started on a worker thread from onCreateView; its own
 * TextWatcher callbacks are empty, and each card field registers a separate anonymous watcher in
 * buildCardView instead.
 */
public class MemberCardFragment extends AbstractCommonFragment implements TextWatcher, Runnable{
    
    /**
     * buildCardView creates either cardNumberField alone (activity.connected false) or
     * cardNumberField1 to cardNumberField4 (connected true), so only one of these groups is filled
     * in a build.
     */
    EditText cardNumberField, cardNumberField1, cardNumberField2, cardNumberField3, cardNumberField4;
    /**
     * Host activity, cast and stored in onCreate only when there is no saved state; buildCardView,
     * the listeners, run() and onResume all read it.
     */
    RootActivityImpl activity;

    Resources resources;
    /**
     * Inflated in onCreateView and cleared in onDestroy; run() checks it for null so a fragment
     * destroyed during the 400 ms delay does not build views.
     */
    RelativeLayout rootLayout;

    /**
     * Read from the "MEMBER_ID" argument; onResume treats 1 differently from every other value
     * when picking default navigation icons.
     */
    int memberId;
    /**
     * Extra vertical step per row in the four-field layout, (int)(density * 0.161); it stays 0 in
     * the single-field layout, where it is not used.
     */
    int fieldSpacing = 0;
    
    /**
     * Appends views to the member_card_frame LinearLayout in order: the top card image, a
     * FrameLayout holding the card-number image with EditTexts overlaid at its right edge, and the
     * change button. It must run on the main thread after rootLayout is inflated, which run()
     * arranges. Each call appends new views rather than replacing earlier ones.
     */
    public void buildCardView() {
    	
    	Bitmap bitmap;
    	float x,y, scale;
    	
    	// Margins scale by the product of both factors; for example endX 1.5 and endY 1.2 give
    	// scale 1.8, so a 50 px margin becomes (int)(50 * 1.8) = 90.
    	y = activity.getEndY();
        x = activity.getEndX();
        scale = x*y;
        
        // The frame is found inside scrollView1, so everything added here scrolls together.
        LinearLayout layout = (LinearLayout) ((ScrollView)rootLayout.
        findViewById(R.id.scrollView1)).findViewById(R.id.member_card_frame);
        String image_path;

        // The getUrlCommon() value serves as a local directory prefix, because
        // BitmapFactory.decodeFile reads from the file system; decodeFile returns null when the
        // file is missing or cannot be decoded.
        image_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"member/member_card_mv.png";
        bitmap = BitmapFactory.decodeFile(new File(image_path).getAbsolutePath());
        // Unlike the later images, this top image is not scaled by endX; it spans the layout width
        // at its natural height.
        ImageView imageView = new ImageView(getActivity());
        
        imageView.setImageBitmap(bitmap);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        imageView.setLayoutParams(params1);
            
        layout.addView(imageView);

        FrameLayout frameLayout1 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams leftParams;
        // activity.connected selects the four-field card layout; otherwise a single
        // membership-number field is built.
        if ( activity.connected ) {
        	// With a density value of 1000 this gives 161, the offset added once per row for
        	// fields 2 to 4.
        	fieldSpacing = (int)(activity.getDensity()*0.161);
            image_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"member/member_card_number-4.png";
            
             bitmap = BitmapFactory.decodeFile(new File(image_path).getAbsolutePath());
           
            // Scaling is skipped at factor 1.0; otherwise width and height are both multiplied by
            // endX, keeping the aspect ratio, e.g. a 600x200 image at 1.5 becomes 900x300.
            if (activity.getEndX() != 1.0f) {
            	bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth()*activity.getEndX(), bitmap.getHeight()*activity.getEndX());
            }
            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Top and bottom margins go on the FrameLayout that wraps the card image and its
            // overlaid fields, not on the image itself.
            params1.topMargin = params1.bottomMargin = (int) (50 * scale);
            
            frameLayout1.setLayoutParams(params1);
            frameLayout1.addView(imageView);

            // One hint string from the member_cardnumber_hint resource is shared by all four
            // fields.
            String cardNumberHint = resources.getString(R.string.member_cardnumber_hint);
            cardNumberField1 = new EditText(getActivity());
            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable; a null background removes the EditText's default box so the
            // card image shows behind the digits.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                cardNumberField1.setBackgroundDrawable(null);
            } else {
                cardNumberField1.setBackground(null);
            }
            cardNumberField1.bringToFront();
            cardNumberField1.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Empty fields show the hint at 13 * endX; filled fields switch to 32 * endX, e.g. 19
            // and 48 at endX 1.5 after the int cast.
            cardNumberField1.setTextSize((int)(13 * activity.getEndX()));
            cardNumberField1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField1.setHint(cardNumberHint);
            cardNumberField1.setEllipsize(TruncateAt.END);
            cardNumberField1.setSingleLine();
            cardNumberField1.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField1.setEnabled(true);
            cardNumberField1.setMaxLines(1);
            // Caps input at 20 characters; TextView.setText also runs the filters, so a longer
            // stored value is cut to 20 when prefilled.
            cardNumberField1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20)});
            cardNumberField1.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            // Prefills from the shared userInfo only when a non-empty value is stored, setting the
            // large size by hand because the text watcher is not yet attached; otherwise the hint
            // shows.
            if (RootActivityImpl.userInfo.getCardNumber1() != null && RootActivityImpl.userInfo.getCardNumber1().length() > 0) {
                cardNumberField1.setText(RootActivityImpl.userInfo.getCardNumber1());
                cardNumberField1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField1.setTextSize((int)(32 * activity.getEndX()));
            }

            // Keeps the text size in step with content after each edit, including setText calls
            // from the key listener, so clearing the field falls back to the hint size. Both
            // branches set the same gravity.
            cardNumberField1.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editText) {
                    // The cast assumes the Editable is a SpannableStringBuilder, which EditText
                    // uses by default; toString() does not return null, so the empty-string test
                    // decides the branch.
                    String candidatesText = ((SpannableStringBuilder) cardNumberField1.getText()).toString();
                    if ((candidatesText != null) && (!candidatesText.equals(""))) {
                        cardNumberField1.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                        cardNumberField1.setTextSize((int)(32 * activity.getEndX()));
                    } else {
                        cardNumberField1.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                        cardNumberField1.setTextSize((int)(13 * activity.getEndX()));
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            // Acts only on the Enter key-down: hides the soft keyboard, then saves or restores the
            // value and consumes the event either way; all other key events return false so the
            // EditText handles them normally.
            cardNumberField1.setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String candidatesText = ((SpannableStringBuilder) cardNumberField1.getText()).toString();
                        if ((candidatesText != null) && (!candidatesText.equals(""))) {
                            // Non-empty text becomes card number 1 in the static userInfo, and the
                            // "update_card_number" message carries this fragment's tag with no
                            // data.
                            RootActivityImpl.userInfo.setCardNumber1(candidatesText);
				            sendMessageWithData(tag, "update_card_number", null);
                            return true;
                        }
                        // Empty input is not saved: when a stored value exists it is written back,
                        // so Enter on a cleared field undoes the clearing; with nothing stored the
                        // field stays empty.
                        if (RootActivityImpl.userInfo.getCardNumber1() != null && RootActivityImpl.userInfo.getCardNumber1().length() > 0) {
                            cardNumberField1.setText(RootActivityImpl.userInfo.getCardNumber1());
                            cardNumberField1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberField1.setTextSize((int)(32 * activity.getEndX()));
                        }
                        return true;
                    }
                    return false;

                }
            });

            // Every field is density wide and (int)(0.1555 * density) tall, pinned to the
            // FrameLayout's right edge; with density 1000 that is 1000 by 155 px.
            leftParams = new FrameLayout.LayoutParams((int)(activity.getDensity()),(int)((0.1555*activity.getDensity())));
            leftParams.gravity = Gravity.RIGHT;
            // Top offset of the first row; 155 px at density 1000.
            leftParams.topMargin = (int)(0.155*activity.getDensity());
            cardNumberField1.setLayoutParams(leftParams);
            // Right padding of (int)(0.046 * density), 46 px at density 1000, keeps the
            // right-aligned digits off the card edge.
            cardNumberField1.setPadding(0,0,(int)(0.046*activity.getDensity()),0);
            frameLayout1.addView(cardNumberField1);

            // Second field: same setup and listeners as the first, but bound to card number 2.
            cardNumberField2 = new EditText(getActivity());
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                cardNumberField2.setBackgroundDrawable(null);
            } else {
                cardNumberField2.setBackground(null);
            }
            cardNumberField2.bringToFront();
            cardNumberField2.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardNumberField2.setTextSize((int)(13 * activity.getEndX()));
            cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField2.setHint(cardNumberHint);
            cardNumberField2.setEllipsize(TruncateAt.END);
            cardNumberField2.setSingleLine();
            cardNumberField2.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField2.setEnabled(true);
            cardNumberField2.setMaxLines(1);
            cardNumberField2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20)});
            cardNumberField2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            if (RootActivityImpl.userInfo.getCardNumber2() != null && RootActivityImpl.userInfo.getCardNumber2().length() > 0) {
                cardNumberField2.setText(RootActivityImpl.userInfo.getCardNumber2());
                cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField2.setTextSize((int)(32 * activity.getEndX()));
            }

            cardNumberField2.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editText) {
                    String candidatesText = ((SpannableStringBuilder) cardNumberField2.getText()).toString();
                    if ((candidatesText != null) && (!candidatesText.equals(""))) {
                        cardNumberField2.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                        cardNumberField2.setTextSize((int)(32 * activity.getEndX()));
                    } else {
                        cardNumberField2.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                        cardNumberField2.setTextSize((int)(13 * activity.getEndX()));
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            cardNumberField2.setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String candidatesText = ((SpannableStringBuilder) cardNumberField2.getText()).toString();
                        if ((candidatesText != null) && (!candidatesText.equals(""))) {
                            RootActivityImpl.userInfo.setCardNumber2(candidatesText);
				            sendMessageWithData(tag, "update_card_number", null);
                            return true;
                        }
                        if (RootActivityImpl.userInfo.getCardNumber2() != null && RootActivityImpl.userInfo.getCardNumber2().length() > 0) {
                            cardNumberField2.setText(RootActivityImpl.userInfo.getCardNumber2());
                            cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberField2.setTextSize((int)(32 * activity.getEndX()));
                        }
                        return true;
                    }
                    return false;

                }
            });

            leftParams = new FrameLayout.LayoutParams((int)(activity.getDensity()),(int)((0.1555*activity.getDensity())));
            leftParams.gravity = Gravity.RIGHT;
            // The base factor shrinks slightly per row while fieldSpacing is added once per row:
            // at density 1000 this is 154 + 161 = 315.
            leftParams.topMargin = (int)(0.154*activity.getDensity()) + fieldSpacing;
            cardNumberField2.setLayoutParams(leftParams);
            cardNumberField2.setPadding(0,0,(int)(0.046*activity.getDensity()),0);
            frameLayout1.addView(cardNumberField2);

            // Third field, bound to card number 3.
            cardNumberField3 = new EditText(getActivity());
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                cardNumberField3.setBackgroundDrawable(null);
            } else {
                cardNumberField3.setBackground(null);
            }
            cardNumberField3.bringToFront();
            cardNumberField3.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardNumberField3.setTextSize((int)(13 * activity.getEndX()));
            cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField3.setHint(cardNumberHint);
            cardNumberField3.setEllipsize(TruncateAt.END);
            cardNumberField3.setSingleLine();
            cardNumberField3.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField3.setEnabled(true);
            cardNumberField3.setMaxLines(1);
            cardNumberField3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20)});
            cardNumberField3.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            if (RootActivityImpl.userInfo.getCardNumber3() != null && RootActivityImpl.userInfo.getCardNumber3().length() > 0) {
                cardNumberField3.setText(RootActivityImpl.userInfo.getCardNumber3());
                cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField3.setTextSize((int)(32 * activity.getEndX()));
            }

            cardNumberField3.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editText) {
                    String candidatesText = ((SpannableStringBuilder) cardNumberField3.getText()).toString();
                    if ((candidatesText != null) && (!candidatesText.equals(""))) {
                        cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField3.setTextSize((int)(32 * activity.getEndX()));
                    } else {
                        cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField3.setTextSize((int)(13 * activity.getEndX()));
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            cardNumberField3.setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String candidatesText = ((SpannableStringBuilder) cardNumberField3.getText()).toString();
                        if ((candidatesText != null) && (!candidatesText.equals(""))) {
                            RootActivityImpl.userInfo.setCardNumber3(candidatesText);
				            sendMessageWithData(tag, "update_card_number", null);
                            return true;
                        }
                        if (RootActivityImpl.userInfo.getCardNumber3() != null && RootActivityImpl.userInfo.getCardNumber3().length() > 0) {
                            cardNumberField3.setText(RootActivityImpl.userInfo.getCardNumber3());
                            cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberField3.setTextSize((int)(32 * activity.getEndX()));
                        }
                        return true;
                    }
                    return false;

                }
            });

            leftParams = new FrameLayout.LayoutParams((int)(activity.getDensity()),(int)((0.1555*activity.getDensity())));
            leftParams.gravity = Gravity.RIGHT;
            // At density 1000: 152 + 2 * 161 = 474.
            leftParams.topMargin = ((int)(0.152 * activity.getDensity())) + (fieldSpacing * 2);
            cardNumberField3.setLayoutParams(leftParams);
            cardNumberField3.setPadding(0,0,(int)(0.046*activity.getDensity()),0);
            frameLayout1.addView(cardNumberField3);

            // Fourth field, bound to card number 4.
            cardNumberField4 = new EditText(getActivity());
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                cardNumberField4.setBackgroundDrawable(null);
            } else {
                cardNumberField4.setBackground(null);
            }
            cardNumberField4.bringToFront();
            cardNumberField4.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardNumberField4.setTextSize((int)(13 * activity.getEndX()));
            cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField4.setHint(cardNumberHint);
            cardNumberField4.setEllipsize(TruncateAt.END);
            cardNumberField4.setSingleLine();
            cardNumberField4.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField4.setEnabled(true);
            cardNumberField4.setMaxLines(1);
            cardNumberField4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20)});
            cardNumberField4.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            if (RootActivityImpl.userInfo.getCardNumber4() != null && RootActivityImpl.userInfo.getCardNumber4().length() > 0) {
                cardNumberField4.setText(RootActivityImpl.userInfo.getCardNumber4());
                cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField4.setTextSize((int)(32 * activity.getEndX()));
            }

            cardNumberField4.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editText) {
                    String candidatesText = ((SpannableStringBuilder) cardNumberField4.getText()).toString();
                    if ((candidatesText != null) && (!candidatesText.equals(""))) {
                        cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField4.setTextSize((int)(32 * activity.getEndX()));
                    } else {
                        cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField4.setTextSize((int)(13 * activity.getEndX()));
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            cardNumberField4.setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String candidatesText = ((SpannableStringBuilder) cardNumberField4.getText()).toString();
                        if ((candidatesText != null) && (!candidatesText.equals(""))) {
                            RootActivityImpl.userInfo.setCardNumber4(candidatesText);
				            sendMessageWithData(tag, "update_card_number", null);
                            return true;
                        }
                        if (RootActivityImpl.userInfo.getCardNumber4() != null && RootActivityImpl.userInfo.getCardNumber4().length() > 0) {
                            cardNumberField4.setText(RootActivityImpl.userInfo.getCardNumber4());
                            cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberField4.setTextSize((int)(32 * activity.getEndX()));
                        }
                        return true;
                    }
                    return false;

                }
            });

            leftParams = new FrameLayout.LayoutParams((int)(activity.getDensity()),(int)((0.1555*activity.getDensity())));
            leftParams.gravity = Gravity.RIGHT;
            // At density 1000: 150 + 3 * 161 = 633, so the four rows start at 155, 315, 474 and
            // 633.
            leftParams.topMargin = ((int)(0.15 * activity.getDensity())) + (fieldSpacing * 3);
            cardNumberField4.setLayoutParams(leftParams);
            cardNumberField4.setPadding(0,0,(int)(0.046*activity.getDensity()),0);
            frameLayout1.addView(cardNumberField4);
        } else {
            image_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"member/member_card_number.png";
            bitmap = BitmapFactory.decodeFile(new File(image_path).getAbsolutePath());
            if (activity.getEndX() != 1.0f) {
            	bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth()*activity.getEndX(), bitmap.getHeight()*activity.getEndX());
            }
            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
     
            params1.topMargin = params1.bottomMargin = (int)(50 * scale);
            
            frameLayout1.setLayoutParams(params1);
            frameLayout1.addView(imageView);
            bitmap.getHeight();

            String cardNumberHint = resources.getString(R.string.member_cardnumber_hint);
            cardNumberField = new EditText(getActivity());
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                cardNumberField.setBackgroundDrawable(null);
            } else {
                cardNumberField.setBackground(null);
            }
            cardNumberField.bringToFront();
            cardNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardNumberField.setTextSize((int)(13 * activity.getEndX()));
            cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField.setHint(cardNumberHint);
            cardNumberField.setEllipsize(TruncateAt.END);
            cardNumberField.setSingleLine();
            cardNumberField.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField.setEnabled(true);
            cardNumberField.setMaxLines(1);
            cardNumberField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20)});
            cardNumberField.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            // Prefills from getMembershipNumber() under the same non-empty rule as the card
            // numbers.
            if (RootActivityImpl.userInfo.getMembershipNumber() != null && RootActivityImpl.userInfo.getMembershipNumber().length() > 0) {
                cardNumberField.setText(RootActivityImpl.userInfo.getMembershipNumber());
                cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField.setTextSize((int)(32 * activity.getEndX()));
            }

            cardNumberField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editText) {
                    String candidatesText = ((SpannableStringBuilder) cardNumberField.getText()).toString();
                    if ((candidatesText != null) && (!candidatesText.equals(""))) {
                        cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField.setTextSize((int)(32 * activity.getEndX()));
                    } else {
                        cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField.setTextSize((int)(13 * activity.getEndX()));
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            cardNumberField.setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String candidatesText = ((SpannableStringBuilder) cardNumberField.getText()).toString();
                        if ((candidatesText != null) && (!candidatesText.equals(""))) {
                            // Saved as the membership number and reported with the same
                            // "update_card_number" message as the card numbers.
                            RootActivityImpl.userInfo.setMembershipNumber(candidatesText);
				            sendMessageWithData(tag, "update_card_number", null);
                            return true;
                        } else {
                            cardNumberField.setText(RootActivityImpl.userInfo.getMembershipNumber());
                            cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberField.setTextSize((int)(32 * activity.getEndX()));
                            return true;
                        }
                    }
                    return false;

                }
            });

            leftParams = new FrameLayout.LayoutParams((int)(activity.getDensity()),(int)((0.1555*activity.getDensity())));
            leftParams.gravity = Gravity.RIGHT;
            leftParams.topMargin = (int)(0.155*activity.getDensity());
            cardNumberField.setLayoutParams(leftParams);
            cardNumberField.setPadding(0,0,(int)(0.046*activity.getDensity()),0);
            frameLayout1.addView(cardNumberField);
        }

        // Added after its children are in place, putting the card-number block between the top
        // image and the button.
        layout.addView(frameLayout1);

        //変更ボタンの画像を読み込み
        ImageButton changeButton = new ImageButton(getActivity());
        changeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        // Button artwork from the same common directory, scaled by endX under the same 1.0 rule as
        // the card images.
        image_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"member/btn_card_number.png";
        bitmap = BitmapFactory.decodeFile(new File(image_path).getAbsolutePath());
       	if (activity.getEndX() != 1.0f) { 
        	bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth()*activity.getEndX(), bitmap.getHeight()*activity.getEndX());
       	}

        changeButton.setImageBitmap(bitmap);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            changeButton.setBackgroundDrawable(null);
        } else {
            changeButton.setBackground(null);
        }

        // Wrap-content button aligned bottom-left, with a bottom margin of (int)(48 * scale), e.g.
        // 86 px at scale 1.8.
        LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.leftMargin = 0;
        params.bottomMargin = (int)(48 *  scale);
        
        changeButton.setLayoutParams(params);
        layout.addView(changeButton);

        // The click passes a name to log(); the name depends on the device key and the language
        // stored for activity.appId. Since && binds tighter than ||, "move_member_old" is chosen
        // when the key is "237" with "ja", or for "en", "th", "vi" or "zh_TW" with any key; every
        // other case logs "move_member".
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentLanguageCode = AppPreferences.getInstance(getContext()).getLanguage(activity.appId);
                if (activity.deviceKey.equals("237") && currentLanguageCode.equals("ja") || currentLanguageCode.equals("en") || currentLanguageCode.equals("th") || currentLanguageCode.equals("vi") || currentLanguageCode.equals("zh_TW")) {
                	log("move_member_old");
                } else {
                	log("move_member");
                }
            }
        });
    }

	/**
	 * Removes the built views and drops rootLayout before the superclass teardown; a pending run()
	 * callback then finds null and skips buildCardView.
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
	public void afterTextChanged(Editable editable) {
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
    }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

	/**
	 * Prepares the fragment's state before its view exists; the delayed build later depends on
	 * activity and resources set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Identifies this fragment as the sender in its sendMessageWithData calls.
		tag = "MemberCardFragment";
		
		// Only a fresh creation captures the activity, resources and member id; with a saved state
		// these fields stay unset, and onCreateView applies the same condition.
		if (savedInstanceState == null) {
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			
			// The loading indicator stays visible until run() finishes its delayed step on the
			// main thread.
			activity.showLoading(true);
			
			Bundle bundle = getArguments();
			// getArguments() has to be non-null here; getInt returns 0 when "MEMBER_ID" is absent,
			// which onResume treats like any id other than 1.
			memberId = bundle.getInt("MEMBER_ID");
		}
    }

	/**
	 * Inflates without a parent, so the returned RelativeLayout is attached by the fragment
	 * machinery; the card content is added later by run().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card, null);
            rootLayout.setBackgroundColor(Color.rgb(243, 240, 235)); // #f3f0eb
            // ページ表示遅延
			new Thread(this).start();
		}
		
        return rootLayout;
    }

	/**
	 * Each time the screen returns to the foreground it clears the activity's pending state,
	 * resets callAttempts to 1, sets the navigation icons and listeners, and hides the footer.
	 */
	@Override
    public void onResume() {
        super.onResume();
        
		// Skipped entirely when activity was never set in onCreate.
		if (activity != null) {
			activity.clearPending( );
	    	activity.callAttempts = 1;
	        if(activity.navigationFragment != null){
	            // A non-negative leftNavigation is used for slot 0; otherwise member id 1 gets
	            // icon and listener 0 and any other id gets 3.
	            if(leftNavigation >=0){
	            	activity.navigationFragment.setNavIcon(leftNavigation, 0);
	            	activity.navigationFragment.setNavClickListener(leftNavigation, 0);
	            }else{
	            	if (memberId == 1) {
	            		activity.navigationFragment.setLeftIcon(0);
	            		activity.navigationFragment.setLeftClickListener(0);
	            	} else {
	            		activity.navigationFragment.setLeftIcon(3);
	            		activity.navigationFragment.setLeftClickListener(3);
	            	}
	            }
	            
	            // Same rule for slot 1: a non-negative rightNavigation wins, else 2 for member id
	            // 1 and 4 for any other id.
	            if(rightNavigation >= 0){
	            	activity.navigationFragment.setNavIcon(rightNavigation, 1);
	            	activity.navigationFragment.setNavClickListener(rightNavigation, 1);
	            }else{
	            	if (memberId == 1) {
	            		activity.navigationFragment.setRightIcon(2);
	            		activity.navigationFragment.setRightClickListener(2);
	            	} else {
	            		activity.navigationFragment.setRightIcon(4);
	            		activity.navigationFragment.setRightClickListener(4);
	            	}
	            }
	        }

	    	// Selects all footer items, then hides the footer while this screen is shown.
	    	if(activity.footerFragment != null){
	    		activity.footerFragment.selectAll();
	    		activity.setFooterVisible(false);
	    	}
		}

    }
	
	/**
	 * Runs on the worker thread started in onCreateView: sleeps 400 ms, then posts the build to
	 * the main looper, since views may only be changed on the UI thread. An interrupt or any other
	 * exception is caught and ignored, in which case nothing is posted and the loading indicator
	 * stays on.
	 */
	@Override
	public void run() {
		try {
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                	// Skips the build when onDestroy has already cleared rootLayout.
                	if (rootLayout != null) {
                		buildCardView();
                	}
            		// Hides the loading indicator shown in onCreate, whether or not the build ran.
            		activity.showLoading(false);
            		
            		// The header is shown only when the activity has a navigation fragment.
            		if (activity != null) {
            			if (activity.navigationFragment != null) {
                			activity.setHeaderVisible(true);
                		}
            		}
            		
            }});
        } catch (Exception e) {}
	}
}
