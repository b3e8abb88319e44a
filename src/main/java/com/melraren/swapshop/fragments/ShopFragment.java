/*
 * Lists goods around the user, with pull-to-refresh and more pages loaded when the list is
 * scrolled to its end. mDataList backs the adapter and is shared by setListData, the paging
 * callback and refreshData. Each of these changes it in place and then notifies the adapter. SKIP
 * and preLast hold the paging state. A refresh resets them, and a page reply that arrives after a
 * reset is thrown away. The adapter is always built in onCreateView but attached only when there
 * are items; refreshData attaches it later if needed.
 */
package com.melraren.swapshop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.melraren.swapshop.R;
import com.melraren.swapshop.adapters.ShopAdapter;
import com.melraren.swapshop.callbacks.ItemsResponseCallback;
import com.melraren.swapshop.item.AroundGoodsCharge;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.Constants;
import com.nirhart.parallaxscroll.views.ParallaxListView;

import java.util.ArrayList;
import java.util.List;

public class ShopFragment extends Fragment {

    private ShopAdapter adapter;
    /**
     * The root view is kept so refreshData can toggle the empty view after inflation.
     */
    private View view;
    private List<Good> mDataList = new ArrayList<>();
    private ParallaxListView listView;
    private SwipeRefreshLayout mRefresher;

    public ShopFragment() {}

    /**
     * This is the row count at which a page was last requested; it stops repeated onScroll calls
     * at the bottom from requesting the same page twice.
     */
    private int preLast;
    /**
     * This is the offset of the last requested page, and it is reset to 0 by setListData and by a
     * refresh.
     */
    private int SKIP = 0;

    public void setListData(List<Good> goods) {
        SKIP = 0;
        preLast = 0;
        mDataList.clear();
        mDataList.addAll(goods);
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.shop_view, container, false);
        listView = (ParallaxListView) view.findViewById(R.id.shop_list_view);

        mRefresher = (SwipeRefreshLayout) view.findViewById(R.id.shop_swipe_container);
        mRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        mRefresher.setColorSchemeResources(R.color.purple_light);

        // The adapter is built even for an empty list so that refreshData can attach it once data
        // arrives.
        adapter = new ShopAdapter(LayoutInflater.from(getActivity()), mDataList, getActivity());
        if(mDataList != null && !mDataList.isEmpty()) {
            listView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.shop_empty).setVisibility(View.GONE);
            listView.setAdapter(adapter);
        } else {
            view.findViewById(R.id.shop_empty).setVisibility(View.VISIBLE);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                final int lastitem = firstVisibleItem + visibleItemCount;

                if (lastitem == totalItemCount) {
                    if (preLast != lastitem) {
                        preLast = lastitem;
                        // More is requested only once the list holds at least 10 items.
                        if(mDataList.size() >= 10) {
                            SKIP += Constants.ITEMS_LIMIT;
                            // Each request captures its own offset. Example: the first extra page
                            // has page == ITEMS_LIMIT; if a refresh resets SKIP to 0 before it
                            // returns, the two differ.
                            final int page = SKIP;
                            new AroundGoodsCharge(getActivity(), new ItemsResponseCallback() {
                                @Override
                                public void onReceive(List<Good> data) {
                                    // A refresh since the request restarted paging; this page is dropped.
                                    if (page != SKIP) return;
                                    mDataList.addAll(data);
                                    adapter.notifyDataSetChanged();
                                }
                            }).execute(SKIP, false);
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Reloads from offset SKIP_ZERO. The reply replaces the list rather than adding to it.
     */
    private void refreshData(){
        // The loader's progress dialog shows the load, and its error dialog a failure, so the
        // spinner stops now.
        mRefresher.setRefreshing(false);

        new AroundGoodsCharge(getActivity(), new ItemsResponseCallback() {
            @Override
            public void onReceive(List<Good> data) {
                // Paging is reset only when the reply arrives, so the next scroll to the bottom
                // requests from the start again.
                SKIP = 0;
                preLast = 0;
                mDataList.clear();
                mDataList.addAll(data);
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // An empty result shows the empty view and leaves the list's visibility as it was.
                if(mDataList.isEmpty()){
                    view.findViewById(R.id.shop_empty).setVisibility(View.VISIBLE);
                } else {
                    // the list had no adapter yet if it started out empty
                    if(listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                    listView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.shop_empty).setVisibility(View.GONE);
                }
            }

        }).execute(Constants.SKIP_ZERO, true);
    }
}
