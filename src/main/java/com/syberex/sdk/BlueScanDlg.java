/*
 * Shows a list dialog of Bluetooth device names and hands the tapped name to BlueConn. The single
 * instance from getObj keeps the name list, and the adapter displays that list directly. AddDevice
 * therefore has to follow showScanDlg, which is what creates the adapter. A tap sets selectIndex
 * and userChoosed, while the cancel button or a back-cancel sets dialogCancelClosed, and every one
 * of these paths empties the list.
 */
package com.syberex.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BlueScanDlg {
    /**
     * The adapter holds this same list object, so adding to or clearing it changes the rows the
     * dialog shows once the adapter is notified.
     */
    List<String> list = new ArrayList<String>();

    class CustomArrayAdapter<T> extends ArrayAdapter<T> {
        public CustomArrayAdapter(Context ctx, List<T> objects) {
            super(ctx, android.R.layout.simple_spinner_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is drawn in size-30 black text on a white background.
            View view = super.getView(position, convertView, parent);
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setTextSize(30.0f);
            text.setBackgroundColor(Color.WHITE);
            text.setTextColor(Color.BLACK);
            return view;
        }
    }

    CustomArrayAdapter<String> ad;
    public boolean dialogCancelClosed = false;
    public boolean userChoosed = false;
    public int selectIndex = 0;
    AlertDialog dlg;
    public void CloseDlg()
    {
        if (dlg != null)
        dlg.dismiss();
    }

    public int getDeviceCnt() {
        return list.size();
    }

    static BlueScanDlg _self = null;

    public static BlueScanDlg getObj() {
        if (_self == null) {
            _self = new BlueScanDlg();
        }
        return _self;
    }

    public void AddDevice(String devname) {
        if (devname == null) {
            return;
        }
        list.add(devname);
        // ad exists only after showScanDlg has run.
        ad.notifyDataSetChanged();
    }

    public void ClearList() {
        list.clear();
    }

    public void showScanDlg(Context ctx) {
        ad = new CustomArrayAdapter<String>(ctx.getApplicationContext(), list); // 获得适配器对象
        // The adapter already wraps the list when it is cleared, so names left from an earlier
        // scan are dropped from the new dialog as well.
        list.clear();
        AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
        ab.setTitle("请点选设备名称连接");
        ab.setAdapter(ad, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectIndex = which;
                BlueConn.getObj().CancelScan();
                Log.i("bluedlg", "which="+which + "list count=" + list.size());
                // which indexes the list; the size check skips the selection if the list was
                // emptied while the dialog was open.
                if (list.size()>0) {
                    BlueConn.getObj().SetPosDevice(list.get(which));
                    userChoosed = true;
                }
                ClearList();
            }
        });

        ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                dialogCancelClosed = true;
                list.clear();
            }
        });
        ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialogCancelClosed = true;
                list.clear();
            }
        });
        dlg = ab.create();
        dlg.show();
        // Reset after show, so a cancel from the previous dialog no longer counts.
        dialogCancelClosed = false;

    }
}
