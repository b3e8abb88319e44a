/*
 * Lists the current user's own goods and loads more of them in pages as the list is scrolled to
 * its end. setListData replaces the shared mDataList and resets the paging state. The adapter
 * reads that list directly, so appending a page and calling notifyDataSetChanged is enough to show
 * it. The scroll listener requests the next page with OwnGoodsCharge at offset SKIP and appends
 * the reply.
 */
package com.melraren.swapshop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.melraren.swapshop.R;
import com.melraren.swapshop.adapters.MyGoodsAdapter;
import com.melraren.swapshop.callbacks.ItemsResponseCallback;
import com.melraren.swapshop.item.OwnGoodsCharge;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.Constants;
import com.nirhart.parallaxscroll.views.ParallaxListView;

import java.util.ArrayList;
import java.util.List;

public class MyGoodsFragment extends Fragment {

    private MyGoodsAdapter adapter;
    private List<Good> mDataList = new ArrayList<>();

    public MyGoodsFragment() {}

    /**
     * This is the row count at which a page was last requested. It makes the repeated onScroll
     * calls at the bottom fire only one request for each list length.
     */
    private int preLast;
    /**
     * This is the offset of the last page requested; it grows by ITEMS_LIMIT per request.
     */
    private int SKIP = 0;

    public void setListData(List<Good> goods) {
        // Paging restarts from the beginning because the list is being replaced wholesale.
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
        View v = inflater.inflate(R.layout.my_goods_view, container, false);
        final ParallaxListView listView = (ParallaxListView) v.findViewById(R.id.list_view);

        // The adapter is created only here and only when there are items; while it is null,
        // setListData just fills the list.
        if(mDataList != null && !mDataList.isEmpty()) {
            listView.setVisibility(View.VISIBLE);
            adapter = new MyGoodsAdapter(LayoutInflater.from(getActivity()), mDataList, getActivity());
            listView.setAdapter(adapter);
        } else {
            v.findViewById(R.id.m_goods_empty).setVisibility(View.VISIBLE);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 5 and visibleItemCount 5 with 10 rows gives 10 ==
                // totalItemCount, so the bottom is reached.
                final int lastitem = firstVisibleItem + visibleItemCount;

                if (lastitem == totalItemCount) {
                    // Example: preLast goes from 0 to 10 and one request is sent; further calls
                    // with 10 rows are skipped until the list grows.
                    if (preLast != lastitem) {
                        preLast = lastitem;
                        // A list shorter than ITEMS_LIMIT requests nothing more.
                        if(mDataList.size() >= Constants.ITEMS_LIMIT) {
                            // SKIP is advanced before the call, so the first extra page is fetched
                            // at offset ITEMS_LIMIT.
                            SKIP += Constants.ITEMS_LIMIT;
                            new OwnGoodsCharge(getActivity(), new ItemsResponseCallback() {
                                @Override
                                public void onReceive(List<Good> data) {
                                    mDataList.addAll(data);
                                    adapter.notifyDataSetChanged();
                                }
                            }).execute(SKIP, false);
                        }
                    }
                }
            }
        });

        return v;
    }
}
