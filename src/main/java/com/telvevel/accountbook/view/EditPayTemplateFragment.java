/*
 * Edits an existing expense template: it loads the template's values into a form, lets the user
 * pick a category through another activity and an account from a spinner whose last row adds a new
 * account, then writes the changes back to the templates table. onCreateView reads the member id,
 * builds the form and fills it from the Template given to the constructor or setTemplate; that
 * Template must be set before the view is created, because fillPayView reads it at once. The
 * fields parentId, categoryId and selectedAccountIndex carry the user's choices from the listeners
 * to savePayTemplate. Saving updates the row with the template's cid, broadcasts a sync request
 * and finishes the host activity.
 */
package com.telvevel.accountbook.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.accountbook.CategoryActivity;
import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.adapter.AccountAdapter;
import com.telvevel.accountbook.adapter.AccountTypeAdapter;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.data.Account;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.data.Template;
import com.telvevel.accountbook.util.InputFilterUtil;
import com.telvevel.accountbook.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The lint suppression covers the constructor below, which takes the Template to edit as an
 * argument.
 */
@SuppressLint("ValidFragment")
public class EditPayTemplateFragment extends Fragment implements View.OnKeyListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Request code sent with the category picker and matched in onActivityResult.
     */
    private static final int CATEGORY_REQUEST_CODE = 100;

    /**
     * Extra keys read from the result intent that CategoryActivity returns.
     */
    public static final String PARENT_ID = "parent_id";

    public static final String CATEGORY_ID = "category_id";

    public static final String CATEGORY_NAME = "category_name";

    private String currentTabId = "pay_tab";

    /**
     * Holds the cid of the member with the lowest cid, written to the template's member column; it
     * stays empty when the members table has no rows.
     */
    private String memberId = "";

    /**
     * Parent and child category ids, first taken from the template and then replaced by the
     * picker's result; saved as category and subcategory.
     */
    public String parentId;

    public String categoryId;

    public EditText payTemplateName;

    public TextView payCategory;

    public Spinner accountSpinner;

    public CheckBox unneedBox;

    public EditText remark;

    private LayoutInflater layoutInflater;

    private Template tempalte;

    private List<Account> accounts;

    public EditPayTemplateFragment(Template tem) {
        this.tempalte = tem;
    }

    private AccountAdapter adapter;

    /**
     * Index into accounts of the last real account chosen; it starts at 0 and is restored when the
     * add-account dialog is cancelled or rejected, since the add row is selected at that moment.
     */
    private int selectedAccountIndex;

    /**
     * Columns 0 and 2 of the chosen Constant.accountTypes row, used only when a new account is
     * inserted.
     */
    private String accountTypeStr;

    private String payDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initMemberId();
        layoutInflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.pay_template_fragment, container, false);
        initPayView(rootView);
        return rootView;
    }

    public void setTemplate(Template template) {
        this.tempalte = template;
    }

    /**
     * Takes the first row by ascending cid, so with several members the same one is used every
     * time.
     */
    private void initMemberId() {
        Cursor c = DBHelper.initDBHelper(getActivity())
                .getReadableDatabase().rawQuery("select * from members order by cid ASC limit 1 offset 0", null);
        if (c.moveToFirst()) {
            memberId = c.getString(c.getColumnIndex("cid"));
        }
        c.close();
    }

    /**
     * The order matters: accounts and the adapter are set before fillPayView, so the account
     * selection it makes has rows to point at.
     */
    private void initPayView(View view) {
        payTemplateName = (EditText) view.findViewById(R.id.pay_template_name_edit);
        payTemplateName.setOnKeyListener(this);
        payCategory = (TextView) view.findViewById(R.id.pay_category);
        payCategory.setOnClickListener(this);
        accountSpinner = (Spinner) view.findViewById(R.id.pay_account);
        unneedBox = (CheckBox) view.findViewById(R.id.unneed);
        remark = (EditText) view.findViewById(R.id.pay_remark);
        remark.setOnKeyListener(this);
        InputFilterUtil.setEditTextFilter(remark);
        accounts = new ArrayList<Account>();
        accounts = getAllAccounts();
        adapter = new AccountAdapter(getActivity());
        adapter.setAccounts(accounts);
        accountSpinner.setAdapter(adapter);
        // With no active accounts, row 0 is the add entry, so the spinner's first selection event
        // opens the add-account dialog.
        accountSpinner.setSelection(0);
        accountSpinner.setOnItemSelectedListener(this);
        layoutInflater = LayoutInflater.from(getActivity());
        fillPayView();
    }


    /**
     * Category, unneed flag and account are applied only when the book type is "Pay"; otherwise
     * parentId and categoryId stay null and the spinner stays on row 0.
     */
    private void fillPayView() {
        LogUtil.i("name : " + tempalte.getName());
        payTemplateName.setText(tempalte.getName());
        remark.setText(tempalte.getMemo());
        if (tempalte.getBookType().equals("Pay")) {
            // The flag is stored as 1 for checked; savePayTemplate writes "1" or "2" back.
            if (tempalte.getUnneed() == 1) {
                unneedBox.setChecked(true);
            } else {
                unneedBox.setChecked(false);
            }
            payCategory.setText(tempalte.getCategoryName());
            this.parentId = tempalte.getCategory();
            this.categoryId = tempalte.getSubCategory();
            // When the template's account is not among the active accounts, no row matches and
            // selectedAccountIndex keeps its value, 0 on first load.
            for (int i = 0; i < accounts.size(); i++) {
                Account ac = accounts.get(i);
                if (ac.getCid().equals(tempalte.getAccountId())) {
                    selectedAccountIndex = i;
                    accountSpinner.setSelection(selectedAccountIndex);
                    break;
                }
            }
        }
    }

    /**
     * Returns the active accounts in query order followed by a sentinel with cid "-1", so the list
     * is never empty and its last index is always the add row; with three active accounts the size
     * is 4 and index 3 opens the dialog.
     */
    private List<Account> getAllAccounts() {
        List<Account> list = new ArrayList<Account>();
        Cursor cs = DBHelper.initDBHelper(getActivity()).getReadableDatabase()
                .rawQuery("select cid, name, encrypt_amount from accounts where active_flag = 1", null);
        if (cs.moveToFirst()) {
            do {
                LogUtil.i(cs.getString(cs.getColumnIndex("cid")));
                Account account = new Account();
                account.setCid(cs.getString(cs.getColumnIndex("cid")));
                account.setName(cs.getString(cs.getColumnIndex("name")));
                account.setEncryptAmount(cs.getString(cs.getColumnIndex("encrypt_amount")));
                list.add(account);
            } while (cs.moveToNext());
        }
        cs.close();

        // Trailing entry that opens the new-account dialog when selected
        Account account = new Account();
        account.setCid("-1");
        account.setName("新增...");
        account.setEncryptAmount("0.00");
        list.add(account);
        return list;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The account-type spinner in the add dialog shares this listener; its row gives the new
        // account's type and pay day.
        switch (parent.getId()) {
            case R.id.pay_account:
                // Every row but the last is a real account: with four rows, positions 0 to 2 are
                // stored and position 3 opens addAccount.
                if (position < accounts.size() - 1) {
                    selectedAccountIndex = position;
                } else {
                    addAccount();
                }
                break;
            case R.id.account_type:
                // Each Constant.accountTypes row supplies the type in column 0 and the pay day in
                // column 2.
                accountTypeStr = Constant.accountTypes[position][0];
                payDay = Constant.accountTypes[position][2];
                break;
        }
    }

    /**
     * The new account gets the account type and pay day picked in the dialog's spinner, the first
     * type until another is picked.
     */
    private void addAccount() {
        // Reset here so a type picked in an earlier dialog does not carry over.
        accountTypeStr = Constant.accountTypes[0][0];
        payDay = Constant.accountTypes[0][2];
        LinearLayout editLayout = (LinearLayout) layoutInflater.inflate(R.layout.edit_account, null);
        final EditText accountName = (EditText) editLayout.findViewById(R.id.account_name);
        Spinner accountType = (Spinner) editLayout.findViewById(R.id.account_type);
        accountType.setOnItemSelectedListener(this);
        AccountTypeAdapter typeAdapter = new AccountTypeAdapter(getActivity(), Constant.accountTypes);
        accountType.setAdapter(typeAdapter);
        accountType.setSelection(0);
        final EditText amountValue = (EditText) editLayout.findViewById(R.id.amount_value);
        amountValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On Enter the typed amount is reformatted in place; returning false lets the key
                // event carry on to the field's default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    switch (v.getId()) {
                        case R.id.amount_value:
                            EditText amount = (EditText) v;
                            // Strips the currency sign and grouping commas before parsing, so
                            // "￥1,234.5" becomes "1234.5" and is then reformatted with
                            // Constant.df. Text that is no number, such as a lone ".", shows as
                            // ￥0.00.
                            String amountStr = amount.getText().toString()
                                    .trim().replace("￥", "").replace(",", "");
                            if (amountStr.length() > 0) {
                                amount.setText(Constant.amountText(amountStr));
                            } else {
                                amount.setText("￥0.00");
                            }
                            break;
                    }
                }
                return false;
            }
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(editLayout).setTitle("新增账户");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A blank name inserts nothing, and the spinner moves back off the add row to the
                // account chosen before.
                if (accountName.getText() == null
                        || accountName.getText().toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), "账户名称不能为空", Toast.LENGTH_SHORT).show();
                    accountSpinner.setSelection(selectedAccountIndex);
                } else {
                    SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String time = format.format(new Date());
                    cv.put("name", accountName.getText().toString());
                    cv.put("account_type", accountTypeStr);
                    // The same sign and comma stripping as on Enter, but the bare number is
                    // stored, so "￥1,234.50" is saved as "1234.50" and an empty field as 0.
                    String amountStr = amountValue.getText().toString()
                            .trim().replace("￥", "").replace(",", "");
                    if (amountStr.length() > 0) {
                        cv.put("encrypt_amount", amountStr);
                    } else {
                        cv.put("encrypt_amount", 0);
                    }
                    cv.put("active_flag", 1);
                    cv.put("created_at", time);
                    cv.put("updated_at", time);
                    cv.put("pay_day", payDay);
                    cv.put("refund_type", 0);
                    db.insert("accounts", null, cv);
                    // The list is reloaded and a new adapter set, so the spinner shows the
                    // inserted account.
                    accounts = getAllAccounts();
                    adapter = new AccountAdapter(getActivity());
                    adapter.setAccounts(accounts);
                    accountSpinner.setAdapter(adapter);
                    // Selects the row just before the add entry, the last account the query
                    // returned; that selection fires onItemSelected, which records it in
                    // selectedAccountIndex.
                    accountSpinner.setSelection(accounts.size() - 2);
                }
            }
        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling moves the spinner off the add row back to the account chosen before.
                accountSpinner.setSelection(selectedAccountIndex);
            }
        });
        dialog.show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        // Tapping the category text starts CategoryActivity for a result; the answer arrives in
        // onActivityResult under CATEGORY_REQUEST_CODE.
        switch (v.getId()) {
            case R.id.pay_category:
                Intent intent = new Intent();
                intent.setClass(getActivity(), CategoryActivity.class);
                startActivityForResult(intent, CATEGORY_REQUEST_CODE);
                break;
            case R.id.pay_template_save:
                savePayTemplate();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CATEGORY_REQUEST_CODE:
                // Any other result code, such as backing out of the picker, keeps the current
                // category.
                if (resultCode == Activity.RESULT_OK) {
                    this.parentId = data.getStringExtra(PARENT_ID);
                    this.categoryId = data.getStringExtra(CATEGORY_ID);
                    payCategory.setText(data.getStringExtra(CATEGORY_NAME));
                }
                break;
        }
    }

    /**
     * Enter in the name or remark field hides the soft keyboard; returning true consumes both the
     * key down and the key up, so no newline is typed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
            result = true;
        }
        return result;
    }

    private void makeToast(int id) {
        Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing is saved while the trimmed name is empty. The update touches only the row whose cid
     * equals the template's cid, sets updated_at but not created_at, and still broadcasts and
     * finishes even when no row matches.
     */
    public void savePayTemplate() {
        if (payTemplateName.getText().toString().trim().length() == 0) {
            makeToast(R.string.template_name_is_null);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SQLiteDatabase db = DBHelper.initDBHelper(getActivity()).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("name", payTemplateName.getText().toString().trim());
            cv.put("book_type", "Pay");
            cv.put("trade_type", "支出");
            cv.put("category", parentId);
            cv.put("subcategory", categoryId);
            cv.put("category_name", payCategory.getText().toString());
            cv.put("member", memberId);
            cv.put("memo", remark.getText().toString());
            // The value comes from a string resource, so it follows the app's active locale.
            cv.put("allow_flag", getResources().getString(R.string.dafault_payment));
            if (unneedBox.isChecked()) {
                cv.put("unneed", "1");
            } else {
                cv.put("unneed", "2");
            }
            // The stored account is the one at selectedAccountIndex, as set by fillPayView, the
            // spinner listener or the add-account dialog.
            cv.put("account_id", accounts.get(selectedAccountIndex).getCid());
            String createdAt =  format.format(new Date());
            cv.put("updated_at", createdAt);
            db.update("templates", cv, "cid = ?",
                    new String[]{tempalte.getCid()});
            // The sync broadcast goes out before finish(), while getActivity() still returns the
            // host activity.
            Intent intent = new Intent(BroadcastControl.SYNC_DATA);
            getActivity().sendBroadcast(intent);
            getActivity().finish();
        }
    }
}
