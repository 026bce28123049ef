/*
 * Shows AppContextManager's shared productList, one row each with the product name, the locally
 * installed version and an icon read from storage. Each bind looks up the entry by position. It
 * asks AppContextManager for the installed versionName of the entry's package and decodes the icon
 * file the entry names. notifyDataSetChanged sorts the shared list in place before refreshing, so
 * other code reading productList sees the new order too.
 */
package com.torbetix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetix.appupdateservice.AppContextManager;
import com.torbetix.appupdateservice.R;
import com.torbetix.logger.Logger;
import com.torbetix.utilities.PojoUiUpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;

public class KProductListAdapter extends BaseAdapter{
	private Context context;
	AppContextManager appContextManager;
	
	public KProductListAdapter(Context context){
		this.context = context;
		appContextManager = AppContextManager.getInstance();
	}
	
	/**
	 * Decodes the named file from the folder returned by Logger.createFolderForJson. On a missing
	 * or unreadable file the IOException is logged and null is returned.
	 */
	private Bitmap loadImageFromStorage(String productPackageName) {
		Bitmap bitmap = null;
		String strPath = Logger.createFolderForJson();
		try {
			File file = new File(strPath, productPackageName);
			FileInputStream in = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	@Override
	public int getCount() {
		return appContextManager.productList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read straight from productList by position, so no item object or id is
		// supplied.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.product_details, parent,
					false);
		}

		// A fresh holder per call keeps the stored position in step with the row now bound to a
		// recycled view.
		ViewHolder viewHolder = new ViewHolder();
		LinearLayout llContainer = convertView.findViewById(R.id.ll_view_parent);
		ImageView iconImage = convertView.findViewById(R.id.iv_product_icon);
		TextView productName = convertView.findViewById(R.id.tv_product_name);
	    TextView versionLabel = convertView
				.findViewById(R.id.tv_product_ver_text);
		TextView versionValue = convertView
				.findViewById(R.id.tv_product_ver_val);

		viewHolder.iconView = iconImage;
		viewHolder.nameView = productName;
		viewHolder.versionLabelView = versionLabel;
		viewHolder.versionValueView = versionValue;
		viewHolder.position = position;
		
		convertView.setTag(viewHolder);
		iconImage.setTag( viewHolder.position);
		productName.setTag( viewHolder.position);
		versionLabel.setTag( viewHolder.position);
		versionValue.setTag( viewHolder.position);
		
		PojoUiUpdateInfo uiUpdateInfo = null;
		try {
			// An out-of-range position is logged, and the row keeps its previous content.
			uiUpdateInfo = appContextManager.productList.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		viewHolder.position = position;
		if (uiUpdateInfo != null) {
			viewHolder.nameView.setText(uiUpdateInfo.getStrAppName());
			String strPackageName = uiUpdateInfo.getStrPackageName();
			// getLocalApp_version returns null when the package is not installed on the device.
			viewHolder.versionValueView.setText(appContextManager.getLocalApp_version(strPackageName));
			Bitmap bitmap = loadImageFromStorage(uiUpdateInfo.getStrIconName());
			viewHolder.iconView.setImageBitmap(bitmap);
			viewHolder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		
		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Sorting uses PojoUiUpdateInfo's own natural ordering. It runs before
		// super.notifyDataSetChanged so the rows rebind in the new order.
		Collections.sort(appContextManager.productList);
		super.notifyDataSetChanged();
	}

	private class ViewHolder {
		ImageView iconView;
		int position ;
		TextView nameView;
		TextView versionLabelView;
		TextView versionValueView;
	}
}
