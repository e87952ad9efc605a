package com.google.zxing.client.android.share;

import android.support.v7.app.AppCompatActivity;

/**
 * Stand-in for the share screen of zxing's Android client, which no registry serves. It only lets
 * the home screen's nav_share item open a screen.
 */
public class ShareActivity extends AppCompatActivity {
}
