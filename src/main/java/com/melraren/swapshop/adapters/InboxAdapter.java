/*
 * Lists the current user's chats in inbox_item rows. Each row shows the other participant's name
 * and photo and an incoming-message marker, and a tap opens the chat through MainActivity. Which
 * participant counts as the other one is decided per row by comparing the chat's creator and
 * receiver ids with the current Parse user.
 */
package com.melraren.swapshop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.model.ChatModel;
import com.melraren.swapshop.utils.ImageLoaderUtil;
import com.melraren.swapshop.views.PacificTextView;
import com.parse.ParseFile;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class InboxAdapter extends BaseAdapter {

    private List<ChatModel> mDataList;
    private Context mContext;

    private LayoutInflater inflater;

    private ImageLoaderUtil mLoader;

    /**
     * Current user, read once; all creator, receiver and income checks compare against its object
     * id.
     */
    private ParseUser user;

    public InboxAdapter(LayoutInflater inflater, List<ChatModel> mDataList, Context mContext) {
        this.inflater = inflater;
        this.mDataList = mDataList;
        this.mContext = mContext;
        this.user = ParseUser.getCurrentUser();
        mLoader = new ImageLoaderUtil(mContext);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public ChatModel getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inbox_item, parent, false);

            holder.image = (CircleImageView) convertView.findViewById(R.id.item_inbox_photo);
            holder.name = (PacificTextView) convertView.findViewById(R.id.item_inbox_name);
            holder.income = (ImageView) convertView.findViewById(R.id.inbox_income);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChatModel item = getItem(position);

        // These defaults stay when the current user is neither creator nor receiver: the name is
        // empty and no photo is loaded.
        ParseFile photo = null;
        String name = "";

        // As creator, the user sees the R-side name and photo. The receiver check runs afterwards,
        // so it wins if both ids match the user.
        if (item.getChatCreator().equals(user.getObjectId())) {
            name = item.getChatRName();
            photo = item.getChatRPhoto();
        }

        if (item.getChatReceiver().equals(user.getObjectId())) {
            name = item.getChatCName();
            photo = item.getChatCPhoto();
        }

        holder.income.setVisibility(View.GONE);

        // The marker shows only when getIncomeId equals the current user's id; a null id or any
        // other id hides it.
        if (item.getIncomeId() == null)
            holder.income.setVisibility(View.GONE);
        else {
            if (item.getIncomeId().equals(user.getObjectId()))
                holder.income.setVisibility(View.VISIBLE);
            else
                holder.income.setVisibility(View.GONE);
        }

        holder.name.setText(name);
        if (photo != null)
            mLoader.loadImageAlphaCache(photo.getUrl(), holder.image);

        // A tap opens the chat. If the unread marker belonged to this user, the tap also asks
        // MainActivity to clear it by chat id, so the context must be that activity.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Landing)
                        .playOn(view);

                ((MainActivity) mContext).loadChat(item);

                if (item.getIncomeId() != null)
                    if (item.getIncomeId().equals(user.getObjectId()))
                        ((MainActivity) mContext).clearIncome(item.getChatId());
            }
        });

        // Both bounce animations run on every bind, including when a row is recycled during
        // scrolling.
        YoYo.with(Techniques.BounceIn)
                .duration(900)
                .playOn(holder.image);
        YoYo.with(Techniques.BounceIn)
                .duration(900)
                .playOn(holder.name);

        return convertView;
    }

    class ViewHolder {

        CircleImageView image;
        PacificTextView name;
        ImageView income;

    }

}
