/*
 * Feeds a list of recyclerCluster items into a RecyclerView, one card_cluster card per item
 * showing its cluster name. Clicks go through the nested OnItemClickListener: each holder reports
 * a row tap or a delete-icon tap with its current adapter position. The listener should be set
 * before holders are created, because onCreateViewHolder hands the listener held at that moment to
 * each new holder.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class recyclerClusterAdapter extends RecyclerView.Adapter<recyclerClusterAdapter.MyHoder>{

    private  OnItemClickListener mListener;

    public interface OnItemClickListener{
        void onItemClick(int position);
        void onDeleteClick(int position);
    }

    /**
     * Holders already built keep the listener they were given at construction; only holders
     * created after this call see the new one.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }

    /**
     * Stored by reference, so the adapter reads the caller's list directly and its size drives
     * getItemCount.
     */
    ArrayList<recyclerCluster> list;
    Context context;

    public recyclerClusterAdapter(ArrayList<recyclerCluster> list) {
        this.list = list;
    }

    public recyclerClusterAdapter(ArrayList<recyclerCluster> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public MyHoder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_cluster, parent, false);

        return new MyHoder(view,mListener);
    }

    @Override
    public void onBindViewHolder(MyHoder hoder, int position) {

        recyclerCluster item = list.get(position);

        hoder.textView.setText(item.getClusterName());

    }


    @Override
    public int getItemCount() {

        return list.size();
    }

    public static class MyHoder extends RecyclerView.ViewHolder{

        ImageView image_delete;
        TextView textView;

        public MyHoder(View itemView,final OnItemClickListener listener) {
            super(itemView);

            textView = itemView.findViewById(R.id.textView);
            image_delete = itemView.findViewById(R.id.image_delete);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null){
                        // getAdapterPosition returns NO_POSITION while the item is being removed
                        // or the layout is pending, so such taps are dropped instead of passing -1
                        // to the listener.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION){
                            listener.onItemClick(position);
                        }
                    }
                }
            });

            image_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null){
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION){
                            listener.onDeleteClick(position);
                        }
                    }
                }
            });
        }
    }
}
