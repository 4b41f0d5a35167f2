package com.telvinex.network;

import android.os.Bundle;

import b.b.k.h;

import com.telvinex.datingcool.R;

public class NoNetworkActivity extends h
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_network);
	}
}
