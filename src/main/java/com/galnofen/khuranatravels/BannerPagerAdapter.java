/*
 * Builds a ViewPager's pages from a list of banners. Each page is an ImageView inflated from
 * banner_page, and its bitmap is decoded from the banner's base64 text. A page is added to the
 * container when created and removed when destroyed, and the page view itself is the key the pager
 * matches against.
 */
package com.galnofen.khuranatravels;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.galnofen.khuranatravels.model.Banner;

import java.util.List;

/** One page per banner, showing its picture (Banner.details, base64 PNG text). */
public class BannerPagerAdapter extends PagerAdapter {

	Activity activity;
	List<Banner> banners;

	public BannerPagerAdapter(Activity activity, List<Banner> banners) {
		this.activity = activity;
		this.banners = banners;
	}

	@Override
	public int getCount() {
		// A null list gives an empty pager instead of failing.
		return banners == null ? 0 : banners.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView page = (ImageView) LayoutInflater.from(activity).inflate(R.layout.banner_page, container, false);
		// Decoding runs on the main thread each time a page is built.
		byte[] png = Base64.decode(banners.get(position).details, Base64.DEFAULT);
		page.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
