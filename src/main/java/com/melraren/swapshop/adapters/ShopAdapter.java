/*
 * Binds a list of Good objects to rows of the shop_item layout and reuses inflated rows through a
 * ViewHolder kept in each row's tag. Each row shows name, price, description, a date with the
 * distance from the current user's stored location, and two images loaded by URL through
 * ImageLoaderUtil. Taps play a Landing animation and then call methods on the hosting
 * MainActivity, so every listener casts mContext to that class. The chat button opens an existing
 * chat, asks first through a dialog, or creates a chat at once, depending on the current user's
 * "user_chats" field.
 */
package com.melraren.swapshop.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.ChatItemResponseCallback;
import com.melraren.swapshop.callbacks.OnChatCreateCallback;
import com.melraren.swapshop.item.ChatItemLoader;
import com.melraren.swapshop.item.CreateChatLoader;
import com.melraren.swapshop.model.ChatModel;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.ConnectionDetector;
import com.melraren.swapshop.utils.ImageLoaderUtil;
import com.melraren.swapshop.views.PacificTextView;
import com.nineoldandroids.animation.Animator;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShopAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    /**
     * The caller's list is kept by reference, so rows reflect whatever that list holds when the
     * view is next redrawn.
     */
    private List<Good> mDataList;
    /**
     * One image loader per adapter, built from the same context in the constructor.
     */
    private ImageLoaderUtil mLoader;
    private Context mContext;

    /**
     * Caches the findViewById lookups for one inflated row so that recycled rows skip them.
     */
    class ViewHolder {
        CircleImageView image;
        ImageView chat;
        PacificTextView name;
        PacificTextView price;
        PacificTextView description;
        PacificTextView time;
        CircleImageView location;
        CircleImageView user;
    }

    public ShopAdapter(LayoutInflater inflater, List<Good> mDataList, Context context) {
        this.inflater = inflater;
        this.mDataList = mDataList;
        this.mContext = context;
        mLoader = new ImageLoaderUtil(context);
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
        // The id is only the position, so it changes whenever items are inserted or removed before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){
            holder = new ViewHolder();
            // attachToRoot is false because the AdapterView adds the returned row to itself.
            convertView = inflater.inflate(R.layout.shop_item, parent, false);
            holder.image = (CircleImageView) convertView.findViewById(R.id.shop_photo);
            holder.chat = (ImageView) convertView.findViewById(R.id.shop_chat);
            holder.name = (PacificTextView) convertView.findViewById(R.id.shop_name);
            holder.price = (PacificTextView) convertView.findViewById(R.id.shop_price);
            holder.description = (PacificTextView) convertView.findViewById(R.id.shop_description);
            holder.time = (PacificTextView) convertView.findViewById(R.id.shop_crated_at);
            holder.user = (CircleImageView) convertView.findViewById(R.id.shop_user);
            holder.location = (CircleImageView) convertView.findViewById(R.id.shop_location);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // item is final so the listeners below can capture it; the listeners are set again on
        // every bind, so a recycled row never acts on its previous item.
        final Good item = mDataList.get(position);
        holder.name.setText(item.getName());
        holder.price.setText(item.getPrice());
        holder.description.setText(item.getDescription());
        ParseGeoPoint point = item.getLocation();
        // Needs a logged-in user, a non-null item location and a "user_location" geopoint on that
        // user; the result is in kilometres.
        double dist = point.distanceInKilometersTo(ParseUser.getCurrentUser().getParseGeoPoint("user_location"));
        // Below 1 km the text switches to metres.
        boolean distM = dist < 1;
        // The English locale fixes the month names; the pattern gives day, full month name, year
        // and 12-hour time with AM/PM.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, h:mm a", Locale.ENGLISH);
        if(item.getTime() != null) {
            // For example, dist 0.4372 becomes 437.2, which "%1.0f" renders as "437" plus the
            // metres string; dist 12.6 renders as "13" plus the kilometres string.
            String distFrom = distM ? String.format("%1.0f", (dist * 1000)) + mContext.getString(R.string.m_from_here)
                    : String.format("%1.0f", dist) + mContext.getString(R.string.km_from_here);
            holder.time.setText(sdf.format(item.getTime()) + " | " + distFrom);
        }else{
            // With no time, the distance is not shown either.
            holder.time.setText(mContext.getString(R.string.unknown));
        }

        final ParseFile photo = item.getPhoto();
        final ParseFile userPhoto = item.getUserPhoto();
        // Both files must be non-null because their URLs are read directly.
        mLoader.loadImageAlphaCache(photo.getUrl(), holder.image);
        mLoader.loadImageAlphaCache(userPhoto.getUrl(), holder.user);

        // A final copy of the holder, so the anonymous listeners can capture it.
        final ViewHolder finalHolder = holder;
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Landing).playOn(finalHolder.image);
                try {
                    // Only a BitmapDrawable yields a bitmap; any exception here, including a
                    // failed cast, is swallowed, so the tap then only animates.
                    if(finalHolder.image.getDrawable() != null) ((MainActivity) mContext).replaceImage(((BitmapDrawable) finalHolder.image.getDrawable()).getBitmap());
                } catch (NullPointerException ex) {
                } catch (Exception ex) {
                }
            }
        });
        holder.user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Landing).playOn(finalHolder.user);
                try {
                    if(finalHolder.user.getDrawable() != null) ((MainActivity) mContext).replaceImage(((BitmapDrawable) finalHolder.user.getDrawable()).getBitmap());
                } catch (NullPointerException ex) {
                } catch (Exception ex) {
                }
            }
        });
        holder.description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Landing).playOn(finalHolder.description);
                // The description reaches replaceDetails only when it is non-null.
                if(item.getDescription() != null) ((MainActivity) mContext).replaceDetails(item.getDescription());
            }
        });
        holder.location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the tap does nothing, not even the animation.
                if (ConnectionDetector.isNetworkAvailable(mContext)) {
                    YoYo.with(Techniques.Landing).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            try {
                                // The map opens only after the animation ends, and it receives the
                                // product photo from the image view, not the location icon,
                                // together with the item.
                                if (finalHolder.image.getDrawable() != null) ((MainActivity) mContext).replaceMap(((BitmapDrawable) finalHolder.image.getDrawable()).getBitmap(), item);
                            } catch (NullPointerException ex) {
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }) .playOn(finalHolder.location);
                }
            }
        });

        holder.chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The animation plays before any of the checks below.
                YoYo.with(Techniques.Landing).playOn(view);
                // If there is no "user_chats" field, a chat with another seller is created
                // straight away without asking.
                if(ParseUser.getCurrentUser().get("user_chats") != null) {
                    // Unchecked cast; the list is searched for the seller's user id.
                    ArrayList<String> chats = (ArrayList<String>) ParseUser.getCurrentUser().get("user_chats");
                    // Tapping the chat button on one's own item does nothing.
                    if(!item.getUserId().equals(ParseUser.getCurrentUser().getObjectId())) {
                        // A known seller id opens the existing chat; otherwise the user is asked
                        // before a new chat is created.
                        if (!chats.isEmpty() && chats.contains(item.getUserId())) {
                            loadChat(item.getUserId());
                        } else {
                            showChatAsk(item);
                        }
                    }
                }else if(!item.getUserId().equals(ParseUser.getCurrentUser().getObjectId())){
                    createChat(item);
                }
            }
        });
        return convertView;
    }

    // <<<<<<<<<<<<<<< Chat >>>>>>>>>>>>>>>

    private void loadChat(String chatUid){
        // Runs ChatItemLoader with the seller's id and hands the received chat to MainActivity.
        new ChatItemLoader(new ChatItemResponseCallback() {
            @Override
            public void onReceive(ChatModel chat) {
                ((MainActivity) mContext).loadChat(chat);
                // The null check comes first so a chat without an income id skips clearIncome;
                // that call runs only when the income id is the current user's.
                if(chat.getIncomeId() != null && chat.getIncomeId().equals(ParseUser.getCurrentUser().getObjectId())) {
                    ((MainActivity) mContext).clearIncome(chat.getChatId());
                }
            }
        }).execute(chatUid);
    }

    /**
     * Used both straight from a chat tap and from the dialog's confirm button; once
     * CreateChatLoader reports creation, the inbox is shown and the title is set by the chat_text
     * id.
     */
    private void createChat(Good item) {
        new CreateChatLoader(mContext, new OnChatCreateCallback() {
            @Override
            public void onCreate() {
                ((MainActivity) mContext).loadInbox();
                ((MainActivity) mContext).setMTitleById(R.id.chat_text);
            }
        }, item).execute();
    }

    private void showChatAsk(final Good item) {
        // With no network no dialog appears, so the tap ends silently.
        if (ConnectionDetector.isNetworkAvailable(mContext)) {
            new SweetAlertDialog(mContext, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText(mContext.getString(R.string.hey_))
                    .setContentText(mContext.getString(R.string.contact_)+item.getUserName()+mContext.getString(R.string.ask_))
                    .setConfirmText(mContext.getString(R.string.yeah))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // The chat is requested before the dialog starts its dismiss
                            // animation.
                            createChat(item);
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .setCancelText(mContext.getString(R.string.no_thanks))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Cancel only closes the dialog.
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .show();
        }
    }



}
