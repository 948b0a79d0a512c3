/*
 * Looks up resource ids by name at run time by reading static int fields from the host app's
 * generated drawable, layout and id classes, which are loaded once by package name. One shared
 * instance, built from the first context passed in, holds those classes. Each public getter hands
 * its class to one common lookup, which yields -1 when the name is empty or the field cannot be
 * read.
 */
package com.melreno.wboytools;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * 反射获取资源id
 *
 */
public class ReflectResourcesR {
	private static ReflectResourcesR instance = null;
	private static final String Tag = ReflectResourcesR.class.getName();
	private Context mContext;
	private Class<?> mDrawableClass;
	private Class<?> mIDClass;
	private Class<?> mLayoutClass;

	public static ReflectResourcesR getInstance(Context context) {
		if (instance == null)
			instance = new ReflectResourcesR(context);
		return instance;
	}

	private ReflectResourcesR(Context applicationContext) {
		this.mContext = applicationContext;
		// A class that fails to load stays null, so later lookups on it fail inside the try and
		// return -1.
		try {
			mDrawableClass = Class.forName(mContext.getPackageName() + ".R$drawable");
		} catch (Exception e) {
		    Log.w(Tag, e.getMessage());
		}
		try {
			mLayoutClass = Class.forName(mContext.getPackageName() + ".R$layout");
		} catch (Exception e) {
            Log.w(Tag, e.getMessage());
		}
		try {
			mIDClass = Class.forName(mContext.getPackageName() + ".R$id");
		} catch (Exception e) {
            Log.w(Tag, e.getMessage());
		}
	}

	private int getResourceID(Class<?> resourceClass, String name) {
		if (!TextUtils.isEmpty(name))
			try {
				return resourceClass.getField(name).getInt(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		Log.e(Tag, "not find Field is Name : " + name);
		return -1;
	}

	public int getDrawableResourceID(String name) {
		return getResourceID(mDrawableClass, name);
	}

	public int getIDResourceID(String name) {
		return getResourceID(mIDClass, name);
	}

	public int getLayoutResourceID(String name) {
		return getResourceID(mLayoutClass, name);
	}
}
