// Stand-in for ShareSDK/MobSDK's OnekeyShare (not the vendor's code): keeps the share content and shows a chooser of the custom entries, each with its logo.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnekeyShare {
    public static class CustomerLogo {
        public Bitmap logo;
        public String label;
        public View.OnClickListener listener;
    }

    public String title, titleUrl, url, siteUrl, text, imageUrl, imagePath, site;
    public PlatformActionListener callback;
    public final List<CustomerLogo> customerLogos = new ArrayList<>();

    public void setTitle(String title) { this.title = title; }
    public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
    public void setUrl(String url) { this.url = url; }
    public void setSiteUrl(String siteUrl) { this.siteUrl = siteUrl; }
    public void setText(String text) { this.text = text; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public void setSite(String site) { this.site = site; }
    public void setCallback(PlatformActionListener callback) { this.callback = callback; }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        CustomerLogo c = new CustomerLogo();
        c.logo = logo;
        c.label = label;
        c.listener = listener;
        customerLogos.add(c);
    }

    /** Shows the chooser (on the UI thread); the chosen entry's listener runs, then the callback hears the outcome. */
    public void show(final Context context) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final Platform custom = new Platform("custom");
                // The chooser lists only the entries added through setCustomerLogo, unlike
                // ShareSDK's OnekeyShare, whose panel also offers the share platforms themselves;
                // the title, text, URL and image values set above are stored but never read in
                // this stub.
                ArrayAdapter<CustomerLogo> entries = new ArrayAdapter<CustomerLogo>(context, android.R.layout.select_dialog_item, customerLogos) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView row = (TextView) super.getView(position, convertView, parent);
                        CustomerLogo c = getItem(position);
                        row.setText(c.label);
                        row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), c.logo), null, null, null);
                        row.setCompoundDrawablePadding(16);
                        return row;
                    }
                };
                new AlertDialog.Builder(context)
                        .setAdapter(entries, (dialog, which) -> {
                            try {
                                customerLogos.get(which).listener.onClick(new View(context));
                                if (callback != null) callback.onComplete(custom, 0, new HashMap<String, Object>());
                            } catch (Throwable t) {
                                if (callback != null) callback.onError(custom, 0, t);
                            }
                        })
                        .setOnCancelListener(dialog -> {
                            if (callback != null) callback.onCancel(custom, 0);
                        })
                        .show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
