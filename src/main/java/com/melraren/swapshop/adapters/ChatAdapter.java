/*
 * Binds a list of chat messages to chat_item rows and puts each one on the current user's side
 * (mine) or the other side (nine). It picks the side by comparing the message id with the current
 * Parse user's object id. The constructor takes one avatar URL for the other party from the
 * ChatModel, and the first row of each run of the other party's text messages reuses it. getView
 * hides every optional part of a recycled row, then turns on only the views this message needs,
 * looking back one item to decide on a triangle or avatar. Tapping a shown photo passes its bitmap
 * to MainActivity.replaceImage.
 */
package com.melraren.swapshop.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.model.ChatModel;
import com.melraren.swapshop.model.Message;
import com.melraren.swapshop.utils.ImageLoaderUtil;
import com.melraren.swapshop.views.PacificTextView;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

    /**
     * Loader for both the avatar and photo messages, created once per adapter with the given
     * context.
     */
    private ImageLoaderUtil mLoader;

    private List<Message> mDataList;
    private LayoutInflater inflater;
    private Context mContext;
    private String userUrl = null;
    /**
     * Current Parse user, read once at construction; the mine/nine split and the run checks all
     * compare against its object id.
     */
    private ParseUser user;

    public ChatAdapter(LayoutInflater inflater, List<Message> dataList, Context context, ChatModel model) {
        this.inflater = inflater;
        this.mContext = context;
        this.mDataList = dataList;
        mLoader = new ImageLoaderUtil(mContext);
        user = ParseUser.getCurrentUser();

        // When the current user created the chat, the other party's avatar is the getChatRPhoto
        // file; otherwise it is the getChatCPhoto file. Both the model and a logged-in current
        // user must be non-null here.
        if (model.getChatCreator().equals(user.getObjectId()))
            this.userUrl = model.getChatRPhoto().getUrl();
        else
            this.userUrl = model.getChatCPhoto().getUrl();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Message getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes if the list is reordered or shortened.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are inflated and looked up only for a fresh row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.chat_item, parent, false);

            holder.mine = (PacificTextView) convertView.findViewById(R.id.item_chat_mine);
            holder.nine = (PacificTextView) convertView.findViewById(R.id.item_chat_nine);

            holder.mineView = convertView.findViewById(R.id.item_chat_mine_v);
            holder.nineView = convertView.findViewById(R.id.item_chat_nine_v);

            holder.minePhoto = (ImageView) convertView.findViewById(R.id.photo_mine);
            holder.ninePhoto = (ImageView) convertView.findViewById(R.id.photo_nine);

            holder.mineLayout = (RelativeLayout) convertView.findViewById(R.id.mine_layout);
            holder.nineLayout = (LinearLayout) convertView.findViewById(R.id.nine_layout);

            holder.nineTriangle = convertView.findViewById(R.id.item_chat_nine_triangle);
            holder.mineTriangle = convertView.findViewById(R.id.item_chat_mine_triangle);

            holder.nineImage = (CircleImageView) convertView.findViewById(R.id.item_chat_nine_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Message item = getItem(position);

        // A recycled row may still show parts from another message, so every optional part is
        // hidden first and only the needed ones are turned on below.
        holder.mineView.setVisibility(View.GONE);
        holder.mineTriangle.setVisibility(View.GONE);
        holder.nineView.setVisibility(View.GONE);
        makeImageGone(holder);
        holder.mineLayout.setVisibility(View.GONE);
        holder.nineLayout.setVisibility(View.GONE);

        // For the current user's messages, a null photo URL means a text bubble; any other value
        // shows the photo in mineLayout.
        if (item.getId().equals(user.getObjectId())) {
            if (item.getPhotoUrl() == null) {
                holder.mineView.setVisibility(View.VISIBLE);
                holder.mine.setText(item.getMessage());
                // In a run of consecutive messages from the current user, only the first shows its
                // triangle. Later ones use INVISIBLE rather than GONE, so each bubble keeps the
                // same offset. For example, own texts at positions 4, 5 and 6 show a triangle only
                // at 4.
                if (position != 0 && getItem(position - 1).getId().equals(user.getObjectId()))
                    holder.mineTriangle.setVisibility(View.INVISIBLE);
                else
                    holder.mineTriangle.setVisibility(View.VISIBLE);
            }

            if (item.getPhotoUrl() != null) {
                holder.mineLayout.setVisibility(View.VISIBLE);
                mLoader.loadImageAlphaCache(item.getPhotoUrl(), holder.minePhoto);
            }
        }

        // For the other party's messages, a non-empty text is shown as a bubble, and an empty text
        // marks a photo message loaded into ninePhoto with no avatar.
        if (!item.getId().equals(user.getObjectId())) {
            if (!item.getMessage().isEmpty()) {
                holder.nineLayout.setVisibility(View.GONE);
                holder.nineView.setVisibility(View.VISIBLE);
                holder.nine.setText(item.getMessage());
                // The avatar and triangle appear at position 0 or when the previous message came
                // from the current user. So a run of the other party's messages shows the avatar
                // once, at its top.
                if (position != 0 && !getItem(position - 1).getId().equals(user.getObjectId()))
                    makeImageGone(holder);
                else
                    makeImageVisible(holder);
            }

            if (item.getMessage().isEmpty()) {
                holder.nineView.setVisibility(View.GONE);
                holder.nineLayout.setVisibility(View.VISIBLE);
                mLoader.loadImageAlphaCache(item.getPhotoUrl(), holder.ninePhoto);
                holder.nineImage.setVisibility(View.GONE);
            }
        }

        // Listeners are set again on every bind, so a recycled row opens the photo it now shows. A
        // tap animates the photo and hands its bitmap to the hosting MainActivity, so the context
        // must be that activity.
        holder.minePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Landing)
                        .playOn(holder.minePhoto);
                ((MainActivity) mContext).replaceImage(((BitmapDrawable) holder.minePhoto.getDrawable()).getBitmap());
            }
        });

        holder.ninePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Landing)
                        .playOn(holder.ninePhoto);
                ((MainActivity) mContext).replaceImage(((BitmapDrawable) holder.ninePhoto.getDrawable()).getBitmap());
            }
        });

        return convertView;
    }

    /**
     * Holds a row's views: the mine fields belong to the current user's side and the nine fields
     * to the other party's side.
     */
    class ViewHolder {

        CircleImageView nineImage;

        PacificTextView mine;
        PacificTextView nine;

        View mineView;
        View nineView;

        RelativeLayout mineLayout;
        LinearLayout nineLayout;

        ImageView minePhoto;
        ImageView ninePhoto;

        View nineTriangle;
        View mineTriangle;

    }

    /**
     * Shows the other party's avatar, loaded from userUrl, together with its triangle.
     */
    private void makeImageVisible(ViewHolder holder) {
        holder.nineTriangle.setVisibility(View.VISIBLE);
        mLoader.loadImageAlphaCache(userUrl, holder.nineImage);
        holder.nineImage.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the avatar and triangle; getView also calls it in the reset step before choosing
     * views.
     */
    private void makeImageGone(ViewHolder holder) {
        holder.nineTriangle.setVisibility(View.GONE);
        holder.nineImage.setVisibility(View.GONE);
    }

}
