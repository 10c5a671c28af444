/*
 * Shows the income entry form, fills its category and account pickers, and writes a new income
 * record to the local SQLite database together with the change to that account's balance.
 * onCreateView reads the first member and the active accounts, then binds the views. The host
 * supplies an InputListener that opens the number pad and the calendar, and sends the results back
 * through setAmount and setDatetime. The account list always ends with a "新增..." row, and
 * selecting it opens a dialog that inserts an account and reloads the list. saveIncome checks the
 * amount and the selected account, inserts into incomes, adds the amount to the account's
 * encrypt_amount, broadcasts a sync and finishes the activity.
 */
package com.telvevel.accountbook.view;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.CreateRecordTabhostActivity;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.adapter.AccountAdapter;
import com.telvevel.accountbook.adapter.AccountTypeAdapter;
import com.telvevel.accountbook.adapter.IncomeCategoryAdapter;
import com.telvevel.accountbook.broadcast.BroadcastControl;
import com.telvevel.accountbook.data.Account;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.util.InputFilterUtil;
import com.telvevel.accountbook.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 收入Fragment
 */
public class IncomeFragment extends Fragment implements View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

    // 定义输入接口
    private InputListener inputListener;

    // 收入类别索引
    private int incomeSelectCategoryIndex = 0;
    // 收入账户索引
    private int incomeSelectAccountIndex = 0;

    /**
     * Holds the cid of the member with the lowest cid, read in initMemberId. It stays empty when
     * the members table has no rows, and it is stored with each income.
     */
    private String memberId = "";
    /**
     * Type code and pay day for an account being created in the dialog. Both are set from the
     * first row of Constant.accountTypes when the dialog opens, and from columns 0 and 2 of the
     * chosen row when its type spinner changes.
     */
    private String accountTypeStr;
    private String payDay;

    // 账户变量
    private List<Account> accounts;

    /**
     * Adapter for the account spinner; a fresh one replaces it after an account is added.
     */
    private AccountAdapter adapter;

    // 收入类别选择器
    private Spinner incomeCategorySpinner;
    // 收入类别适配器
    private IncomeCategoryAdapter incomeCategoryAdapter;
    // 收入金额
    private EditText incomeAmount;
    // 收入时间
    private TextView incomeTime;
    // 收入账户
    private Spinner incomeAccountSpinner;
    // 备注
    private EditText incomeRemark;

    /**
     * Used to inflate the add-account dialog layout.
     */
    private LayoutInflater layoutInflater;

    public final static String MIME_TYPE = "vnd.android.cursor.dir/vnd.exina.android.calendar.date";

    // 类别
    private String[][] incomeCategorys = {{"1", "薪资"}, {"2", "加班费"},
            {"3", "佣金奖金"}, {"4", "经营业务"}, {"5", "稿费演讲"}, {"102", "福利补贴"},
            {"103", "投资所得"}, {"8", "报销款"}, {"7", "补记"},
            {"6", "其他"}};

    /**
     * 设置接口
     */
    public void setInputListener(InputListener listener) {

        // Must be set before the amount or date field is clicked, since onClick calls the listener
        // without a null check.
        this.inputListener = listener;
    }

    /**
     * 设置金额
     */
    public void setAmount(String amountStr) {
        // Views exist only after onCreateView, so a call made before that is ignored rather than
        // stored.
        if (null != incomeAmount) {
            incomeAmount.setText(amountStr);
        }
    }

    public void setDatetime(String datetime) {
        // Same guard as setAmount; the text is shown as given, and saveIncome later appends the
        // time_right string to it.
        if (null != incomeTime) {
            incomeTime.setText(datetime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The member id and the accounts are read on the UI thread before the view is returned.
        initMemberId();
        layoutInflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.income_fragment, container, false);
        // 初始化收入视图
        initIncomeView(view);
        return view;
    }

    /**
     * 获取memberid
     */
    private void initMemberId() {
        DBHelper dbHelper = DBHelper.initDBHelper(getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The lowest cid wins; with an empty table moveToFirst is false and memberId keeps its
        // previous value.
        Cursor c = db.rawQuery("select * from members order by cid ASC limit 1 offset 0", null);
        if (c.moveToFirst()) {
            memberId = c.getString(c.getColumnIndex("cid"));
        }
        c.close();
    }

    /**
     * 初始化视图数据
     */
    private void initIncomeView(View v) {
        // 金额
        incomeAmount = (EditText) v.findViewById(R.id.income_amount_edit);
        incomeAmount.setOnClickListener(this);
        // 时间
        incomeTime = (TextView) v.findViewById(R.id.income_time);
        incomeTime.setOnClickListener(this);
        // 备注
        incomeRemark = (EditText) v.findViewById(R.id.income_remark);
        InputFilterUtil.setEditTextFilter(incomeRemark);
        incomeRemark.setOnKeyListener(this);
        // 类别
        incomeCategorySpinner = (Spinner) v.findViewById(R.id.income_category);
        incomeCategorySpinner.setOnItemSelectedListener(this);
        incomeCategoryAdapter = new IncomeCategoryAdapter(getActivity());
        // A spinner position maps directly to a row of incomeCategorys, and saveIncome reads that
        // row through the stored index.
        incomeCategoryAdapter.setCategorys(incomeCategorys);
        // 设置类别适配器
        incomeCategorySpinner.setAdapter(incomeCategoryAdapter);
        // 账户
        incomeAccountSpinner = (Spinner) v.findViewById(R.id.income_account);
        accounts = new ArrayList<>();
        // The list ends with the "新增..." placeholder, so n real accounts give n+1 spinner rows.
        accounts = getAllAccounts();
        adapter = new AccountAdapter(getActivity());
        adapter.setAccounts(accounts);
        incomeAccountSpinner.setAdapter(adapter);
        incomeAccountSpinner.setOnItemSelectedListener(this);
        //设置默认日期
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        incomeTime.setText(format.format(new Date()));
        // Restores the stored indices, which are both 0 on first creation. With no accounts, index
        // 0 is the placeholder, which is also the last row, so if the spinner reports this
        // selection, onItemSelected opens addAccount.
        incomeAccountSpinner.setSelection(incomeSelectAccountIndex, true);
        incomeCategorySpinner.setSelection(incomeSelectCategoryIndex, true);
    }

    /**
     * 获取所有账户，包括新增账户选项
     */
    private List<Account> getAllAccounts() {
        //获取用户账户
        List<Account> list = new ArrayList<Account>();
        Cursor cs = null;
        // 获取可用数据库
        DBHelper dbHelper = DBHelper.initDBHelper(this.getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only active accounts are listed, and they come back in the database's own order because
        // no ORDER BY is given.
        cs = db.rawQuery("select cid, name, encrypt_amount from accounts where active_flag = 1",
                null);
        if (cs.moveToFirst()) {
            do {
                LogUtil.i(cs.getString(cs.getColumnIndex("cid")));
                Account account = new Account();
                account.setCid(cs.getString(cs.getColumnIndex("cid")));
                account.setName(cs.getString(cs.getColumnIndex("name")));
                account.setEncryptAmount(cs.getString(cs
                        .getColumnIndex("encrypt_amount")));
                list.add(account);
            } while (cs.moveToNext());
        }
        cs.close();
        //添加一条空数据，便于添加新账户
        Account account = new Account();
        // The cid -1 marks the placeholder; onItemSelected recognises it by its position as the
        // last row, not by this id.
        account.setCid("-1");
        account.setName("新增...");
        account.setEncryptAmount("0.00");
        list.add(account);
        return list;
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Clearing the field on focus lets the user type a fresh amount. Any other view, including
        // the dialog's amount field that also uses this listener, falls through to default.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.income_amount_edit:
                    incomeAmount.setText("");
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // One handler serves three spinners, told apart by view id.
        switch (parent.getId()) {
            case R.id.income_category:
                this.incomeSelectCategoryIndex = position;
                break;
            case R.id.income_account:
                // Any row but the last is a real account and is remembered. The last row is the
                // placeholder and opens the add dialog instead, leaving the stored index unchanged
                // so that cancel can restore it. Example: with 3 accounts size is 4, so positions
                // 0 to 2 are stored and position 3 opens the dialog.
                if (position < accounts.size() - 1) {
                    this.incomeSelectAccountIndex = position;
                } else {
                    addAccount();
                }
                break;
            case R.id.account_type:
                // Only reached from the dialog's type spinner. Column 0 is the type code and
                // column 2 is the pay day that the positive button writes.
                accountTypeStr = Constant.accountTypes[position][0];
                payDay = Constant.accountTypes[position][2];
                break;
            default:
                break;
        }
    }

    /**
     * 新增账户并设置数据
     */
    private void addAccount() {
        // These defaults match the spinner's initial selection of row 0, so saving without
        // touching the type spinner still supplies a type and a pay day.
        accountTypeStr = Constant.accountTypes[0][0];
        payDay = Constant.accountTypes[0][2];
        LinearLayout editLayout = (LinearLayout) layoutInflater.inflate(
                R.layout.edit_account, null);
        final EditText accountName = (EditText) editLayout
                .findViewById(R.id.account_name);
        Spinner accountType = (Spinner) editLayout
                .findViewById(R.id.account_type);
        // The account type spinner reports to this fragment too; onItemSelected keeps its type and
        // pay day.
        accountType.setOnItemSelectedListener(this);
        AccountTypeAdapter typeAdapter = new AccountTypeAdapter(getActivity(),
                Constant.accountTypes);
        accountType.setAdapter(typeAdapter);

        accountType.setSelection(0);
        final EditText amountValue = (EditText) editLayout
                .findViewById(R.id.amount_value);

        // 回车时格式化金额
        amountValue.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    switch (v.getId()) {
                        case R.id.amount_value:
                            EditText amount = (EditText) v;
                            // Strips the currency sign and the thousands separators before
                            // reformatting; for example "￥1,200" becomes "1200".
                            String amountStr = amount.getText().toString().trim()
                                    .replace("￥", "").replace(",", "");
                            if (amountStr.length() > 0) {
                                // text that is no number, such as a lone ".", shows as ￥0.00
                                amount.setText(Constant.amountText(amountStr));
                            } else {
                                amount.setText("￥0.00");
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Returning false lets the Enter key go on to the field's default handling.
                return false;
            }
        });
        amountValue.setOnFocusChangeListener(this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(editLayout).setTitle("新增账户");
        // The dialog is not cancelable, so it closes only through one of its buttons, and each
        // button either sets or resets the account spinner.
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (accountName.getText() == null
                        || accountName.getText().toString().trim().length() == 0) {
                    Toast.makeText(IncomeFragment.this.getActivity(),
                            "账户名称不能为空", Toast.LENGTH_SHORT).show();
                    // Puts the spinner back on the previous real account. The dialog still closes,
                    // because the positive button dismisses it after this handler returns.
                    incomeAccountSpinner.setSelection(incomeSelectAccountIndex);
                    return;
                }
                final SQLiteDatabase db = DBHelper.initDBHelper(
                        IncomeFragment.this.getActivity()).getWritableDatabase();
                final ContentValues cv = new ContentValues();
                SimpleDateFormat format = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                String time = format.format(new Date());
                cv.put("name", accountName.getText().toString());
                cv.put("account_type", accountTypeStr);
                String amountStr = amountValue.getText().toString().trim()
                        .replace("￥", "").replace(",", "");
                // An empty amount is stored as the integer 0; otherwise the stripped text is
                // stored as entered, without parsing.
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
                // Reloads from the database so that the list again ends with the placeholder, then
                // swaps in a new adapter.
                IncomeFragment.this.accounts = getAllAccounts();
                IncomeFragment.this.adapter = new AccountAdapter(IncomeFragment.this.getActivity());
                IncomeFragment.this.adapter.setAccounts(IncomeFragment.this.accounts);
                IncomeFragment.this.incomeAccountSpinner.setAdapter(adapter);
                // size - 2 is the last real row, just before the placeholder. For example, with 4
                // accounts after the insert, size is 5 and position 3 is selected.
                IncomeFragment.this.incomeAccountSpinner.setSelection(IncomeFragment.this.accounts.size() - 2);
            }
        });
        dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling reselects the last real account chosen, which moves the spinner off
                // the placeholder.
                incomeAccountSpinner.setSelection(incomeSelectAccountIndex);

            }
        });
        dialog.show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Attached to the remark field, yet on Enter it hides the keyboard and reformats the
        // amount field, then returns true so the key is consumed.
        boolean isEnter = false;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // 隐藏键盘
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }

            // Example: "￥2,500" becomes "2500", is parsed to 2500.0 and is shown through
            // Constant.df with a leading ￥; empty text leaves just "￥".
            String amountValue = incomeAmount.getText().toString().trim().replace("￥", "")
                    .replace(",", "");
            if (amountValue.length() > 0) {
                incomeAmount.setText("￥" + Constant.df.format( Double.parseDouble(amountValue) ));
            } else {
                incomeAmount.setText("￥");
            }
            isEnter = true;
        }
        return isEnter;
    }

    @Override
    public void onClick(View v) {
        // Both fields open pickers supplied by the host, and their results come back through
        // setAmount and setDatetime.
        switch (v.getId()) {
            case R.id.income_amount_edit: // 金额
                inputListener.showNumDialog(); // 数字键盘
                break;
            case R.id.income_time: // 日期
                inputListener.showCalendar();
                break;
            default:
                break;
        }
    }

    /**
     * Saves the form and then finishes the activity. When issave is false, it also starts
     * CreateRecordTabhostActivity with tab_index 1 before finishing.
     */
    public void saveIncome(boolean issave) {
        String amountText = incomeAmount.getText().toString().trim().replace("￥", "").replace(",", "");
        // Checks run in order: empty amount, then an amount that is not positive, then whether a
        // real account is selected. Each failure shows a toast and saves nothing.
        if (amountText.length() == 0) {
            makeToast(R.string.amount_is_null);
        } else {
            double amountValue = Double.parseDouble(amountText);
            if (0 >= amountValue) {
                makeToast(R.string.amount_is_zero);
                return;
            }
            // No account yet (the add dialog was cancelled): only the "新增..." row is there.
            if (incomeSelectAccountIndex == accounts.size() - 1) {
                Toast.makeText(getActivity(), "请先新增账户", Toast.LENGTH_SHORT).show();
                return;
            }
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            SQLiteDatabase db = DBHelper.initDBHelper(this.getActivity()).getWritableDatabase();
            ContentValues cv = new ContentValues();
            // The stored category index picks a row of incomeCategorys: column 0 is the code, such
            // as "102" for 福利补贴, and column 1 is the display name.
            cv.put("category", incomeCategorys[incomeSelectCategoryIndex][0]);
            cv.put("category_name", incomeCategorys[incomeSelectCategoryIndex][1]);
            cv.put("encrypt_amount", amountValue);
            cv.put("surrency", "￥");
            // trade_date joins the picked date with the time_right resource string.
            cv.put("trade_date", incomeTime.getText().toString() + " "
                    + getResources().getString(R.string.time_right));
            cv.put("member", memberId);
            cv.put("memo", incomeRemark.getText().toString());
            cv.put("account_id", this.accounts.get(incomeSelectAccountIndex).getCid());
            cv.put("created_by", getResources().getString(R.string.create_by));
            String createdAt = format.format(new Date());
            cv.put("created_at", createdAt);
            cv.put("updated_at", createdAt);
            cv.put("accounting_item", getResources().getString(R.string.default_project_id));
            db.insert("incomes", null, cv);
            cv.clear();
            // The balance is increased in SQL, so the stored value is read and updated in one
            // statement; for example 100 plus 25.5 gives 125.5. It runs after the income insert
            // and outside any transaction.
            db.execSQL("update accounts set encrypt_amount = encrypt_amount + ?, updated_at = ? where cid = ?",
                    new String[]{amountValue + "", createdAt, this.accounts.get(incomeSelectAccountIndex).getCid()});
            // Broadcasts BroadcastControl.SYNC_DATA after both writes.
            Intent intent = new Intent(BroadcastControl.SYNC_DATA);
            getActivity().sendBroadcast(intent);
            if (!issave) {
                // 跳转
                Intent payIntent = new Intent();
                payIntent.setClass(getActivity(), CreateRecordTabhostActivity.class);
                payIntent.putExtra("tab_index", 1);
                getActivity().startActivity(payIntent);
                getActivity().overridePendingTransition(R.anim.zoom_exit, R.anim.zoom_center);
            }
            // Records one "income" count under the "jiyibi" event in the Baidu stats service.
            StatService.onEvent(this.getActivity(), "jiyibi", "income", 1);
            getActivity().finish();
        }
    }

    private void makeToast(int id) {
        // Shows a short toast from a string resource id.
        Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
    }
}
