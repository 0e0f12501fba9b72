/*
 * Launcher entry that opens TabFirstActivity from onCreate and shows no layout of its own.
 */
package com.norvalia.EasyEngrave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：直接打开首页 TabFirstActivity
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, TabFirstActivity.class));
	}
}
