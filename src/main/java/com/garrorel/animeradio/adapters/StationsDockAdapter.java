/*
 * Binds station cards by position to RadioList.getList(), which is rebuilt on each call, so the
 * count and each card follow the current search text and group filter. Each holder remembers its
 * channel, so track art shown in place of the logo can later be swapped back.
 */
package com.garrorel.animeradio.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.utils.AppUtils;

/**
 * One card for each station of RadioList.getList(), in that order, showing its logo.
 */
public class StationsDockAdapter extends RecyclerView.Adapter<StationsDockAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivLogo;
        final TextView tvName;
        /**
         * Set on every bind; restoreImage needs it to find the logo.
         */
        RadioChannel channel;

        ViewHolder(View view) {
            super(view);
            ivLogo = view.findViewById(R.id.ivLogo);
            tvName = view.findViewById(R.id.tvName);
        }

        /** Track art in place of the logo. */
        public void showImage(Bitmap bitmap) {
            ivLogo.setImageBitmap(bitmap);
        }

        /**
         * Puts the channel's logo back after showImage.
         */
        public void restoreImage() {
            ivLogo.setImageBitmap(AppUtils.getChannelLogo(channel));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dock, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position indexes the filtered list, so the adapter must be notified whenever the search
        // text or filter changes.
        holder.channel = RadioList.getInstance().getList().get(position);
        holder.tvName.setText(holder.channel.name);
        holder.restoreImage();
    }

    @Override
    public int getItemCount() {
        return RadioList.getInstance().getList().size();
    }
}
