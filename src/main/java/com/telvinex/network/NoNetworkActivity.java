/*
 * Shows a static screen from the no-network layout. It does nothing beyond inflating that layout.
 */
package com.telvinex.network;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telvinex.datingcool.R;

public class NoNetworkActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_network);
	}
}
