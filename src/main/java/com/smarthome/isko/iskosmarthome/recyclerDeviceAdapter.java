/*
 * Shows a list of recyclerDevice items in a RecyclerView as card_device cards. Each card has the
 * device name, its status text and a lamp image chosen from that status. A row tap and a
 * delete-icon tap are reported to the nested OnItemClickListener with the holder's current adapter
 * position. Each holder keeps the listener that mListener held when onCreateViewHolder built it,
 * so set the listener before the list is first laid out.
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

public class recyclerDeviceAdapter extends RecyclerView.Adapter<recyclerDeviceAdapter.MyHoder>{

    private  OnItemClickListener mListener;

    public interface OnItemClickListener{
        void onItemClick(int position);
        void onDeleteClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }

    ArrayList<recyclerDevice> list;
    Context context;

    public recyclerDeviceAdapter(ArrayList<recyclerDevice> list) {
        this.list = list;
    }

    public recyclerDeviceAdapter(ArrayList<recyclerDevice> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public MyHoder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_device, parent, false);

        return new MyHoder(view,mListener);
    }

    @Override
    public void onBindViewHolder(MyHoder hoder, int position) {

        recyclerDevice item = list.get(position);
        hoder.textView.setText(item.getDeviceName());
        hoder.textView2.setText(item.getDeviceStatus());

        // The regex "ON" has no special characters, so matches acts as whole-string equality:
        // "on", "ON " or an empty status all pick the off image. Both branches set an image, which
        // matters because a recycled holder would otherwise keep the previous row's lamp.
        if (hoder.textView2.getText().toString().matches("ON")) {
            hoder.imagedevice.setImageResource(R.drawable.switch_lamp_on);
        } else {
            hoder.imagedevice.setImageResource(R.drawable.switch_lamp_off);
        }

    }


    @Override
    public int getItemCount() {

        return list.size();
    }

    public static class MyHoder extends RecyclerView.ViewHolder{

        ImageView image_delete;
        ImageView imagedevice;
        TextView textView;
        TextView textView2;
        public MyHoder(View itemView,final OnItemClickListener listener) {
            super(itemView);

            textView = itemView.findViewById(R.id.textView);
            textView2 = itemView.findViewById(R.id.textView2);
            image_delete = itemView.findViewById(R.id.image_delete);
            // imagedevice is the ImageView with id imageView, the one onBindViewHolder swaps
            // between the on and off lamp drawables.
            imagedevice = itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null){
                        // Positions are checked against NO_POSITION so taps on a row that is being
                        // removed or not yet laid out are ignored.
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
