/*
 * Shows one bank's phone number and web address, and opens the dialer or a viewer when either is
 * tapped. initView, called once the layout's children exist, fills the labels and texts and routes
 * clicks on both text views and both buttons to onClick.
 */
package com.telvevel.accountbook.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.accountbook.R;

public class BankTelLayout extends LinearLayout implements android.view.View.OnClickListener {

    private Context context;

    private TextView tel;

    private TextView web;


    public BankTelLayout(Context context) {
        super(context);
        this.context = context;
    }

    public BankTelLayout(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context = context;
    }

    public BankTelLayout(Context context, AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        this.context = context;
    }

    public void initView(String bankName, String telStr, String webStr){

        TextView text = (TextView) findViewById(R.id.bank_name);
        text.setText(bankName + "电话");
        TextView text1 = (TextView) findViewById(R.id.bank_web);
        text1.setText(bankName + "网站");
        tel = (TextView) findViewById(R.id.tel_num);
        tel.setText(telStr);
        tel.setOnClickListener(this);
        web = (TextView) findViewById(R.id.web_site);
        web.setText(webStr);
        web.setOnClickListener(this);
        ImageButton btn = (ImageButton) findViewById(R.id.tel_img_btn);
        btn.setOnClickListener(this);
        ImageButton btn1 = (ImageButton) findViewById(R.id.bank_web_btn);
        btn1.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.tel_img_btn:
        case R.id.tel_num:
            // The number is read from the text view at click time, so "12345" becomes "tel:12345".
            // ACTION_DIAL opens the dialer with it and does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + tel.getText().toString()));
            // The stored context need not be an Activity, so the new-task flag lets startActivity
            // run from it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            break;
        case R.id.bank_web_btn:
        case R.id.web_site:
            Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(web.getText().toString()));
            getContext().startActivity(it);
            break;
        }
    } 
}
