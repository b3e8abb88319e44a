/*
 * Shows the user's own goods in m_goods_item rows with name, price, description, creation time and
 * photo, plus delete and share buttons. Deleting goes through a confirmation dialog and then
 * DeleteGood. Only DeleteGood's callback removes the item from the list and refreshes the rows.
 * Sharing and photo taps go to MainActivity, so the context must be that activity.
 */
package com.melraren.swapshop.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.DeleteCallback;
import com.melraren.swapshop.item.DeleteGood;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.ConnectionDetector;
import com.melraren.swapshop.utils.ImageLoaderUtil;
import com.melraren.swapshop.views.PacificTextView;
import com.parse.ParseFile;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MyGoodsAdapter extends BaseAdapter {

    private ImageLoaderUtil mLoader;

    /**
     * This is the same list object the caller passed in; deleteItem removes entries from it
     * directly.
     */
    private List<Good> mDataList;
    private LayoutInflater inflater;
    private Context mContext;


    public MyGoodsAdapter(LayoutInflater inflater, List<Good> mDataList, Context mContext) {
        this.inflater = inflater;
        this.mDataList = mDataList;
        this.mContext = mContext;
        mLoader = new ImageLoaderUtil(mContext);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Good getItem(int position) {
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
            convertView = inflater.inflate(R.layout.m_goods_item, parent, false);
            holder.image = (CircleImageView) convertView.findViewById(R.id.m_item_photo);
            holder.clear = (CircleImageView) convertView.findViewById(R.id.m_item_clear);
            holder.share = (CircleImageView) convertView.findViewById(R.id.m_item_share);
            holder.name = (PacificTextView) convertView.findViewById(R.id.m_item_name);
            holder.price = (PacificTextView) convertView.findViewById(R.id.m_item_price);
            holder.description = (PacificTextView) convertView.findViewById(R.id.m_item_description);
            holder.time = (PacificTextView) convertView.findViewById(R.id.m_item_crated_at);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Good item = mDataList.get(position);
        holder.name.setText(item.getName());
        holder.price.setText(item.getPrice());
        holder.description.setText(item.getDescription());

        // The pattern gives a two-digit day, the full month name and the year, then 12-hour time
        // with AM/PM. Month names are always English whatever the device locale, and a new
        // formatter is made on each bind.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy, h:mm a", Locale.ENGLISH);
        // A null time shows the unknown string instead of a date.
        if (item.getTime() != null)
            holder.time.setText(formatter.format(item.getTime()));
        else
            holder.time.setText(mContext.getString(R.string.unknown));

        // Each Good is expected to carry a photo file; its URL is loaded into the round image.
        ParseFile file = item.getPhoto();
        mLoader.loadImageAlphaCache(file.getUrl(), holder.image);


        // A delete tap only opens the confirmation; nothing is removed until the dialog is
        // confirmed.
        holder.clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Landing)
                        .playOn(view);
                showWarning(item);
            }
        });

        // Sharing is left entirely to MainActivity.shareContent with the bound item.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Landing)
                        .playOn(view);
                ((MainActivity) mContext).shareContent(item);
            }
        });

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo opens once it has loaded as a BitmapDrawable. The context is
                // MainActivity.
                YoYo.with(Techniques.Landing)
                        .playOn(holder.image);
                if (holder.image.getDrawable() instanceof BitmapDrawable)
                    ((MainActivity) mContext).replaceImage(((BitmapDrawable) holder.image.getDrawable()).getBitmap());
            }
        });

        return convertView;
    }

    class ViewHolder {

        CircleImageView image;
        CircleImageView clear;
        CircleImageView share;
        PacificTextView name;
        PacificTextView price;
        PacificTextView description;
        PacificTextView time;

    }

    /**
     * The dialog appears only when a network is available; without one the delete tap shows
     * nothing beyond its animation. Cancel only dismisses, while confirm dismisses and then starts
     * deleteItem.
     */
    private void showWarning(final Good item) {
        if (ConnectionDetector.isNetworkAvailable(mContext)) {
            new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                    .setCancelText(mContext.getString(R.string.nope))
                    .setTitleText(mContext.getString(R.string.hey_))
                    .setConfirmText(mContext.getString(R.string.sure))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            deleteItem(item);
                        }
                    })
                    .setContentText(mContext.getString(R.string.are_u_sure_u_want_to_delete_this_item))
                    .show();

        }
    }

    /**
     * The item leaves the list only when DeleteGood calls onDelete, so the row stays until that
     * callback fires. remove finds the item through Good's equals, and notifyDataSetChanged
     * redraws the rows.
     */
    private void deleteItem(final Good item) {
        new DeleteGood(mContext, new DeleteCallback() {
            @Override
            public void onDelete() {
                mDataList.remove(item);
                notifyDataSetChanged();
            }
        }).deleteItem(item);
    }

}
