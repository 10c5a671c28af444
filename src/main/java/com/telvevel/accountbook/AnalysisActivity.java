/*
 * Builds a monthly savings analysis from the incomes and pays tables and shows it both as a list
 * and as a horizontally scrolling bar chart above it. onCreate runs four steps in a fixed order.
 * getAllDateList creates one zeroed Analysis per month in analysisMap. getAllIncomes and
 * getAllPays add the monthly totals to those entries. sortAnalysis copies the entries, in month
 * order, into a newest-first list for the adapter and an oldest-first list for the chart. Tapping
 * a row opens AnalysisDetailsActivity for that month.
 */
package com.telvevel.accountbook;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.telvevel.accountbook.adapter.AnalysisAdapter;
import com.telvevel.accountbook.data.Analysis;
import com.telvevel.accountbook.data.DBHelper;
import com.telvevel.accountbook.fragment.MenuFragment;
import com.telvevel.accountbook.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Also acts as the list's item click listener, so row taps are handled in onItemClick below.
 */
public class AnalysisActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView analysisListView;
    private RelativeLayout parentView;
    private AnalysisAdapter adapter;
    private LayoutInflater inflater;

    /**
     * Months newest first; this is the list handed to the adapter and the one onItemClick indexes
     * into.
     */
    private List<Analysis> analysisList;
    /**
     * The same months oldest first, used only by drawBarChart so bars run left to right in time.
     */
    private List<Analysis> sortAnalysisList;
    /**
     * Keyed by month as "yyyy-MM", the same text that substr(trade_date, 1, 7) yields in the total
     * queries, so the SQL rows map onto these entries.
     */
    private HashMap<String, Analysis> analysisMap;

    private static String[] COLORS;
    /**
     * The order of the data steps below matters: the map must exist before the totals are written
     * into it, and the lists are filled from the map last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        MenuFragment.showContent();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_color));

        //获取标题
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // Looks up the platform's own action bar title view by its resource name so its text can
        // be coloured white.
        TextView title = (TextView) findViewById(titleId);
        title.setTextColor(getResources().getColor(R.color.white));

        COLORS = getResources().getStringArray(R.array.color_array);
        analysisMap = new HashMap<String, Analysis>();
        analysisList = new ArrayList<Analysis>();
        sortAnalysisList = new ArrayList<Analysis>();
        // Each loader opens the database through DBHelper and runs its own query, so they can only
        // share results through analysisMap and the two lists.
        getAllDateList();
        getAllIncomes();
        getAllPays();
        sortAnalysis();
        analysisListView = (ListView) findViewById(R.id.anlaysis_list);
        analysisListView.setOnItemClickListener(this);
        inflater = LayoutInflater.from(this);
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.analysis_header, null);
        final HorizontalScrollView scroll = (HorizontalScrollView) header.findViewById(R.id.scrollview);
        parentView = (RelativeLayout) header.findViewById(R.id.header_view);
        // The header holds the chart and is added as not selectable, which shifts every data row
        // down by one position.
        analysisListView.addHeaderView(header, null, false);
        adapter = new AnalysisAdapter(this);
        adapter.setAnalysisList(analysisList);
        analysisListView.setAdapter(adapter);

        // analysisList and sortAnalysisList are filled in the same loop, so checking one size
        // covers the chart's list as well.
        if (analysisList.size() > 0) {
            drawBarChart();
        }
        // 滚动到最右侧
        scroll.post(new Runnable() {
            @Override
            public void run() {
                // Posted rather than called directly so it runs after layout, once the chart has
                // its width; this leaves the newest month in view.
                scroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause ends the page with the same name string, so the two must stay equal for the page
        // to be paired.
        StatService.onPageStart(this, "省钱分析");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "省钱分析");
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only the up arrow is handled, and it closes the screen; the method returns false in
        // every case.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * Orders the month entries, but only for records dated before one month from today, so it can
     * cover fewer months than getAllDateList did.
     */
    private void sortAnalysis() {
        SQLiteDatabase db = DBHelper.initDBHelper(this).getReadableDatabase();
        // The inner UNION gives one min/max row per table, and the outer MAX and MIN reduce them
        // to the overall range; both come back NULL when neither table has a matching row.
        Cursor cursor = db.rawQuery("SELECT Max(max_d) AS max_date, Min(min_d) AS min_date FROM (SELECT Max(trade_date) AS max_d, Min(trade_date) AS min_d FROM incomes where state = 0 AND date(trade_date) < date('now', '1 month') UNION SELECT Max(trade_date) AS max_d, Min(trade_date) AS min_d FROM pays where state = 0 AND date(trade_date) < date('now', '1 month'))", null);
        if (cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex("max_date")) != null && cursor.getString(cursor.getColumnIndex("min_date")) != null) {
            SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM");
            String minDate = cursor.getString(cursor.getColumnIndex("min_date"));
            String maxDate = cursor.getString(cursor.getColumnIndex("max_date"));
            LogUtil.i("max_date : " + maxDate + ", min_date : " + minDate);
            // The stored value must include a time part for this pattern; otherwise parse throws,
            // the error is logged, and the calendar keeps the current time.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar from = Calendar.getInstance();
            Calendar to = Calendar.getInstance();
            try {
                from.setTime(df.parse(minDate));
                to.setTime(df.parse(maxDate));
            } catch (ParseException pe) {
                LogUtil.e(pe.getMessage(), pe);
            }
            from.set(Calendar.DAY_OF_MONTH, 1);
            to.set(Calendar.DAY_OF_MONTH, 1);
            // Rolling day 1 back by one wraps inside the same month, so `to` becomes that month's
            // last day and the loop below still includes the max month.
            to.roll(Calendar.DAY_OF_MONTH, -1);
            Date toDate = to.getTime();
            while (from.getTime().before(toDate)) {
                // Inserting at index 0 reverses the order for the list, while the next line
                // appends, so the two lists hold the same entries in opposite orders.
                analysisList.add(0, analysisMap.get(datetimeFormat.format(from.getTime())));
                sortAnalysisList.add(analysisMap.get(datetimeFormat.format(from.getTime())));
                // Stepping from the first day of the min month: 2015-01-15 steps through 02-01 and
                // 03-01, giving the keys 2015-01, 2015-02 and 2015-03.
                from.add(Calendar.MONTH, 1);
            }
        }
    }

    /**
     * Creates one Analysis entry for every calendar month from the earliest to the latest
     * trade_date in either table, including months with no records.
     */
    private void getAllDateList() {
        SQLiteDatabase db = DBHelper.initDBHelper(this).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Max(max_d) AS max_date, Min(min_d) AS min_date FROM (SELECT Max(trade_date) AS max_d, Min(trade_date) AS min_d FROM incomes where state = 0 UNION SELECT Max(trade_date) AS max_d, Min(trade_date) AS min_d FROM pays where state = 0)", null);
        // Budget starts at 1000 for the earliest month and grows by 1000 for each month after it,
        // so the third month gets 3000.
        float buddget = 1000;
        if (cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex("max_date")) != null && cursor.getString(cursor.getColumnIndex("min_date")) != null) {
            SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM");
            String minDate = cursor.getString(cursor.getColumnIndex("min_date"));
            String maxDate = cursor.getString(cursor.getColumnIndex("max_date"));
            LogUtil.i("max_date : " + maxDate + ", min_date : " + minDate);
            // SimpleDateFormat.parse reads only the leading date and ignores any time text after
            // it, so full timestamps also parse here.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Calendar from = Calendar.getInstance();
            Calendar to = Calendar.getInstance();
            try {
                from.setTime(df.parse(minDate));
                to.setTime(df.parse(maxDate));
            } catch (ParseException pe) {
                LogUtil.e(pe.getMessage(), pe);
            }
            from.set(Calendar.DAY_OF_MONTH, 1);
            to.set(Calendar.DAY_OF_MONTH, 1);
            // Same month-end trick as in sortAnalysis: with a max of 2015-03-10, the last month
            // ends at 2015-03-31, so March is still built.
            to.roll(Calendar.DAY_OF_MONTH, -1);
            Date toDate = to.getTime();
            while (from.getTime().before(toDate)) {
                Analysis record = new Analysis();
                record.setDatetime(datetimeFormat.format(from.getTime()));
                LogUtil.i(datetimeFormat.format(from.getTime()));
                // Only January's short label carries the year, which marks where each year starts
                // along the chart's x axis; every title carries the year.
                switch (from.get(Calendar.MONTH)) {
                    case Calendar.JANUARY:
                        record.setDatetimeDisplay(from.get(Calendar.YEAR) + "年一月");
                        record.setTitle(from.get(Calendar.YEAR) + "年一月");
                        break;
                    case Calendar.FEBRUARY:
                        record.setDatetimeDisplay("二月");
                        record.setTitle(from.get(Calendar.YEAR) + "年二月");
                        break;
                    case Calendar.MARCH:
                        record.setDatetimeDisplay("三月");
                        record.setTitle(from.get(Calendar.YEAR) + "年三月");
                        break;
                    case Calendar.APRIL:
                        record.setDatetimeDisplay("四月");
                        record.setTitle(from.get(Calendar.YEAR) + "年四月");
                        break;
                    case Calendar.MAY:
                        record.setDatetimeDisplay("五月");
                        record.setTitle(from.get(Calendar.YEAR) + "年五月");
                        break;
                    case Calendar.JUNE:
                        record.setDatetimeDisplay("六月");
                        record.setTitle(from.get(Calendar.YEAR) + "年六月");
                        break;
                    case Calendar.JULY:
                        record.setDatetimeDisplay("七月");
                        record.setTitle(from.get(Calendar.YEAR) + "年七月");
                        break;
                    case Calendar.AUGUST:
                        record.setDatetimeDisplay("八月");
                        record.setTitle(from.get(Calendar.YEAR) + "年八月");
                        break;
                    case Calendar.SEPTEMBER:
                        record.setDatetimeDisplay("九月");
                        record.setTitle(from.get(Calendar.YEAR) + "年九月");
                        break;
                    case Calendar.OCTOBER:
                        record.setDatetimeDisplay("十月");
                        record.setTitle(from.get(Calendar.YEAR) + "年十月");
                        break;
                    case Calendar.NOVEMBER:
                        record.setDatetimeDisplay("十一月");
                        record.setTitle(from.get(Calendar.YEAR) + "年十一月");
                        break;
                    case Calendar.DECEMBER:
                        record.setDatetimeDisplay("十二月");
                        record.setTitle(from.get(Calendar.YEAR) + "年十二月");
                        break;
                }
                //默认为0.0
                record.setIncome(0.0);
                record.setPay(0.0);
                record.setBudget(buddget);
                buddget += 1000;
                // A month is stored under the same "yyyy-MM" key that sortAnalysis later looks up.
                analysisMap.put(datetimeFormat.format(from.getTime()), record);
                from.add(Calendar.MONTH, 1);
            }
        }
    }

    /**
     * Overwrites the 0.0 default with each month's income total, replacing rather than adding, so
     * running it twice leaves the same values.
     */
    private void getAllIncomes() {
        SQLiteDatabase db = DBHelper.initDBHelper(this).getReadableDatabase();
        // SQLite total() returns 0.0 for an all-NULL group instead of NULL, so getDouble always
        // receives a number.
        Cursor cursor = db.rawQuery("select total(encrypt_amount) AS amount, substr(trade_date, 1, 7) AS trade_date from incomes where state = 0 group by substr(trade_date, 1, 7)", null);
        if (cursor.moveToFirst()) {
            do {
                // Each month in the result lies between the min and max dates used by
                // getAllDateList, so its key already exists in the map.
                analysisMap.get(cursor.getString(cursor.getColumnIndex("trade_date")))
                        .setIncome(cursor.getDouble(cursor.getColumnIndex("amount")));
                LogUtil.i(cursor.getString(cursor.getColumnIndex("trade_date")) + " : " + cursor.getDouble(cursor.getColumnIndex("amount")));
            } while (cursor.moveToNext());
        }
    }

    /**
     * Same as getAllIncomes but for the pays table, filling the pay field of each month.
     */
    private void getAllPays() {
        SQLiteDatabase db = DBHelper.initDBHelper(this).getReadableDatabase();
        Cursor cursor = db.rawQuery("select total(encrypt_amount) AS amount, substr(trade_date, 1, 7) AS trade_date from pays where state = 0 group by substr(trade_date, 1, 7)", null);
        if (cursor.moveToFirst()) {
            do {
                LogUtil.i(cursor.getString(cursor.getColumnIndex("trade_date")) + " : " + cursor.getString(cursor.getColumnIndex("amount")));
                analysisMap.get(cursor.getString(cursor.getColumnIndex("trade_date")))
                        .setPay(cursor.getDouble(cursor.getColumnIndex("amount")));
            } while (cursor.moveToNext());
        }
    }

    /**
     * Passes the month key and its full title to the details screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(this, AnalysisDetailsActivity.class);
        // Subtracting one skips the header view at position 0; row 1 is analysisList index 0, the
        // newest month.
        intent.putExtra("date_time", analysisList.get(position - 1).getDatetime());
        intent.putExtra("title", analysisList.get(position - 1).getTitle());
        startActivity(intent);
    }

    /**
     * 画柱状图
     */
    private void drawBarChart() {
        XYMultipleSeriesRenderer mRenderer;
        XYMultipleSeriesDataset mDataset;
        mRenderer = new XYMultipleSeriesRenderer();
        mDataset = new XYMultipleSeriesDataset();
        // The counter stops at 1, so only the income series (i == 0) and the pay series (i == 1)
        // are added to the dataset.
        for (int i = 0; i < 2; i++) {
            CategorySeries series;
            if(i == 0) {
                series = new CategorySeries("收入");
                for (int j = 0; j < sortAnalysisList.size(); j++) {
                    series.add(sortAnalysisList.get(j).getIncome());
                    LogUtil.i("income : " + sortAnalysisList.get(j).getIncome());
                }
            } else if (i == 1) {
                series = new CategorySeries("支出");
                for (int j = 0; j < sortAnalysisList.size(); j++) {
                    series.add(sortAnalysisList.get(j).getPay());
                    LogUtil.i("pay : " + sortAnalysisList.get(j).getPay());
                }
            } else {
                 series = new CategorySeries("预算");
                for (int j = 0; j < sortAnalysisList.size(); j++) {
                    series.add(sortAnalysisList.get(j).getBudget());
                }
            }
            // The category series is turned into x values 1..n in list order, matching the text
            // labels added further down.
            mDataset.addSeries(series.toXYSeries());
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            // This blue is temporary; the loop near the end replaces each renderer's colour.
            renderer.setColor(Color.BLUE);
            mRenderer.addSeriesRenderer(renderer);
        }
        // 设置柱状图的样式
        mRenderer.setXAxisColor(Color.alpha(0));
        // 设置柱子间距
        mRenderer.setBarSpacing(0.5);
        // x轴的最小值
        mRenderer.setXAxisMin(0.5);
        // y轴的最小值
        mRenderer.setYAxisMin(0);
        // x轴的最大值
        mRenderer.setXAxisMax(sortAnalysisList.size() + 0.5);
        // x轴标签数量
        mRenderer.setXLabels(sortAnalysisList.size());
        // 不显示y轴刻度文字
        mRenderer.setYLabels(0);
        // 设置不显示x轴文字
        mRenderer.setXLabels(0);
        // 边距
        mRenderer.setMargins(new int[]{1, 1, 1, 1});
        // 设置文字颜色
        mRenderer.setLabelsColor(Color.BLACK);
        // 字体大小
        mRenderer.setLabelsTextSize(20);
        // 边距颜色
        mRenderer.setMarginsColor(Color.WHITE);
        // 显示坐标轴
        mRenderer.setShowAxes(true);
        // The later X axis colour call replaces the transparent one set earlier; the final axis is
        // black and the Y axis white on a white margin.
        mRenderer.setYAxisColor(Color.WHITE);
        mRenderer.setXAxisColor(Color.BLACK);
        // 设置x轴上每根柱子的文字
        for (int i = 0; i < sortAnalysisList.size(); i++) {
            // Labels sit at x = i + 1, matching the bar positions; with numeric x labels set to 0,
            // only these month names appear.
            mRenderer.addXTextLabel( i + 1, sortAnalysisList.get(i).getDatetimeDisplay());
            mRenderer.setDisplayValues(true);
        }
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float width = metric.widthPixels;
        float density = metric.density;
        // Bar width is 30 density-independent pixels, for example 60 px at density 2.
        mRenderer.setBarWidth(density * 30);
        // 不支持移动
        mRenderer.setPanEnabled(false, false);
        // 不显示图例
        mRenderer.setShowLegend(false);
        // The first renderer belongs to the income series and gets the income colour; every later
        // one gets the pay colour.
        int length = mRenderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            int color;
            if(i == 0) {
                color = getResources().getColor(R.color.income_amount_color);
            } else {
                color = getResources().getColor(R.color.pay_amount_color);
            }
            SimpleSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(i);
            seriesRenderer.setColor(color);
        }
        GraphicalView mChartView = ChartFactory.getBarChartView(this, mDataset, mRenderer, BarChart.Type.DEFAULT);
        // Under five months the chart fills the screen width less 32 dp. Otherwise it is (n + 1) ×
        // 70 dp wide, for example 7 × 70 × 2 = 980 px for six months at density 2, which overflows
        // the screen and is why the header scrolls.
        if (sortAnalysisList.size() < 5) {
            parentView.addView(mChartView, new ViewGroup.LayoutParams((int) (width - density * 32), 400));
        } else {
            // Height is a fixed 400 pixels in both branches, not scaled by density.
            parentView.addView(mChartView, new ViewGroup.LayoutParams((int) ((sortAnalysisList.size() + 1) * 70 * density), 400));
        }
    }
}
