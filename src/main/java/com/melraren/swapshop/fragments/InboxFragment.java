/*
 * Shows the user's chat list and loads it from InboxLoader in pages. SKIP counts the pages.
 * Scrolling to the bottom of a list holding at least ITEMS_LIMIT chats requests the next page and
 * appends it. A refresh, from a swipe, the activity's OnInboxCallback or a return from background,
 * resets SKIP to 0 and replaces the whole list. mDataList is the adapter's backing list, so each
 * change to it is followed by notifyDataSetChanged.
 */
package com.melraren.swapshop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.adapters.InboxAdapter;
import com.melraren.swapshop.callbacks.InboxResponseCallback;
import com.melraren.swapshop.callbacks.OnInboxCallback;
import com.melraren.swapshop.item.InboxLoader;
import com.melraren.swapshop.model.ChatModel;
import com.melraren.swapshop.utils.Constants;
import com.nirhart.parallaxscroll.views.ParallaxListView;

import java.util.ArrayList;
import java.util.List;

public class InboxFragment extends Fragment implements OnInboxCallback {
    private List<ChatModel> mDataList = new ArrayList<>();
    private InboxAdapter adapter;
    /**
     * The bottom position at which a page was last requested, so repeated scroll callbacks at the
     * same position do not request that page twice.
     */
    private int preLast;
    /**
     * Offset of the most recently requested page; page responses also compare against it to tell
     * whether a refresh happened meanwhile.
     */
    private int SKIP = 0;
    private SwipeRefreshLayout mRefresher;
    /**
     * Set on pause from MainActivity.isAppWentToBg, so onResume reloads only after the app has
     * been in the background.
     */
    private boolean isGoingDeep = false;

    /**
     * Replaces the contents with a list supplied from outside and restarts paging; before onCreate
     * the adapter is null and the list is only held for it.
     */
    public void setListData(List<ChatModel> list) {
        SKIP = 0;
        preLast = 0;
        mDataList.clear();
        mDataList.addAll(list);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isGoingDeep)
            refreshInbox();
    }

    @Override
    public void onPause() {
        isGoingDeep = MainActivity.isAppWentToBg;
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps mDataList itself, so later clear and addAll calls on that list are
        // what it displays; registering with the activity lets it trigger onRefresh.
        adapter = new InboxAdapter(LayoutInflater.from(getActivity()), mDataList, getActivity());
        ((MainActivity) getActivity()).setupInboxCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inbox_view, container, false);
        ParallaxListView listView = (ParallaxListView) view.findViewById(R.id.inbox_list_view);
        mRefresher = (SwipeRefreshLayout) view.findViewById(R.id.inbox_swipe_container);
        mRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshInbox();
            }
        });
        mRefresher.setColorSchemeResources(R.color.purple_light);
        // If the list is empty here, the adapter is attached when a refresh brings chats.
        if (mDataList.isEmpty())
            view.findViewById(R.id.inbox_empty).setVisibility(View.VISIBLE);
        else {
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // lastItem equals totalItemCount when the last row is on screen. For example, with
                // rows 10 to 19 visible out of 20, 10 + 10 = 20, so one page is requested and
                // preLast becomes 20; later callbacks at 20 are ignored until more rows arrive.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount && preLast != lastItem) {
                    preLast = lastItem;
                    // With fewer chats than one page, no further page is requested.
                    if (mDataList.size() >= Constants.ITEMS_LIMIT) {
                        SKIP += Constants.ITEMS_LIMIT;
                        // page records which offset this request was for, so its response can be
                        // checked against SKIP when it arrives.
                        final int page = SKIP;
                        new InboxLoader(getActivity(), new InboxResponseCallback() {
                            @Override
                            public void onReceive(List<ChatModel> list) {
                                // A refresh since the request restarted paging; this page is dropped.
                                if (page != SKIP) return;
                                mDataList.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                        }).execute(SKIP, false);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Fetch data from server and refresh view
     */
    private void refreshInbox() {
        // Back to the first page. The list is replaced only when the response arrives. The
        // loader's progress dialog shows the load, and its error dialog a failure, so the spinner
        // stops now.
        SKIP = 0;
        preLast = 0;
        mRefresher.setRefreshing(false);
        new InboxLoader(getActivity(), new InboxResponseCallback() {
            @Override
            public void onReceive(List<ChatModel> list) {
                // Replaces instead of appending, because SKIP was reset to the first page.
                mDataList.clear();
                mDataList.addAll(list);
                adapter.notifyDataSetChanged();
                // the list had no adapter yet if it started out empty
                if (!mDataList.isEmpty() && getView() != null) {
                    ParallaxListView listView = (ParallaxListView) getView().findViewById(R.id.inbox_list_view);
                    if (listView.getAdapter() == null) listView.setAdapter(adapter);
                    listView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.inbox_empty).setVisibility(View.GONE);
                }
            }
        }).execute(SKIP, true);
    }

    @Override
    public void onRefresh() {
        // Entry point for the activity; it does nothing until onCreate has built the adapter.
        if (adapter != null && mDataList != null)
            refreshInbox();
    }
}
