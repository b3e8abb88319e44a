/*
 * Supplies a custom Google Maps info window for one Good, showing its bitmap, name, price and
 * description, with a label from string resources before each text.
 */
package com.melraren.swapshop.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.melraren.swapshop.R;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.views.PacificTextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class MineWindowInfoAdapter implements GoogleMap.InfoWindowAdapter {

    private Bitmap bitmap;
    private Good item;
    private Context mContext;
    /**
     * Inflated once in the constructor and returned for every marker, so every marker using this
     * adapter shows the same item's data.
     */
    private View view;

    public MineWindowInfoAdapter(Context mContext, Bitmap bitmap, Good item) {
        view = LayoutInflater.from(mContext).inflate(R.layout.info_item, null);
        this.bitmap = bitmap;
        this.item = item;
        this.mContext = mContext;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here leaves the layout to getInfoWindow, which always returns the full
        // view.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        CircleImageView image = (CircleImageView) view.findViewById(R.id.item_info_photo);
        image.setImageBitmap(bitmap);
        PacificTextView name = (PacificTextView) view.findViewById(R.id.item_info_name);
        name.setText(mContext.getString(R.string.marker_name) + item.getName());
        PacificTextView price = (PacificTextView) view.findViewById(R.id.item_info_price);
        price.setText(mContext.getString(R.string.marker_price) + item.getPrice());
        PacificTextView description = (PacificTextView) view.findViewById(R.id.item_info_description);
        description.setText(mContext.getString(R.string.marker_description) + item.getDescription());
        return view;
    }

}
