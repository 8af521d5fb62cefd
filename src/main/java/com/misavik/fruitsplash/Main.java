/*
 * Concrete activity that inherits all its behaviour from MainActivity unchanged.
 */
package com.misavik.fruitsplash;

import com.android.mainactivity.MainActivity;

public class Main extends MainActivity
{
	
}
