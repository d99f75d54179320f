package com.syberex.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class BlueScanDlg {
	List<String> list = new ArrayList<String>();
	ArrayAdapter<String> ad;
	AlertDialog dlg;
	public boolean dialogCancelClosed = false;
	public int selectIndex = 0;
	static BlueScanDlg _self = null;
	public void CloseDlg()
	{
		dlg.dismiss();
	}
	public static BlueScanDlg getObj()
	{
		if  (_self==null)
			_self = new BlueScanDlg();
		return _self;
	}
	/**
	 * This requires showScanDlg to have run, because ad is created there.
	 */
	public void AddDevice(String devname)
	{
        if  (devname==null)
        	return ;
        list.add(devname);
        ad.notifyDataSetChanged();
	}
	
	public void showScanDlg(Context Wnd)
	{
		
		// The adapter wraps list itself, so the clear below also empties what the adapter shows.
		ad = new ArrayAdapter<String>(Wnd.getApplicationContext(),android.R.layout.select_dialog_item,list);//创建一个Adapter的实例
        list.clear();
        AlertDialog.Builder ab = new AlertDialog.Builder(Wnd); 
        ab.setTitle("配对密码为设备后4位数字\n点选设备名称连接");

        ab.setAdapter(ad,new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	selectIndex = which;
		    	// list keeps the order it was added in, so which indexes the same name the adapter
		    	// shows.
		    	BlueConn.getObj().SetPosDevice(list.get( which));
		    }});
        ab.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
				dialogCancelClosed = true;
			} 
		}); 
        dlg = ab.create();
		dlg.show(); 
		// The flag is reset after show(). The connect thread polls it in state 50 to abandon the
		// search.
		dialogCancelClosed = false;
	}
}
