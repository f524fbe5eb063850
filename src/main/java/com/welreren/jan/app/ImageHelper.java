/*
 * Decodes the resource into a bitmap on the calling thread and sets it on the view.
 */
package com.welreren.jan.app;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ImageHelper
{
	public static void loadImage(ImageView imageView, Resources resources, int resId)
	{
		imageView.setImageBitmap(BitmapFactory.decodeResource(resources, resId));
	}
}
