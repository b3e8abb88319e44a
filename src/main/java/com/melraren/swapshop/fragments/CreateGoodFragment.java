/*
 * Collects a new item's photo, name, price, currency and description and hands them to
 * GoodsCreator as a Good. The photo goes through camera or gallery, then a square crop. It is then
 * decoded downsampled and rotated, shown in mPhoto, and uploaded as a ParseFile held in
 * mPhotoData. The static capturedImageUri carries the image location between steps: takePhoto or
 * the gallery result sets it, cropPhoto reads it as the crop source, and handleCrop overwrites it
 * with the crop output. create() refuses to build the item until a photo has been processed and
 * the three text fields are non-empty.
 */
package com.melraren.swapshop.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.ItemCallback;
import com.melraren.swapshop.item.GoodsCreator;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.BitmapUtils;
import com.melraren.swapshop.views.PacificEdit;
import com.melraren.swapshop.views.PacificTextView;
import com.nineoldandroids.animation.Animator;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CreateGoodFragment extends Fragment {
    /**
     * Field to indicate which request come from Camera
     */
    private int CAPTURE_REQUEST_CODE = 1;
    /**
     * Field to indicate which request come from Gallery
     */
    private int GALLERY_REQUEST_CODE = 2;
    /**
     * Item's name field
     */
    private PacificEdit mName;
    /**
     * Item's price field
     */
    private PacificEdit mPrice;
    /**
     * Display Item's currency
     */
    private PacificTextView mCurrencyText;
    /**
     * Take photo of the item from camera/gallery
     */
    private ImageView mTakePhoto;
    /**
     * Display item's photo here
     */
    private CircleImageView mPhoto;
    /**
     * Item's currency icon
     */
    private CircleImageView mCurrencyIcon;
    /**
     * Item's description field
     */
    private PacificEdit mDescription;
    /**
     * Holder for the item's photo
     */
    private ParseFile mPhotoData = null;
    /**
     * Holder for Taken photo. Static so that the URI set before launching the camera or cropper
     * outlives this fragment instance. Camera, gallery and crop results all pass through this one
     * field.
     */
    public static Uri capturedImageUri = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_good_view, container, false);
        // Finds the views and attaches every listener before the view is returned; onResume
        // animates these same fields, so they must be assigned here first.
        initViews(view);
        return view;
    }

    /**
     * Handle interaction with views
     */
    private void initViews(View view) {
        mName = (PacificEdit) view.findViewById(R.id.item_name);
        mPrice = (PacificEdit) view.findViewById(R.id.item_price);
        mDescription = (PacificEdit) view.findViewById(R.id.item_description);
        mTakePhoto = (ImageView) view.findViewById(R.id.ic_take_photo);
        mPhoto = (CircleImageView) view.findViewById(R.id.item_photo);
        mCurrencyIcon = (CircleImageView) view.findViewById(R.id.item_currency_icon);
        mCurrencyText = (PacificTextView) view.findViewById(R.id.item_currency);
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Landing).playOn(v);
                // Only once handleCrop has produced a photo does a tap hand the shown bitmap to
                // the activity; before that a tap only plays the animation.
                if (mPhotoData != null) {
                    ((MainActivity) getActivity()).replaceImage(((BitmapDrawable) mPhoto.getDrawable()).getBitmap());
                }
            }
        });
        mTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser dialog opens only when the 500 ms ZoomOutUp ends, so the icon has
                // left the screen first; the dialog's cancel listener or onResume brings it back.
                YoYo.with(Techniques.ZoomOutUp).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        runChooser();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(500).playOn(mTakePhoto);
            }
        });
        mCurrencyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.RotateIn).playOn(mCurrencyIcon);
                // The currency picker opens at once, while RotateIn is still playing, unlike the
                // photo chooser which waits for its animation.
                runCurrencyChoose();
            }
        });
    }

    /**
     * Run Chooser dialog to choose item's currency
     */
    private void runCurrencyChoose() {
        // The cancel button stands for USD and confirm for EUR; either choice writes that label
        // into mCurrencyText, which create() later appends to the price.
        SweetAlertDialog choose = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
        choose.setCancelText(getString(R.string.usd));
        choose.setConfirmText(getString(R.string.eur));
        choose.setTitleText(getString(R.string.select_currency));
        choose.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                makeCurrency(getString(R.string.usd));
                sweetAlertDialog.dismissWithAnimation();
            }
        });
        choose.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                makeCurrency(getString(R.string.eur));
                sweetAlertDialog.dismissWithAnimation();
            }
        });
        // Dismissing without choosing, by back or an outside tap, replays ZoomInUp on the photo
        // button.
        choose.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                YoYo.with(Techniques.ZoomInUp).playOn(mTakePhoto);
            }
        });
        choose.show();
    }

    /**
     * set current currency to item
     *
     * @param title is to show which currency are we putting to item
     */
    private void makeCurrency(String title) {
        // Only the displayed label changes; the chosen currency is kept nowhere else, and create()
        // reads it back from this text view.
        mCurrencyText.setText(title);
        YoYo.with(Techniques.RotateIn).playOn(mCurrencyIcon);
        YoYo.with(Techniques.Landing).playOn(mCurrencyText);
    }

    /**
     * Run Chooser dialog to choose camera or gallery type
     */
    private void runChooser() {
        // The cancel button opens the gallery and confirm opens the camera; both start an activity
        // whose result arrives in onActivityResult.
        SweetAlertDialog choose = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
        choose.setCancelText(getString(R.string.gallery));
        choose.setConfirmText(getString(R.string.camera));
        choose.setTitleText(getString(R.string.choose_your_way));
        choose.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                choosePhoto();
                sweetAlertDialog.dismissWithAnimation();
            }
        });
        choose.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                takePhoto();
                sweetAlertDialog.dismissWithAnimation();
            }
        });
        // If the dialog is dismissed without a choice no activity starts, so the photo button
        // hidden by ZoomOutUp is zoomed back in here.
        choose.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                YoYo.with(Techniques.ZoomInUp).playOn(mTakePhoto);
            }
        });
        choose.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first show and on each return from the camera, gallery or crop screens,
        // replaying the entrance animations, including for the photo button that ZoomOutUp sent
        // away.
        YoYo.with(Techniques.ZoomInDown).duration(800).playOn(mTakePhoto);
        YoYo.with(Techniques.BounceIn).duration(700).playOn(mPhoto);
        listAnimations();
    }

    /**
     * let's make some animations
     */
    private void listAnimations() {
        // Durations of 600, 800 and 1000 ms make the name, price and description fields arrive one
        // after another.
        YoYo.with(Techniques.SlideInUp).duration(600).playOn(mName);
        YoYo.with(Techniques.SlideInUp).duration(800).playOn(mPrice);
        YoYo.with(Techniques.SlideInUp).duration(1000).playOn(mDescription);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results carry no image URI: the picture was written to the capturedImageUri set
        // in takePhoto, so only the result code is checked.
        if (requestCode == CAPTURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                cropPhoto();
            }
        } else if (requestCode == GALLERY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A gallery pick returns the chosen image's content URI in the intent, and it
                // becomes the crop source; any other result code is ignored.
                capturedImageUri = data.getData();
                cropPhoto();
            }
        }
    }

    /**
     * After cropping photo set adjusted photo
     */
    public void handleCrop(int resultCode, Intent result) {
        // Crop.start was given the activity, so the crop result goes to the activity and not to
        // this fragment's onActivityResult; this public method takes that result code and intent.
        // A non-OK result leaves the previous photo and mPhotoData untouched.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap rawBitmap;
            //load crop
            capturedImageUri = Crop.getOutput(result);
            // Decoded downsampled toward 500x500, then rotated by the orientation BitmapUtils
            // reads for the cropped file's path.
            rawBitmap = decodeSampledBitmapFromUri(capturedImageUri, 500, 500);
            rawBitmap = BitmapUtils.rotate(rawBitmap, 500, 500, BitmapUtils.getFileOrientation(capturedImageUri.getPath()));
            mPhoto.setImageBitmap(rawBitmap);
            //save adjusted image
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 90; these bytes, not the cropped file, become the
            // upload.
            rawBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            byte[] b = stream.toByteArray();
            // The file name is the current user's object id plus "-profile.jpg". mPhotoData is set
            // as soon as the upload starts, so create() counts the photo as present without
            // waiting for saveInBackground to finish.
            mPhotoData = new ParseFile(ParseUser.getCurrentUser().getObjectId() + "-profile.jpg", b);
            mPhotoData.saveInBackground();
        }
    }

    /**
     * Loads a Bitmap from the given URI, sampling to the given reqWidth and reqHeight
     *
     * @param uri
     * @param reqWidth  The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return A Bitmap sampled from the original with the same aspect ratio and dimensions
     * that are equal to or slightly larger than the requested height and width.
     */
    public Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) {
        // Stays null if a stream fails to open or close, since the IOException is only printed;
        // BitmapFactory can also return null for data it cannot decode.
        Bitmap bm = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight and allocates no pixels; the first
            // pass uses up the stream, so it is closed and a new one is opened for the real
            // decode.
            options.inJustDecodeBounds = true;
            InputStream is = getActivity().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            // Calculate inSampleSize
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth,
                    reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            is = getActivity().getContentResolver().openInputStream(uri);
            // The second pass decodes with inSampleSize set, so the bitmap in memory is reduced by
            // that factor in each dimension.
            bm = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Start cropping the taken photo into a separate output file
     */
    private void cropPhoto() {
        // A fresh file URI from BitmapUtils receives the crop, so the source image, whether the
        // camera file or the gallery item, is not overwritten; asSquare fixes a 1:1 crop frame.
        Uri outputUri = BitmapUtils.getUriFromFolder(getActivity());
        new Crop(capturedImageUri)
                .output(outputUri)
                .asSquare()
                .start(getActivity());
    }

    /**
     * A single-button warning that create() uses for each missing input; it only informs and
     * changes no state.
     */
    private void showWarning(String text) {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.hey_))
                .setContentText(text)
                .setConfirmText(getString(R.string.sure))
                .show();
    }

    /**
     * Take photo of item to sell
     */
    private void takePhoto() {
        // The camera app writes its full-size picture to this new file through EXTRA_OUTPUT, and
        // onActivityResult then crops from it.
        capturedImageUri = BitmapUtils.getUriFromFolder(getActivity());
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
        startActivityForResult(takePictureIntent, CAPTURE_REQUEST_CODE);
    }

    /**
     * Choose photo of item to sell from gallery
     */
    private void choosePhoto() {
        // Picks from external image storage; the chosen item's URI comes back as the result
        // intent's data.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, GALLERY_REQUEST_CODE);
    }

    /**
     * Checks photo, name, price and description in that order and warns only about the first that
     * fails. For example, with a photo and a name but an empty price, the price warning shows and
     * description is not checked. Text is not trimmed, so input of only spaces passes.
     */
    public void create() {
        if (mPhotoData == null) {
            showWarning(getString(R.string.please_take_your_photo));
        } else if (mName.getText().toString().isEmpty()) {
            showWarning(getString(R.string.please_fill_your_item_name));
        } else if (mPrice.getText().toString().isEmpty()) {
            showWarning(getString(R.string.please_put_your_price));
        } else if (mDescription.getText().toString().isEmpty()) {
            showWarning(getString(R.string.please_fill_the_description));
        } else {
            Good item = new Good();
            item.setDescription(mDescription.getText().toString());
            // Price is stored as one string: the typed number, then the space_ resource, then the
            // currency label, for example the typed "15" followed by space_ and the USD string.
            item.setPrice(mPrice.getText().toString() + getString(R.string.space_) + mCurrencyText.getText().toString());
            item.setName(mName.getText().toString());
            item.setPhoto(mPhotoData);
            // Seller details are copied from the logged-in ParseUser's user_pic, user_name and
            // user_location fields and its object id, so getCurrentUser() must return a user here.
            item.setUserPhoto(ParseUser.getCurrentUser().getParseFile("user_pic"));
            item.setUserName(ParseUser.getCurrentUser().getString("user_name"));
            item.setUserId(ParseUser.getCurrentUser().getObjectId());
            item.setLocation(ParseUser.getCurrentUser().getParseGeoPoint("user_location"));
            // After GoodsCreator reports the item created, the activity switches its title to the
            // profile entry and reloads this user's goods.
            new GoodsCreator(getActivity(), new ItemCallback() {
                @Override
                public void onCreate() {
                    ((MainActivity) getActivity()).setMTitleById(R.id.profile_text);
                    ((MainActivity) getActivity()).loadMyGoods();
                }
            }).createItem(item);
        }
    }
}
