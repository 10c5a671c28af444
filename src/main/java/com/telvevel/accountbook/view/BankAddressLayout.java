/*
 * Lists places that match a key near the user's stored location by running a nearby POI search
 * with the Baidu map SDK. initView must be called once the layout's children exist: it creates the
 * inflater, the list and its adapter, starts the map manager and the search with this view as the
 * listener, and sends the query. The SDK later calls onGetPoiResult, which turns each POI into an
 * Address in alist and refreshes the adapter. The other listener callbacks do nothing.
 */
package com.telvevel.accountbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.data.Address;
import com.telvevel.accountbook.session.SessionManager;
import com.telvevel.accountbook.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BankAddressLayout extends LinearLayout implements MKSearchListener {

    /**
     * Kept from the constructor for the toasts and for the map manager's application context.
     */
    private Context context;
    
    /**
     * Filled only by onGetPoiResult and read by the adapter; nothing in this class clears it, so a
     * second result set is appended to the first.
     */
    private List<Address> alist;
    private LayoutInflater inflater;
    private BMapManager bmanager;
    private MKSearch search;
    private ListView addressListView;
    private AddressAdapter adapter;
    private SessionManager sm = SessionManager.getInstance();
    
    public BankAddressLayout(Context context) {
        super(context);
        this.context = context;
    }
    public BankAddressLayout(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context = context;
    }
    public BankAddressLayout(Context context, AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        this.context = context;
    }
    
    public void initView(String key){
        // The inflater is created here, not in the constructors, so the adapter's getView depends
        // on initView having run.
        this.inflater = LayoutInflater.from(this.context);
        alist = new ArrayList<Address>();
        
        addressListView = (ListView) findViewById(R.id.address_list);
        adapter = new AddressAdapter();
        addressListView.setAdapter(adapter);
        bmanager = new BMapManager(this.context.getApplicationContext());
        bmanager.init("BAIDU_MAP_KEY_PLACEHOLDER", null);
        search = new MKSearch();
        //必须初始化
        search.init(bmanager, this);
        LogUtil.i("lng : " + sm.getLng() + "lat : " + sm.getLat());
        // GeoPoint takes integer microdegrees: a latitude of 39.915 becomes 39915000, and the cast
        // drops any further fraction. The 25000 is the search radius handed to the SDK.
        search.poiSearchNearBy(key, new GeoPoint((int)(sm.getLat()*1E6),(int)(sm.getLng()*1E6)), 25000);
    }
    
    @Override
    public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
    }

    @Override
    public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
    }

    @Override
    public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
    }

    @Override
    public void onGetPoiDetailSearchResult(int arg0, int arg1) {
    }

    @Override
    public void onGetPoiResult(MKPoiResult res, int type,
            int error) {
        // 100: no result found
        if(error == 100){
            Toast.makeText(context, "抱歉，未找到结果", Toast.LENGTH_LONG).show();
        }else if(error != 0 || res == null){
            // Reached for any other nonzero code, and for a null result with code 0; the list is
            // left as it was.
            Toast.makeText(context, "搜索出错啦..", Toast.LENGTH_LONG).show();
        }else{
            // Null entries are skipped; for every other POI the address, name and phone number are
            // copied into a new Address.
            for(MKPoiInfo info : res.getAllPoi()){
                if(info != null){
                    LogUtil.i(info.address);
                    Address a = new Address();
                    a.setAds(info.address);
                    a.setName(info.name);
                    a.setTel(info.phoneNum);
                    alist.add(a);
                }
            }
            // Tells the list view that alist has grown, so it calls getView again for the new
            // rows.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {
    }

    @Override
    public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
    }

    @Override
    public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
    }

    @Override
    public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
    }

    /**
     * Reads alist directly; getView inflates address_item only when there is no view to recycle,
     * then fills the name, phone and address from the Address at that position.
     */
    class AddressAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return alist != null ? alist.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return alist != null && position < alist.size() ? alist.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout;
            if(convertView != null){
                layout = (LinearLayout) convertView;
            }else{
                layout = (LinearLayout) inflater.inflate(R.layout.address_item, null);
            }
            Address a = alist.get(position);
            TextView text = (TextView) layout.findViewById(R.id.bank_name);
            text.setText(a.getName());
            TextView text1 = (TextView) layout.findViewById(R.id.bank_tel);
            text1.setText(a.getTel());
            TextView text2 = (TextView) layout.findViewById(R.id.bank_addr);
            text2.setText(a.getAds());
            return layout;
        }
        
    }


}
