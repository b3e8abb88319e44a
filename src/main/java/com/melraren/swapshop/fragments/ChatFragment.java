/*
 * A chat screen for one conversation between two users: it lists the chat's messages, sends text
 * and photo messages as Parse "Messages" objects, and receives new messages in real time. Sent
 * messages are saved with an ACL for both participants, added to the shared list once the save
 * succeeds, and then pushed to the other participant's installations. Incoming messages arrive
 * through onReceive, and older pages come from CurrentChatLoader through onParse, which puts them
 * at the front of the list. A photo goes through a chooser dialog, the camera or gallery, a square
 * crop, and then handleCrop, which uploads it. setListData must run before onCreate, because the
 * adapter, title and lifecycle methods all read the chat it sets.
 */
package com.melraren.swapshop.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.adapters.ChatAdapter;
import com.melraren.swapshop.callbacks.OnChatResponseCallback;
import com.melraren.swapshop.callbacks.OnMessageCallback;
import com.melraren.swapshop.item.CurrentChatLoader;
import com.melraren.swapshop.model.ChatModel;
import com.melraren.swapshop.model.Message;
import com.melraren.swapshop.utils.AnimatorUtil;
import com.melraren.swapshop.utils.BitmapUtils;
import com.melraren.swapshop.utils.ConnectionDetector;
import com.melraren.swapshop.utils.Constants;
import com.melraren.swapshop.utils.KeyboardUtil;
import com.melraren.swapshop.views.PacificEdit;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment implements
        OnMessageCallback, OnChatResponseCallback {

    /**
     * Static, so it is shared by every instance; it holds the camera output target, then the
     * gallery pick, then the crop output, and cropPhoto reads it as the crop source.
     */
    public static Uri capturedImageUri = null;
    private ChatAdapter adapter;
    /**
     * The same list object is handed to the adapter, so every change here must be followed by
     * notifyDataSetChanged; the oldest message sits at index 0 and the newest at the end.
     */
    private List<Message> mDataList = new ArrayList<>();
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private int CAPTURE_REQUEST_CODE = 1;
    private int GALLERY_REQUEST_CODE = 2;
    /**
     * Set only by the photo save callback, just before its push; sendPushToReceiver reads it into
     * the payload and then clears it.
     */
    private ParseFile mPhotoData = null;
    /**
     * Only the first page from onParse scrolls the list to the newest message; later pages keep
     * the user's position.
     */
    private boolean isFirstPage = true;
    /**
     * True while an older page is loading, so more scrolls at the top start no second load.
     */
    private boolean isLoading = false;
    /**
     * Offset passed to the loader; it grows by one page per load and is reset by setListData. With
     * a page size of 50, the first scroll to the top asks for skip 50 and the next for 100.
     */
    private int SKIP = 0;
    private View view;
    private ListView listView;
    private PacificEdit message;
    private ChatModel chat;

    public ChatFragment() {
    }

    /**
     * Replaces the contents in place rather than the list itself, so the adapter built in onCreate
     * keeps seeing the same list object.
     */
    public void setListData(List<Message> mDataList, ChatModel chat) {
        this.mDataList.clear();
        this.mDataList.addAll(mDataList);
        this.chat = chat;
        SKIP = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // chat must already be set here, because its id is passed to the activity on every resume.
        YoYo.with(Techniques.FlipInX).duration(1500).playOn(message);
        YoYo.with(Techniques.FlipInX).duration(1500).playOn(view.findViewById(R.id.photo));
        YoYo.with(Techniques.FlipInX).duration(1500).playOn(view.findViewById(R.id.send));
        ((MainActivity) getActivity()).clearIncome(chat.getChatId());
        super.onResume();
    }

    private void scrollChat() {
        // Selects the last index, which holds the newest message.
        listView.setSelection(mDataList.size() - 1);
    }

    private void choosePhoto() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, GALLERY_REQUEST_CODE);
    }

    @Override
    public void onPause() {
        // message is null if the view was never created, so the keyboard is hidden only when the
        // field exists.
        if (message != null)
            KeyboardUtil.hideKeyBoard(message,
                    getActivity());
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built over mDataList and chat, so setListData must come first. Registering as the
        // message callback is what routes live messages to onReceive.
        adapter = new ChatAdapter(LayoutInflater.from(getActivity()),
                mDataList, getActivity(), chat);
        ((MainActivity) getActivity()).setupMessageCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.chat_view, container, false);
        view.findViewById(R.id.send).setOnClickListener(sendMessage);
        view.findViewById(R.id.photo).setOnClickListener(takePhoto);
        message = (PacificEdit) view.findViewById(R.id.chat_new_message_text);

        listView = (ListView) view.findViewById(R.id.chat_list);
        listView.setAdapter(adapter);
        // Shows the newest message as soon as the adapter is attached.
        scrollChat();
        // If the current user created the chat, the title and image show the receiver; otherwise
        // they show the creator. Either way the other participant is shown.
        if (chat.getChatCreator().equals(ParseUser.getCurrentUser().getObjectId())) {
            ((MainActivity) getActivity()).setMTitleString(chat.getChatRName());
            ((MainActivity) getActivity()).showChatImage(chat.getChatRPhoto());
        } else {
            ((MainActivity) getActivity()).setMTitleString(chat.getChatCName());
            ((MainActivity) getActivity()).showChatImage(chat.getChatCPhoto());
        }


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page of older messages once the list is scrolled to the top
                if (listView.getFirstVisiblePosition() == 0 && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0)) {
                    // Paging continues only when the list holds at least one full page of 50, and
                    // no older page is still loading.
                    if (mDataList.size() >= Constants.MESSAGE_LIMIT && !isLoading) {
                        // Set before execute and cleared in onParse, so repeated onScroll calls
                        // during the load start nothing new.
                        isLoading = true;
                        SKIP = SKIP + Constants.MESSAGE_LIMIT;
                        new CurrentChatLoader(getActivity(), ChatFragment.this).execute(chat, SKIP, false);
                    }

                }
            }
        });

        return view;
    }

    View.OnClickListener takePhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden before the chooser dialog opens over the screen.
            AnimatorUtil.rotate(v.findViewById(R.id.photo));
            KeyboardUtil.hideKeyBoard(message, getActivity());
            runChooser();
        }
    };

    private void takePhoto() {

        // A fresh target Uri is made for each capture. The camera writes the image there, so
        // onActivityResult uses capturedImageUri and not the result intent.
        capturedImageUri = BitmapUtils.getUriFromFolder(getActivity());

        Intent i = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        i.putExtra(MediaStore.EXTRA_OUTPUT,
                capturedImageUri);

        startActivityForResult(i, CAPTURE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results that are not RESULT_OK are ignored and capturedImageUri keeps its old value. The
        // gallery branch replaces it with the picked image before cropping.
        if (requestCode == CAPTURE_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            cropPhoto();

        } else if (requestCode == GALLERY_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            capturedImageUri = intent.getData();
            cropPhoto();
        }

    }

    View.OnClickListener sendMessage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnimatorUtil.rotate(v.findViewById(R.id.send));
            // Sending needs both a network connection and non-empty text; otherwise the tap only
            // plays the rotation. The text is read and the field cleared before the save, so a
            // second tap finds the field empty.
            if (ConnectionDetector.isNetworkAvailable(getActivity()) && !message.getText().toString().isEmpty()) {
                final String text = message.getText().toString();
                message.setText("");
                ParseACL acl = createChatAcl();
                final ParseObject messageObject = new ParseObject("Messages");
                messageObject.put("message_content", text);
                messageObject.put("message_id", ParseUser.getCurrentUser().getObjectId());
                messageObject.put("chat_id", chat.getChatId());
                messageObject.setACL(acl);
                messageObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // On failure only an error is shown: nothing is added to the list and no
                        // push goes out.
                        if (e != null) {
                            ((MainActivity) getActivity()).showError(R.string.error_occurred);
                            return;
                        }
                        // The local copy is built from the sent values, so the list updates
                        // without reloading from the server.
                        Message mes = new Message();
                        mes.setId(ParseUser.getCurrentUser().getObjectId());
                        mes.setMessage(text);
                        mes.setChatId(chat.getChatId());
                        mDataList.add(mes);
                        adapter.notifyDataSetChanged();
                        scrollChat();
                        KeyboardUtil.hideKeyBoard(message, getActivity());
                        // The push goes to whichever participant is not the current user.
                        if (chat.getChatCreator().equals(ParseUser.getCurrentUser().getObjectId())) {
                            sendPushToReceiver(chat.getChatReceiver(), text);
                        } else {
                            sendPushToReceiver(chat.getChatCreator(), text);
                        }
                    }
                });

            }
        }
    };


    private void runChooser() {
        // In the dialog, cancel opens the gallery and confirm opens the camera.
        SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
        dialog.setCancelText(getString(R.string.gallery));
        dialog.setConfirmText(getString(R.string.camera));
        dialog.setTitleText(getString(R.string.choose_your_way));
        dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                choosePhoto();
                sDialog.dismissWithAnimation();

            }
        });
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                takePhoto();
                sDialog.dismissWithAnimation();

            }
        });
        dialog.setCustomImage(R.drawable.ic_take_photo);
        dialog.show();
    }

    /**
     * Takes the crop's result code and intent, and does nothing unless the result is OK. The
     * cropped image is decoded down to about 400 by 400, rotated to match the file's orientation,
     * and compressed to JPEG at quality 90.
     */
    public void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {

            capturedImageUri = Crop.getOutput(result);

            Bitmap bitmap = decodeSampledBitmapFromUri(capturedImageUri, 400, 400);

            bitmap = BitmapUtils.rotate(bitmap, 400, 400,
                    BitmapUtils.getFileOrientation(capturedImageUri.getPath()));

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

            byte[] data = stream.toByteArray();

            // Kept apart from mPhotoData until its push, so a text sent meanwhile carries no photo.
            final ParseFile photo = new ParseFile(ParseUser.getCurrentUser().getObjectId() + "-profile.jpg", data);

            photo.saveInBackground();
            if (photo != null) {

                message.setText("");
                ParseACL acl = createChatAcl();
                final ParseObject messageObject = new ParseObject("Messages");
                // A photo message has empty text, so the list entry and the push carry only the
                // photo URL.
                messageObject.put("message_content", "");
                messageObject.put("message_id", ParseUser.getCurrentUser().getObjectId());
                messageObject.put("chat_id", chat.getChatId());
                messageObject.put("photo_data", photo);
                messageObject.setACL(acl);
                messageObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            ((MainActivity) getActivity()).showError(R.string.error_occurred);
                            return;
                        }
                        Message mes = new Message();
                        mes.setId(ParseUser.getCurrentUser().getObjectId());
                        mes.setMessage("");
                        mes.setChatId(chat.getChatId());
                        mes.setPhotoUrl(photo.getUrl());
                        mDataList.add(mes);
                        adapter.notifyDataSetChanged();

                        scrollChat();
                        // Assigned just before sendPushToReceiver, which is the only reason the
                        // push payload includes the photo URL.
                        mPhotoData = photo;
                        if (chat.getChatCreator().equals(ParseUser.getCurrentUser().getObjectId())) {
                            sendPushToReceiver(chat.getChatReceiver(), "");
                        } else {
                            sendPushToReceiver(chat.getChatCreator(), "");
                        }
                    }
                });

            } else {
                ((MainActivity) getActivity()).showError(R.string.error_occurred);
            }

        }
    }

    /**
     * Decodes twice: the first pass reads only the bounds, BitmapUtils picks a sample size from
     * them, and the second pass decodes the scaled bitmap. It returns null if an IOException is
     * thrown.
     */
    public Bitmap decodeSampledBitmapFromUri(Uri imageUri, int reqWidth,
                                             int reqHeight) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            InputStream is = getActivity().getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
                    reqWidth, reqHeight);

            options.inJustDecodeBounds = false;

            is = getActivity().getContentResolver().openInputStream(imageUri);
            bm = BitmapFactory.decodeStream(is, null, options);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Only the two participants' user ids get read and write access, so each can see and change
     * the chat's messages.
     */
    private ParseACL createChatAcl() {
        ParseACL acl = new ParseACL();
        acl.setReadAccess(chat.getChatCreator(), true);
        acl.setWriteAccess(chat.getChatCreator(), true);
        acl.setReadAccess(chat.getChatReceiver(), true);
        acl.setWriteAccess(chat.getChatReceiver(), true);
        return acl;
    }

    private void cropPhoto() {
        // The crop writes to a new Uri, and asSquare forces a 1:1 result. The crop is started with
        // the host activity, not this fragment.
        Uri outputUri = BitmapUtils.getUriFromFolder(getActivity());
        new Crop(capturedImageUri).output(outputUri).asSquare().start(getActivity());
    }

    private void sendPushToReceiver(String receiverId, String message) {
        // Targets only the installations whose user_id field equals the receiver's id.
        ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
        query.whereEqualTo("user_id", receiverId);

        ParsePush push = new ParsePush();
        push.setQuery(query); // Set our Installation query
        JSONObject data = new JSONObject();
        try {
            // The payload keys mirror the fields of the saved Messages object, plus the sender's
            // display name.
            data.put("chat_id", chat.getChatId());
            data.put("message_content", message);
            if (mPhotoData != null)
                data.put("photo_data", mPhotoData.getUrl());
            data.put("message_id", ParseUser.getCurrentUser().getObjectId());
            data.put("userpush_name", ParseUser.getCurrentUser().getString("user_name"));
            // Set by the photo save callback just before its push, and cleared after building the
            // payload so a later text push does not carry the previous photo URL.
            mPhotoData = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put throws, the push is still sent with whatever keys were added before the
        // failure.
        push.setData(data);
        push.sendInBackground();

    }


    @Override
    public void onReceive(Message message) {
        // Only messages for this chat are shown here; a message for any other chat is handed to
        // the activity's makeNewMessage.
        if (message.getChatId().equals(chat.getChatId())) {
            mDataList.add(message);
            adapter.notifyDataSetChanged();
            playSound();
            scrollChat();
        } else {
            ((MainActivity) getActivity()).makeNewMessage(message);
        }
    }

    private void playSound() {
        // Each sound gets its own player, which releases itself when playback completes, so
        // overlapping messages do not share one player.
        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.new_mes);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    @Override
    public void onParse(List<Message> messages) {
        isLoading = false;
        // Inserting from the end of the page at index 0 keeps the page's order. A page [a, b, c]
        // is inserted as c, then b, then a, so it ends up as a, b, c ahead of the messages already
        // shown.
        for (int j = messages.size() - 1; j >= 0; j--) {
            mDataList.add(0, messages.get(j));
        }
        adapter.notifyDataSetChanged();
        // Only the first page jumps to the newest message. Older pages added at the top keep the
        // current selection.
        if (isFirstPage) {
            isFirstPage = false;
            scrollChat();
        }
    }

}
