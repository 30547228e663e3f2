/*
 * Lists strings, one per row, each with a delete icon, from a list that the caller passes in and
 * keeps. The adapter never changes the list: a tap on the icon only hands the row position to
 * CondividiCreditoInterface.deleteElement. Any removal and redraw are left to the implementer.
 */
package com.tallevio.clouditalia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallevio.clouditalia.R;

import java.util.ArrayList;

public class CondividiCreditoAdapter extends BaseAdapter {
    
    private ArrayList<String> listElements;
    private CondividiCreditoInterface ccInterface;

    public CondividiCreditoAdapter(CondividiCreditoInterface ccInterface, ArrayList<String> listElements) {
        this.ccInterface = ccInterface;
        // The list is kept by reference, so getCount and getView read its current contents.
        this.listElements = listElements;
    }

    @Override
    public int getCount() {
        return listElements.size();
    }

    @Override
    public Object getItem(int position) {
        return listElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after an element is deleted.
        return position;
    }

    @Override
    public View getView(final int positionElement, View view, ViewGroup parent) {
        
        if (view == null) {

            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item_condividi_credito, parent, false);
        }

        TextView tvContactNumber = view.findViewById(R.id.tvPhoneNumber);
        tvContactNumber.setText(listElements.get(positionElement));

        ImageView ivDelete = view.findViewById(R.id.ivDelete);
        // A new listener is set on every bind, so a recycled row reports the position it now shows
        // rather than the one it was inflated for.
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ccInterface.deleteElement(positionElement);
            }
        });

        return view;
    }

    public interface CondividiCreditoInterface {
        void deleteElement(int position);
    }
}
