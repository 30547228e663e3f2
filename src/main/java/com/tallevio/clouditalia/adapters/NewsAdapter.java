/*
 * Binds NewsData to news rows. The row count comes from getSizeData, and each row shows the title
 * and the preview stored at the same position.
 */
package com.tallevio.clouditalia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.dataclasses.NewsData;

public class NewsAdapter extends BaseAdapter {
    
    private NewsData data;

    public NewsAdapter(NewsData data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.getSizeData();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns only the title string, not a whole news entry.
        return data.getTitle(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        if (view == null) {

            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item_news, parent, false);
        }

        // Both texts are overwritten on every bind, so a recycled row keeps no stale title or
        // preview.
        TextView tvTitleNews = view.findViewById(R.id.tvTitleNews);
        tvTitleNews.setText(data.getTitle(position));
        TextView tvPreviewNews = view.findViewById(R.id.tvPreviewNews);
        tvPreviewNews.setText(data.getPreview(position));

        return view;
    }

}
